/*
 * Runs the whole game on one thread: run() waits for a frame of roughly 100 ms, applies pause and
 * resume requests, then advances a numbered state machine (state), and the same value picks what
 * draw() paints. Resources load one step per frame in state 90 through loadResources while the
 * splash images show, and the hunters, hud and oscillators may only be touched after the last step
 * sets ready. Between stages a second machine, screenState set by setScreenState, chains sliding
 * text and growing or shrinking panels, and each finished animation picks the next screen state.
 * During play updateGame drives spawns, Monster and Projectile updates and the two Hunter objects,
 * while handleKeys turns key bits into the item ids that pick a target. Progress, settings and the
 * high-score table are kept in record 0 by loadSave and writeSave, which must read and write the
 * same fields in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns all game state as instance fields and receives callbacks from Monster, Projectile and
 * Hunter (onMonsterEvent, onProjectileHit, launchBomb, useAmmo, assignItem, releaseItem), so those
 * classes only work after the constructor has stored this in Monster.game and Projectile.game.
 */
public final class GameCanvas extends BaseCanvas implements LevelData, Runnable {
  // strings
  private static String appVersion = null;
  /**
   * Indexed by logoIndex; entry 1 is null because that splash is read from /anim.bin as an image
   * plus a separate overlay, not from a single PNG.
   */
  private static final String[] splashPaths = { "/logo_pub.png", null, "/title_128x128.png" };
  /**
   * Read in order by monsterIdx during load step 5; index 7 is the one entry that is never
   * mirrored and is set on every lane.
   */
  private static final String[] monsterPaths = { "/frank.bin", "/bones.bin", "/fang.bin", "/lycan.bin", "/mummy.bin", "/devil.bin", "/ghost.bin", "/zombie.bin", "/girl.bin" };
  /**
   * Indexed by mapIdx, which comes from MAP_ORDER[stage] in a normal game or from forcedMap in
   * practice mode.
   */
  private static final String[] mapPaths = { "/cave-128.png", "/aztec-128.png", "/grave-128.png", "/lab-128.png", "/town-128.png" };

  // sizes
  private static final int[] splashDurations = new int[] { 2000, 4000, 4000 };
  /**
   * Fill colour painted behind each splash, indexed by logoIndex like splashPaths.
   */
  private static final int[] splashColors = new int[] { -16777216, -16777216, -15460826 };
  /**
   * Pixel advance for each combo digit glyph; the combo is drawn right to left, so digit 1 takes
   * one pixel less than the others.
   */
  private static final int[] comboDigitWidths = new int[] { 5, 4, 5, 5, 5, 5, 5, 5, 5, 5 };
  /**
   * Second velocity component given to a projectile thrown by a monster, indexed by the monster's
   * row.
   */
  private static final int[] projectileOffsets = new int[] { -40, -55, -70 };
  /**
   * Offsets of the muzzle image from the weapon image, indexed by the hunter's muzzleType;
   * wepOffsetY below pairs with it.
   */
  private static final int[] wepOffsetX = new int[] { 5, 9, 5 };
  private static final int[] wepOffsetY = new int[] { -5, -5, -10 };
  /**
   * Y advance after each row of the results screen; the fourth row gets 18 instead of 12 to leave
   * a gap, and the last row needs none.
   */
  private static final int[] statRowHeights = new int[] { 12, 12, 12, 18, 12, 0 };
  /**
   * Horizontal centre of each high-score column, used with anchor 17 so each cell is centred under
   * its column label.
   */
  private static final int[] columnX = new int[] { 16, 56, 98 };
  /**
   * Maps a soft key icon type (0 to 4, as set in setState) to a frame of iconSprites; types 0 and
   * 1 share frame 0.
   */
  private static final int[] hudIconIndex = new int[] { 0, 0, 2, 1, 3 };

  // message strings
  private static final int[] bonusTextIndices = new int[] { 13, 14, 15, 16, 17, 18, 19 };
  /**
   * Both the miscStrings index of each high-score column label and the switch selector that
   * decides what each cell holds.
   */
  private static final int[] columnLabelIds = new int[] { 39, 40, 41 };
  /**
   * Both the label index of each results row and the switch selector for its value; the order here
   * is the order the rows are drawn.
   */
  private static final int[] statLabelIds = new int[] { 24, 25, 26, 27, 20, 28 };
  /**
   * Shared two-entry group used by menus 3, 4 and 6; their handlers act on item ids 8 and 9.
   */
  private static final int[] YES_NO = new int[] { 8, 9 };
  /**
   * One list of menuStrings indexes per menu id; menu 7 only uses its length (five entries, each
   * made from menuStrings[21] with the entry number), and menu 11 is built from langs instead.
   */
  private static final int[][] menuGroups = new int[][] { { 0, 1, 2, 7, 3, 22, 20, 4 }, { 27, 28, 29, 30 }, { 19, 38, 41, 16, 17, 15 }, YES_NO, YES_NO, { 5, 6 }, YES_NO, { 0, 0, 0, 0, 0 }, { 32, 31, 24, 33 }, { 34, 35, 36 }, { 39, 40 } };
  /**
   * Header string for each menu id, read in setState for states 70 and 71; menu 11 has -1 so no
   * header bar is drawn.
   */
  private static final int[] menuTitleIds = new int[] { 12, 2, 3, 11, 10, 13, 18, 20, 22, 37, 38, -1 };
  /**
   * miscStrings index of the text shown on each info page, used by showInfo.
   */
  private static final int[] infoIds = new int[] { 29, 30, 31, 32, 3 };
  /**
   * For each info page, both the header shown on that page and the menu entry selected when the
   * page is closed (onMenuEvent event 6); page 4 returns to menu 0 instead, so its entry here is
   * only the header.
   */
  private static final int[] menuAfterIds = new int[] { 27, 28, 29, 30, 7 };

  // colors
  private static final int[] barColors = new int[] { -12607218, -6435062, -11264, -38400, -65536 };
  private static final int[] SOUND_TYPES = new int[] { 0, 0, 0, 0, 0, 0, 0 };

  // int[] sets
  public static final int[] SHOP_A = new int[] { 4 };
  public static final int[] SHOP_B = new int[] { 5 };
  /**
   * Empty sound lists: playRandomSound does nothing for them, and setScreenState case 2 checks
   * START_SOUNDS's length to play the weapon's own sound instead.
   */
  private static final int[] START_SOUNDS = new int[0];
  private static final int[] CLEAR_SOUNDS = new int[0];
  private static final int[] FAIL_SOUNDS = new int[0];
  /**
   * Frames between two spawn queue slots, indexed by difficulty, copied into queueDelta.
   */
  private static final int[] spawnIntervals = new int[] { 6, 5, 4 };
  /**
   * Size of one spawn group for each row (row 0 spawns one monster, row 2 three in a row), and the
   * per-group monster count used for weightedTotal.
   */
  private static final int[] itemWeights = new int[] { 1, 2, 3 };
  /**
   * Variant stored with each spawn, indexed by row; it equals the row number.
   */
  private static final int[] itemIndexes = new int[] { 0, 1, 2 };
  /**
   * Number of stages that finishes a game for each difficulty: once stage reaches this value
   * levelCleared is set; menu 9 shows it in its extra text.
   */
  public static final int[] STAGES_PER_DIFFICULTY = new int[] { 3, 4, 5 };

  // monster fighting stuff
  private static final int[] stageCounts = new int[] { 100, 150, 200, 220, 240 };
  /**
   * Group counts per row for every normal stage, indexed by stage * 3 + subStage, so the 15 rows
   * cover five stages of three normal sub-stages each; boss sub-stages (3) use minionCounts instead.
   */
  private static final int[][] stageMix = new int[][] { { 16, 0, 0 }, { 12, 4, 0 }, { 10, 3, 2 }, { 14, 6, 4 }, { 14, 7, 5 }, { 14, 8, 6 }, { 24, 9, 8 }, { 24, 10, 8 },
      { 28, 10, 8 }, { 30, 10, 10 }, { 45, 20, 0 }, { 32, 14, 10 }, { 40, 10, 8 }, { 44, 12, 8 }, { 48, 14, 8 } };
  /**
   * Relative frequency of each of the nine monster types for the same stage * 3 + subStage index
   * as stageMix; a zero weight keeps that type out entirely.
   */
  private static final int[][] stageWeights = new int[][] { { 0, 0, 1, 0, 0, 0, 0, 0, 0 }, { 0, 0, 3, 0, 1, 0, 0, 0, 0 }, { 0, 0, 1, 0, 1, 0, 0, 0, 0 }, { 1, 0, 2, 0, 2, 0, 0, 0, 0 },
      { 4, 0, 2, 0, 2, 0, 0, 0, 1 }, { 4, 0, 1, 2, 1, 0, 0, 0, 1 }, { 1, 4, 0, 2, 1, 0, 0, 0, 1 }, { 1, 3, 0, 3, 1, 0, 0, 2, 0 },
      { 1, 2, 0, 2, 1, 0, 0, 3, 1 }, { 2, 1, 0, 0, 0, 0, 1, 1, 0 }, { 0, 0, 0, 0, 0, 0, 1, 1, 0 }, { 2, 2, 1, 0, 1, 0, 3, 2, 0 },
      { 0, 0, 2, 0, 2, 3, 0, 0, 0 }, { 0, 1, 2, 0, 2, 4, 0, 1, 0 }, { 1, 1, 1, 1, 1, 3, 0, 1, 0 } };
  /**
   * Monster type spawned as the boss of each stage.
   */
  private static final int[] bossOrder = new int[] { 0, 1, 2, 3, 6 };
  /**
   * Monster type used for every queued spawn of a boss sub-stage, indexed by stage.
   */
  private static final int[] minionTypes = new int[] { 2, 0, 7, 8, 6 };
  /**
   * Number of monster slots in a boss sub-stage's queue of 100, indexed by stage.
   */
  private static final int[] minionCounts = new int[] { 12, 16, 24, 10, 0 };
  /**
   * Boss hit points, indexed by difficulty then stage, passed to Monster.setBossHp in startStage.
   */
  private static final int[][] bossHp = new int[][] { { 8, 10, 15, 26, 30 }, { 9, 14, 18, 26, 30 }, { 10, 15, 20, 30, 30 } };
  /**
   * Start value of the boss-stage timer, indexed by stage; startStage multiplies it by 1000 and
   * updateGame takes 100 off per frame, so at the 100 ms frame target it counts seconds.
   */
  private static final int[] bossDurations = new int[] { 50, 70, 80, 90, 175 };

  /**
   * Practice-mode row mix: 45 single-monster groups, all in row 0.
   */
  private static final int[] trainingMix = new int[] { 45, 0, 0 };
  /**
   * Practice-mode type weights: only type 0 is ever spawned.
   */
  private static final int[] fallbackWeights = new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0 };
  /**
   * Map used for each stage in a normal game.
   */
  public static final int[] MAP_ORDER = new int[] { 0, 3, 2, 4, 1 };

  // weapon stuff
  private static final int[] slotDirs = new int[] { -1, -1, -1, 1, -1 };
  /**
   * Length of each of the four lane segments in position units; they add up to 1200, the world
   * range used by the hunters and projectiles.
   */
  private static final int[] LANE_DEPTHS = new int[] { 250, 250, 250, 450 };
  /**
   * Start position of lanes 1 to 3 (running totals of LANE_DEPTHS); also the position at which a
   * monster of row r enters, in spawnMonster.
   */
  private static final int[] LANE_DISTANCES = new int[] { 250, 500, 750 };
  /**
   * Weapon slots that arm both hunters at once; setActiveSlot treats slot 2 this way.
   */
  private static final boolean[] twoHanded = new boolean[] { false, false, true, false };
  /**
   * Owned weapons at the start of a new game, copied into shopBought.
   */
  private static final boolean[] startOwned = new boolean[] { true, false, false, true };
  /**
   * Preference of each weapon slot in selectBestSlot; slot 2 wins over 1, 1 over 0, and slot 3 is
   * never chosen over a loaded one.
   */
  private static final int[] slotPriority = new int[] { 1, 2, 3, 0 };
  /**
   * Ammo at the start of a new game; -1 in slot 0 means the count is never decremented, never
   * shown and never empty.
   */
  private static final int[] startAmmo = new int[] { -1, 0, 0, 0 };
  /**
   * Ammo cap per slot after a purchase, enforced in buySelected and used by updateShop to grey out
   * refills.
   */
  private static final int[] slotLimit = new int[] { 0, 200, 200, 10 };
  /**
   * Ammo added by each refill purchase, per weapon slot.
   */
  private static final int[] slotStep = new int[] { 0, 50, 50, 1 };
  /**
   * Ammo a weapon starts with when it is first bought (shop items 3 and 4).
   */
  private static final int[] slotStepB = new int[] { 0, 50, 50, 0 };

  // item stuff
  private static final int[] itemMasks = new int[] { 2, 4, 8, 16, 64, 128, 256, 512 };
  /**
   * Item id handed to a monster for each of the eight item slots; ids 0 and 5 are never used.
   */
  private static final int[] itemIds = new int[] { 1, 2, 3, 4, 6, 7, 8, 9 };
  /**
   * Shop price per shop index 0 to 8; entries 0 and 8 are the continue and exit choices and cost
   * nothing.
   */
  private static final int[] itemCosts = new int[] { 0, 50, 500, 1500, 3000, 400, 150, 200, 0 };
  /**
   * Shop items that can be bought only once; buySelected copies this into itemOwned so the item
   * shows as owned.
   */
  private static final boolean[] itemFlags = new boolean[] { false, false, false, true, true, false, false, false, false };
  /**
   * Weapon slot whose ammo a purchase refills, or -1 when the item does not touch ammo.
   */
  private static final int[] slotAmmoWeapon = new int[] { -1, -1, -1, -1, -1, 3, 1, 2, -1 };
  /**
   * Weapon slot made active while the shop cursor rests on that item, so its weapon shows; -1
   * falls back to selectBestSlot.
   */
  private static final int[] slotShownWeapon = new int[] { -1, -1, -1, 1, 2, 3, 1, 2, -1 };
  /**
   * Base amount of each of the seven end-of-stage bonuses; updateGame zeroes or multiplies them.
   */
  private static final int[] bonusAmounts = new int[] { 100, 250, 50, 100, 50, 50, 25 };

  /**
   * Steps of the small bounce after text slides in and before it slides out; they add up to zero,
   * so the text ends where it started.
   */
  private static final int[] tickDeltas = new int[] { 4, 2, -2, -4 };
  /**
   * Pattern for arrowAnim, whose value shifts the shop arrows sideways.
   */
  private static final byte[] ARROW_BOUNCE = new byte[] { 0, 0, 1, 2, 2, 1 };
  /**
   * Pattern for shakeAnim, started on every successful hit to make the combo counter pop.
   */
  private static final byte[] COMBO_SHAKE = new byte[] { 4, 2, 1, 0 };
  /**
   * Pattern for cursorAnim, whose value is the base frame of the target markers.
   */
  private static final byte[] CURSOR_FRAMES = new byte[] { 0, 1, 2, 3 };
  private static final byte[] KEY_FRAMES = new byte[] { 0 };
  /**
   * Frame offset added for the alternate badge look in drawBadge.
   */
  private static final int KEY_FRAME_COUNT = KEY_FRAMES.length;
  /**
   * Per-row horizontal offsets that make the highlighted menu item or high-score row wave;
   * scrollIdx cycles through it.
   */
  private static final int[] animSteps = new int[] { 0, 0, 1, 1, 1, 1, 1, 0, 0, -1, -1, -1, -1, -1 };
  /**
   * Wave offsets for the overlay of splash 1.
   */
  private static final int[] splashWave = new int[] { 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, -1, -1, -1, -2, -2, -2, -2, -2, -1, -1, -1 };
  /**
   * Offsets for the exit animation of a confirmed menu item, read backwards from the bottom row by
   * drawWaveReverse.
   */
  private static final int[] waveOffsets = new int[] { 5, 8, 9, 7, 3, -2, -10 };
  /**
   * Money per sub-stage reached at game end, per difficulty; see endGame.
   */
  public static final int[] STAGE_SCORE_FACTOR = new int[] { 0, 250, 500 };
  /**
   * Extra money for finishing the game, per difficulty.
   */
  public static final int[] STAGE_BONUS_FACTOR = new int[] { 0, 1000, 5000 };
  /**
   * Default high-score table, copied in by the constructor and by the reset in menu 6.
   */
  private static final int[] defaultScores = new int[] { 500, 250, 100, 50, 10 };
  private static final int[] zeroFive = new int[] { 0, 0, 0, 0, 0 };
  /**
   * Characters used both for the hud counter and for the boss timer digits.
   */
  private static final char[] digitChars = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
  /**
   * Monster type shown at each step of the parade, indexed by paradeIndex 0 to 8.
   */
  private static final int[] PARADE_ORDER = new int[] { 2, 4, 0, 3, 1, 7, 6, 5, 8 };

  private Main midlet;
  /**
   * Current top-level state; its value picks the branch in run(), handleKeys, setState and draw.
   * Change it only through setState so the header, soft keys, music and elapsedMs stay in step.
   */
  private int state;
  /**
   * Next step of loadResources; steps 3 and 5 step it back to repeat themselves.
   */
  private int loadStep;
  /**
   * State to return to when the pause screen (80) is left.
   */
  private int pendingState;
  /**
   * Milliseconds since the last setState call; state 11 waits for it to pass 1000.
   */
  private int elapsedMs;
  /**
   * Measured length of the last frame in milliseconds, used by every timer that counts real time.
   */
  private int frameDelta;
  /**
   * While positive the run loop only redraws and counts it down, so all updates and key handling
   * stop.
   */
  public int msgTimer;
  /**
   * While positive, keys are ignored (keyPressed) and the soft key icons are hidden, which
   * protects against taps carried over from the previous screen.
   */
  public int msgTimer2;
  public int splashTimer;
  private Thread thread;

  private boolean running;
  /**
   * Frames left in which panels must be repainted; setState adds 2 and draw takes one per frame,
   * and several screens skip their panel when it is zero.
   */
  private int msgCounter;
  /**
   * Second repaint counter, set by menu movement events and counted down in draw.
   */
  private int msgCounter2;
  /**
   * Set when neither loading nor writing the save worked at start-up, so writeSave gives up at
   * once for the rest of the session.
   */
  private boolean skipSave = false;
  /**
   * Raised from outside through requestPause and handled by the run loop, so the pause happens
   * between frames.
   */
  private boolean pauseRequested;
  /**
   * Raised by key 1 on the pause screen; the run loop then restores pendingState.
   */
  private boolean resumeRequested;
  private int rotateTimer = 0;
  private boolean firstFlag = true;
  /**
   * Milliseconds until the title music starts, counted down in state 70.
   */
  private int delayTimer;
  /**
   * Index of the splash being shown; -1 before the first one so the first increment gives 0.
   */
  private int logoIndex = -1;
  /**
   * False while a splash is being swapped, so draw never paints a half-loaded splash.
   */
  private boolean logoReady;
  /**
   * Set by the last load step once the hunters, hud and oscillators exist; code that uses them
   * checks it first.
   */
  private boolean ready = false;
  /**
   * Index of the next of the seven sounds read in load step 3.
   */
  private int loadIndex;
  private int loadStepB;
  /**
   * Index of the next monster image set read in load step 5, also counted in the loading bar.
   */
  private int monsterIdx;

  private String localeName;

  private String[] locales;
  private String[] langs;
  private String[] menuStrings;
  private String[] miscStrings;
  private String[] creditStrings;
  private String[] bossNames;
  private String[] monsterNames;
  private String[] shopNames;
  private String[] infoNames;

  /**
   * Layout output of layoutText; index 1 holds the height of the laid out text and is used to size
   * boxes.
   */
  private int[] textBounds = new int[512];
  /**
   * menuStrings index shown in the header bar, or -1 for no header.
   */
  private int headerIndex;
  /**
   * Whether the back action (event 3) may leave the current menu.
   */
  private boolean canGoBack;
  /**
   * Extra text shown under the menu entries; it adds its height plus 8 to the panel.
   */
  private String extraText;
  /**
   * Selection waiting for its exit animation; -1 means the next confirm only starts the animation
   * (state 71), and the loop then resends the confirm with this value.
   */
  private int pendingSel;
  /**
   * Current and target panel sizes; the run loop moves height by 4 and width by 8 pixels per frame
   * toward the target.
   */
  private int panelH;
  private int panelTargetH;
  private int panelW;
  private int panelTargetW;
  /**
   * Current x of the scroll image while it slides; textStartX is where it rests centred.
   */
  private int textX;
  private int textStartX;
  /**
   * Once sliding text passes this x on its way out, the panel starts to close (except in screen
   * state 0).
   */
  private int textEndX;

  /**
   * Position in tickDeltas during a bounce.
   */
  private int textIndex;
  /**
   * Milliseconds the text holds still before sliding out.
   */
  private int textTimer;
  /**
   * True once the text has slid in and stopped.
   */
  private boolean textDone;
  /**
   * True once the hold is over and the text is leaving.
   */
  private boolean textDone2;
  /**
   * True when the text has fully left (or was never shown); most screen states wait for it.
   */
  private boolean textPhase;
  /**
   * Current screen state set by setScreenState; the run loop uses it to pick what follows each
   * animation.
   */
  private int screenState;
  private int creditIdx;

  /**
   * Set by key 1 on the bonus screens to hurry the tally.
   */
  private boolean hurryTally;
  private int lives;
  private int maxLives;
  private int money;
  /**
   * Bonus money not yet shown; the results screen draws money minus this, and each bonus is taken
   * off it as it appears.
   */
  private int moneyDelta;
  /**
   * Money added by endGame, shown on the results screen.
   */
  private int moneyGain;
  /**
   * Ammo per weapon slot; -1 means unlimited, 0 means empty.
   */
  private int[] ammo = new int[4];
  /**
   * Whether each weapon slot is owned.
   */
  private boolean[] shopBought = new boolean[4];
  private boolean levelCleared;
  /**
   * Attempts: shots and throws that count toward accuracy, the divisor of the percentage on the
   * results screen; hits is the numerator.
   */
  private int attemptCount;
  private int hits;
  /**
   * Totals of killed, escaped and bonus monsters, added from Monster's counters in endGame.
   */
  private int totalKilled;
  private int totalEscaped;
  private int totalBonus;
  public int introDelay;
  /**
   * While set, updateGame does nothing beyond counting down Hunter.introTimer.
   */
  public boolean frozen;
  /**
   * Set when the spawn queue is used up or the boss dies; with the board clear it lets stageEndTimer
   * run down to end the stage.
   */
  private boolean spawnsDone;
  /**
   * True while a game is running; when it turns false updateGame ends the game, and menu 0 offers
   * resuming while it is set.
   */
  private boolean gameRunning;
  /**
   * Set when the boss timer ran out, so the game-over message uses miscStrings[22].
   */
  private boolean timedOut;
  /**
   * Set once the shop has been opened, so resuming from the menu goes back to the shop and the hud
   * value is not reset while browsing.
   */
  private boolean shopOpened;
  /**
   * Milliseconds of calm required after the last spawn before the stage is scored.
   */
  private int stageEndTimer;
  /**
   * Conditions for the end-of-stage bonuses: unhurt stays true while no life was lost, noMiss while
   * no blank shot was fired, and noGirlCaught while event 2 never came.
   */
  private boolean unhurt;
  private boolean noMiss;
  private boolean noGirlCaught;
  private int maxCombo;
  private int bestMultiKill;
  /**
   * Set when a monster escapes (event 1); bonus 3 requires it together with noGirlCaught.
   */
  private boolean girlRescued;
  /**
   * Set once the boss has been spawned this stage; also limits type 3 bosses to a single twin.
   */
  private boolean bossSpawned;
  /**
   * Frames during which loseLife does nothing, so one hit cannot cost several lives.
   */
  private int cooldown;
  private int shakeTimer;
  private boolean shakeFlip;
  /**
   * Boss timer: bossSeconds is non-zero during boss stages and switches the hud from money to the
   * timer; bossTimeMs counts down in steps of 100.
   */
  private int bossSeconds;
  private int bossTimeMs;
  /**
   * Selected weapon slot, or -1 before startStage picks one.
   */
  private int activeSlot;
  /**
   * Current chain of successful hits; comboTimer frames count down until it resets, and bonusTimer
   * frames keep the counter on screen.
   */
  private int comboCount;
  private int comboTimer;
  private int bonusTimer;
  /**
   * Amount of each of the seven end-of-stage bonuses; zero entries are skipped when they are
   * shown.
   */
  private int[] roundBonuses = new int[7];
  /**
   * Bonus being shown; 7 means all are done.
   */
  private int bonusIdx;
  /**
   * Set once the current bonus has been taken off moneyDelta, so it is applied once.
   */
  private boolean bonusApplied;
  /**
   * Item slots currently handed to monsters and how many are taken.
   */
  private boolean[] usedSlots = new boolean[8];
  private int usedCount;
  /**
   * Shuffled order in which item slots are handed out; rotIdx is the last one used.
   */
  private int[] rotation = new int[8];
  private int rotIdx;
  /**
   * The two hunters: monsterA is kept as the one with the lower position, monsterB the other;
   * monsterC always refers to the same object as monsterB and serves as the temporary of the swap
   * in updateGame.
   */
  private Hunter monsterA;
  private Hunter monsterB;
  private Hunter monsterC;
  /**
   * High-score table, best first; levelIds packs each entry as level * 4 + stage.
   */
  private int[] levelScores = new int[5];
  private int[] levelIds = new int[5];
  /**
   * Row of the table the last game reached, or 5 when it did not place.
   */
  private int levelRank = 5;
  /**
   * Shop cursor 0 to 8; 0 continues to the next stage and 8 goes back to the menu.
   */
  private int selIdx;
  /**
   * Whether each shop item can be bought now; itemOwned marks items already owned.
   */
  private boolean[] canSelect = new boolean[9];
  private boolean[] itemOwned = new boolean[9];
  /**
   * Whether state 10 has already loaded the level, so the load happens on one frame and the screen
   * change on the next.
   */
  private boolean levelLoaded;
  private int mapIdx;
  /**
   * Filled in by loadLevel: bandTop[i] is the top y and bandHeight[i] the height of colour band i, and
   * rowBaseY[r] the baseline of monster row r.
   */
  private int[] bandTop = new int[5];
  private int[] bandHeight = new int[5];
  /**
   * Baseline y of each monster row.
   */
  private int[] rowBaseY = new int[3];
  private SpriteSheet bgSprite1 = new SpriteSheet();
  private SpriteSheet bgSprite2 = new SpriteSheet();

  public int stage;
  public int subStage;
  public int difficulty;
  public int stageCount;
  /**
   * Spawn plan built by buildSpawnQueue: queueTypes holds the monster type (-1 for an empty slot) and
   * queueVariants its variant, 300 entries to cover the longest stage.
   */
  private int[] queueTypes = new int[300];
  private int[] queueVariants = new int[300];
  private int queueDelta;
  private int queueCountdown;
  private int queuePos;
  /**
   * Map used in practice mode; -1 in a normal game. While it is set lives are never lost and the
   * queue repeats.
   */
  private int forcedMap = -1;
  /**
   * Unlocks menu entry 22 in the main menu; set by menu event 7.
   */
  private boolean debugUnlocked = false;
  /**
   * Toggled by menu 8: while set the boss timer stops and loseLife does nothing.
   */
  private boolean invincible = false;
  /**
   * Sound index picked in menu 8, played by confirming its entry.
   */
  private int debugSound;
  /**
   * Sub-stage and stage picked in menu 8 for a jump start.
   */
  private int debugSubStage;
  private int debugStage;
  /**
   * The parade step during states 50 and 51.
   */
  private int paradeIndex;
  /**
   * Monster used only for the parade screen.
   */
  private Monster paradeMonster = new Monster();
  private int scrollIdx;
  /**
   * Counting display for money; its counting flag is used to hold screens until the count
   * finishes.
   */
  private ScoreCounter hud;
  private Oscillator cursorAnim;
  private Oscillator shakeAnim;
  private Oscillator pulseAnim;
  private Oscillator arrowAnim;
  // square root lookup table
  private int[] ceilTable;

  private Image topImage;
  private Image splashImage;
  private Image splashOverlay;
  private Image scrollImage;
  private Graphics textGfx;
  private Image panelImage;
  private Image barImage;
  private Image coinImage;
  private Image clockImage;
  private Image bossPipImage;
  private Image comboImage;
  private Image badgeImage;
  private Image[] wepImages = new Image[4];
  private Image[] wepIcons = new Image[3];

  private SpriteSheet iconSprites;
  private SpriteSheet targetSprites;
  private SpriteSheet badgeSprites;
  private SpriteSheet badgeDigits;
  private SpriteSheet lifeSprites;
  private SpriteSheet shopSprites;
  private SpriteSheet comboDigits;

  // draws a framed bar and clips to its inside
  private void drawBar(Graphics graphics, int y, int h) {
    // The frame spans two pixels above and below the bar; callers reset the clip after drawing
    // inside it.
    graphics.setClip(0, 0, 128, 150);
    graphics.setColor(-15066598);
    graphics.fillRect(0, y - 2, 128, h + 4);
    graphics.drawImage(panelImage, 0, y - 1, 20);
    graphics.drawImage(panelImage, 0, y + h, 20);
    graphics.setColor(-16777216);
    graphics.fillRect(0, y + h + 2, 128, 1);
    // Leaves the clip on the inside of the bar so text drawn next cannot spill over the frame.
    graphics.setClip(0, y, 128, h);
  }

  public final void playSound(int sound) {
    playSound(sound, 1);
  }

  /**
   * Empty lists are allowed and do nothing.
   */
  public final void playRandomSound(int[] sounds) {
    if (sounds.length > 0) {
      playSound(sounds[random(sounds.length)], 1);
    }
  }

  // converts world Y coord to screen Y coord
  public static int toScreenY(int worldY) {
    // Scales the 0 to 1200 world range onto the screen with a 30 pixel shift: worldY 1200 gives
    // 158 and worldY 0 gives -30.
    return worldY * 188 / 1200 - 30;
  }

  // converts screen Y coord to world Y coord
  public static int toWorldY(int screenY) {
    // Inverse of toScreenY; integer division makes the round trip inexact, for example
    // toWorldY(toScreenY(7)) gives 0.
    return (screenY + 30) * 1200 / 188;
  }

  // maps a position along the lanes to a screen Y
  public final int positionToY(int position) {
    // Walks the four lane segments of LANE_DEPTHS, taking each span off the position until it falls
    // inside one, then interpolates between that segment's top and bottom y. Position 600: 600 -
    // 250 - 250 = 100 lies in segment 2, so the result is laneBounds[mapIdx][1] plus 100/250 of
    // the way to laneBounds[mapIdx][2]. The position must stay below 1200, the sum of the spans,
    // since the loop has no other exit.
    int lane = 0;
    while (true) {
      int span = LANE_DEPTHS[lane];
      if (position < span) {
        int fromY;
        if (lane == 0) {
          fromY = 0;
        } else {
          // Segment 0 starts at y 0 and the last segment ends at 138, the bottom of the play area;
          // the others use the map's lane bounds.
          fromY = LevelData.laneBounds[mapIdx][lane - 1];
        }
        int toY;
        if (lane == 3) {
          toY = 138;
        } else {
          toY = LevelData.laneBounds[mapIdx][lane];
        }
        return fromY + (toY - fromY) * position / span;
      }
      position -= span;
      lane++;
    }
  }

  // maps a screen Y back to a position along the lanes
  public final int yToPosition(int y) {
    // Inverse of positionToY: finds the first lane bound below which y lies, then maps the y
    // offset back into that segment's span.
    int[] bounds = LevelData.laneBounds[mapIdx];
    int lane = 0;
    int fromY = 0;
    int toY = 0;
    // When y is past a bound, that bound becomes the segment top and 138 is preset as the bottom
    // in case no bound follows; the next pass overwrites it if one does.
    for (; lane < bounds.length; lane++) {
      toY = bounds[lane];
      if (y < toY) {
        break;
      }
      fromY = toY;
      toY = 138;
    }
    // For y between laneBounds[mapIdx][0] and [1] the lane is 1, giving 250 plus the offset scaled
    // by 250 over the segment height.
    return (lane == 0 ? 0 : LANE_DISTANCES[lane - 1]) + (y - fromY) * LANE_DEPTHS[lane] / (toY - fromY);
  }

  private void loadLevel() {
    // Builds the queue first; it depends on stage, subStage and difficulty only, not on the map
    // chosen next.
    buildSpawnQueue();
    if (forcedMap >= 0) {
      mapIdx = forcedMap;
    } else {
      mapIdx = MAP_ORDER[stage];
    }
    // A failure to load the map leaves both background sheets empty rather than stopping the game.
    try {
      bgSprite1.clear();
      bgSprite2.clear();
      // The old backgrounds are cleared and memory collected before the next map image is created,
      // so two maps are never held at once.
      BaseCanvas.collectGarbage();
      Image map = Image.createImage(mapPaths[mapIdx]);
      bgSprite1.setStrips(map, 128, LevelData.layerHeights[mapIdx]);
    } catch (Exception e) {}
    int bottom = 138;
    int[] tops = LevelData.layerTops[mapIdx];
    int[] heights = LevelData.layerHeights[mapIdx];
    int[] bases = LevelData.layerBases[mapIdx];
    int[] overlaps = LevelData.layerOverlaps[mapIdx];
    // Works from the bottom up: each colour band runs from the visible top of layer k (top plus
    // height minus overlap) down to where layer k+1's base begins, and band 0 runs from y 0. The
    // pre-decrement means the first pass handles layer 3 and the last pass, with layer -1, writes
    // band 0.
    int layer = 4;
    while (true) {
      int top = --layer >= 0 ? tops[layer] + heights[layer] - overlaps[layer] : 0;
      bandTop[layer + 1] = top;
      bandHeight[layer + 1] = bottom - top;
      // Only after band 0 is written are the row baselines set: row r sits at the top of layer r+1
      // plus its base.
      if (layer < 0) {
        int lane = 3;
        while (--lane >= 0) {
          rowBaseY[lane] = LevelData.layerTops[mapIdx][lane + 1] + LevelData.layerBases[mapIdx][lane + 1];
        }
        return;
      }
      bottom = tops[layer] + bases[layer];
    }
  }

  /**
   * The defaults for the high-score table are copied in before loadSave so they remain when no
   * save exists. If loading fails and writing a fresh save fails too, saving is switched off for
   * the session.
   */
  public GameCanvas(Main midlet, Display display) {
    super(midlet);
    this.midlet = midlet;
    Monster.game = this;
    Projectile.game = this;
    System.arraycopy(defaultScores, 0, levelScores, 0, 5);
    System.arraycopy(zeroFive, 0, levelIds, 0, 5);
    if (!loadSave() && !writeSave()) {
      // saving does not work, don't try again this session
      skipSave = true;
    }
    // Starts in the splash and loading state; nothing runs until start() launches the thread.
    setState(90);
  }

  public final void start() {
    // Guarded so a second start() while running does not create a second loop.
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
    }
  }

  public final void stop() {
    stopSound();
    running = false;
    thread = null;
  }

  public final void resetClock() {
    lastFrameTime = System.currentTimeMillis();
  }

  public final void requestPause() {
    pauseRequested = true;
  }

  /**
   * One pass per frame: paint, wait, handle pause and resume, count down the message timers, then
   * update by state. States 12, 20, 30 and 51 leave the first switch with break and go on to the
   * text and panel animation below; every other state ends the pass with continue. When running
   * turns false the loop saves and ends the MIDlet.
   */
  public final void run() {
    running = true;
    while (running) {
      refresh();
      waitFrame();
      if (pauseRequested) {
        pauseRequested = false;
        stopSound();
        // Pausing is only possible once loading is done and from a state below 80, so the pause
        // screen and the loader are never paused themselves.
        if (ready && state < 80) {
          pendingState = state;
          closeMenu();
          setState(80);
        }
      }
      // Returning to a menu or an info page sets resumeMode first so the base class restores that
      // screen.
      if (resumeRequested) {
        resumeRequested = false;
        if (pendingState == 70) {
          resumeMode = 1;
          setState(70);
        } else if (pendingState == 72) {
          resumeMode = 2;
          setState(72);
        } else {
          setState(pendingState);
          if (state == 0) {
            introDelay = 800;
          }
        }
      }
      // A positive msgTimer skips all updates and key handling for the frame; only painting
      // continues.
      if (msgTimer > 0) {
        msgTimer -= frameDelta;
        continue;
      }
      if (msgTimer < 0) {
        msgTimer = 0;
      }
      if (msgTimer2 > 0) {
        msgTimer2 -= frameDelta;
      }
      // Menu animation and key handling run before the state update so a key handled this frame is
      // seen by the switch below.
      updateMenu(frameDelta);
      handleKeys();
      if (ready) {
        hud.update();
        arrowAnim.step();
      }
      // State 0 is play; states 10 to 15 cover stage start and the bonus tally; 30 to 36 are
      // credits, scores and shop; 50 to 52 the parade; 70 to 72 menus and info; 80 pause; 90
      // loading.
      switch (state) {
        case 0:
          updateGame();
          continue;
        case 10:
          if (levelLoaded) {
            if (stage == 0 && subStage == 0 && forcedMap < 0) {
              textDone = true;
              textDone2 = true;
              textIndex = 0;
              textPhase = false;
              setState(20);
              continue;
            }
            setScreenState(1);
            continue;
          }
          loadLevel();
          levelLoaded = true;
          continue;
        // After one second on the tally screen, shows the first non-zero bonus, or goes straight
        // to state 14 when there is none.
        case 11:
          if (elapsedMs >= 1000) {
            if (bonusIdx < 7) {
              setScreenState(6);
              continue;
            }
            setState(14);
          }
          continue;
        case 12:
        case 30:
        case 51:
          break;
        case 13:
          // Waits until the hud has finished counting the last bonus unless the player asked to
          // hurry.
          if (hud.counting && !hurryTally) {
            continue;
          }
          bonusApplied = true;
          setState(12);
          continue;
        // The oscillators only run under the panels that show the scene behind them.
        case 20:
          if (screenState != 1 && screenState != 12 && screenState != 2 && screenState != 3) {
            break;
          }
          updateOscillators();
          break;
        // No break here: the menu state falls through to the high-score case so the highlight wave
        // also moves in menus.
        case 70:
          if (delayTimer > 0 && (delayTimer -= frameDelta) <= 0) {
            playSound(0, 0);
          }
        case 31:
          if (++scrollIdx >= animSteps.length) {
            scrollIdx = 0;
          }
          continue;
        // Exit animation of a confirmed entry: it advances two rows per frame and ends once every
        // row has left, that is past the image height plus the length of waveOffsets, then resends the
        // stored selection.
        case 71:
          scrollIdx += 2;
          if (scrollIdx >= scrollImage.getHeight() + waveOffsets.length) {
            onMenuEvent(2, pendingSel);
          }
          continue;
        // The splash wave only moves for splash 1; each loading step waits until the splash timer
        // runs out, so each splash stays for its full duration.
        case 90:
          if (logoIndex == 1) {
            scrollIdx++;
            if (scrollIdx >= splashWave.length) {
              scrollIdx = 0;
            }
          }
          if (splashTimer > 0) {
            splashTimer -= frameDelta;
          }
          if (splashTimer > 0) {
            continue;
          }
          loadNext();
          continue;
        default:
          continue;
      }
      // message text slide in, hold and slide out
      if (state == 51) {
        paradeMonster.updateParade(this);
      }
      // Text life cycle: slide in from the left by 18 pixels a frame, bounce, hold for textTimer,
      // bounce back, then slide out to the right until x reaches 128, when textPhase is set.
      // Example: for a text 40 wide, textStartX is 44 and showMessage starts it at -46, so it
      // arrives in five steps: -28, -10, 8, 26, 44.
      if (!textPhase) {
        if (!textDone2) {
          if (textDone) {
            if (textIndex < tickDeltas.length) {
              textX += tickDeltas[textIndex++];
            } else if (state == 51) {
              if (paradeMonster.escaped) {
                if (paradeMonster.settled) {
                  textTimer = 0;
                }
              } else if (paradeMonster.type == 7) {
                if (paradeMonster.phase == 4) {
                  paradeMonster.setHunter((Hunter) null);
                  textTimer = 0;
                }
              } else if (paradeMonster.progress >= 64) {
                paradeMonster.setHunter((Hunter) null);
                textTimer = 0;
              }
            } else {
              textTimer -= frameDelta;
            }
          }
          if (!textDone) {
            textX += 18;
            if (textX >= textStartX) {
              textX = textStartX;
              textDone = true;
            }
          }
          // Hurrying the tally cuts the hold and restarts the slide, so the bonus text leaves at
          // once.
          if (screenState == 6 && hurryTally) {
            textTimer = 0;
            textDone = false;
          }
          if (textTimer <= 0) {
            textIndex = 0;
            textDone2 = true;
          }
        } else {
          // Leaving runs the bounce the other way before sliding off.
          if (textDone) {
            if (textIndex < tickDeltas.length) {
              textX -= tickDeltas[textIndex++];
            } else {
              textDone = false;
            }
          }
          if (!textDone) {
            textX += 18;
            // The panel starts to close once the text has passed mid-screen on its way out, but
            // not for the intro of screen state 0.
            if (textX >= textEndX && screenState != 0) {
              panelTargetH = 0;
            }
            textPhase = textX >= 128;
          }
        }
      }
      // Clamped so the panel lands exactly on its target; the done flags below compare for
      // equality.
      if (panelH < panelTargetH) {
        panelH += 4;
        if (panelH > panelTargetH) {
          panelH = panelTargetH;
        }
      }
      if (panelH > panelTargetH) {
        panelH -= 4;
        if (panelH < panelTargetH) {
          panelH = panelTargetH;
        }
      }
      boolean heightDone = panelH == panelTargetH;
      if (panelW < panelTargetW) {
        panelW += 8;
        if (panelW > panelTargetW) {
          panelW = panelTargetW;
        }
      }
      if (panelW > panelTargetW) {
        panelW -= 8;
        if (panelW < panelTargetW) {
          panelW = panelTargetW;
        }
      }
      boolean widthDone = panelW == panelTargetW;
      // Each screen state below waits for its own mix of these flags before setScreenState or
      // setState moves on.
      boolean allDone = textPhase && heightDone && widthDone;
      switch (screenState) {
        case 0:
          if (textPhase) {
            setScreenState(12);
          }
          continue;
        case 1:
          if (widthDone) {
            setScreenState(2);
          }
          continue;
        // Stage name has left: play starts, with keys blocked for 600 ms.
        case 2:
          if (textPhase) {
            msgTimer2 = 600;
            setState(0);
          }
          continue;
        case 3:
          if (textDone2) {
            setScreenState(5);
          }
          continue;
        case 4:
          if (textDone2) {
            msgTimer2 = 1000;
            setState(15);
          }
          continue;
        // Panel has grown to the tally size: show the bonus tally screen.
        case 5:
          if (allDone) {
            hurryTally = false;
            setState(11);
          }
          continue;
        // One bonus at a time: when its text has held, its amount is taken off moneyDelta and the
        // hud counts up to it (state 13); when the text has left, the next non-zero bonus is
        // shown, or state 14 once all seven are done.
        case 6:
          if (textPhase) {
            bonusIdx++;
            bonusApplied = false;
            while (bonusIdx < 7 && roundBonuses[bonusIdx] == 0) {
              bonusIdx++;
            }
            if (bonusIdx >= 7) {
              setState(14);
              continue;
            }
            setScreenState(6);
            continue;
          }
          if (textDone2 && !bonusApplied) {
            moneyDelta -= roundBonuses[bonusIdx];
            hud.countTo(money - moneyDelta);
            setState(13);
          }
          continue;
        // Shop panel is open: refresh what can be bought and put the cursor on continue.
        case 7:
        case 8:
          if (heightDone) {
            updateShop();
            openShop(0);
          }
          continue;
        case 9:
          if (heightDone) {
            startStage();
          }
          continue;
        case 10:
          if (textPhase) {
            creditIdx++;
            if (creditIdx >= 4) {
              creditIdx = 0;
            }
            showMessage(-1, false);
          }
          continue;
        // Parade: after the ninth monster the end screen follows, with a sound on difficulty 2
        // only.
        case 11:
          if (textPhase && paradeMonster.settled) {
            if (++paradeIndex >= 9) {
              if (difficulty == 2) {
                playSound(-1);
              }
              setState(52);
              msgTimer2 = 800;
              continue;
            }
            setScreenState(11);
          }
          continue;
        case 12:
          if (allDone) {
            setState(32);
          }
          continue;
        default:
          continue;
      }
    }
    // Reached after stop(); the save is written before the MIDlet is destroyed.
    writeSave();
    midlet.notifyDestroyed();
  }

  // limits the loop to about one frame per 100 ms
  private void waitFrame() {
    // Aims for 100 ms per frame with a 25 ms allowance for painting: if the last frame took 30 ms
    // the thread sleeps 45 ms. frameDelta is measured again after sleeping so timers count real
    // time, and the first frame, with no previous time, counts as 100 ms.
    Thread.yield();
    long now = System.currentTimeMillis();
    if (lastFrameTime == 0L) {
      frameDelta = 100;
    } else {
      frameDelta = (int) (now - lastFrameTime);
    }
    int sleepTime = 100 - frameDelta - 25;
    if (sleepTime > 0) {
      try {
        Thread.sleep(sleepTime);
      } catch (Exception e) {}
      now = System.currentTimeMillis();
      if (lastFrameTime > 0L) {
        frameDelta = (int) (now - lastFrameTime);
      }
    }
    // Every state's elapsedMs grows here, once per frame.
    elapsedMs += frameDelta;
    lastFrameTime = now;
  }

  /**
   * Once the last step sets ready the main menu opens; until then each call loads one more step.
   */
  private void loadNext() {
    loadResources();
    if (ready) {
      showMenu(0);
    }
  }

  private void updateGame() {
    // The order matters: timers first, then the end-of-game check, then spawns, monsters,
    // projectiles and hunters, then the hunter spacing and swap, and last the end-of-stage
    // scoring.
    if (Hunter.introTimer > 0) {
      Hunter.introTimer--;
    }
    // While frozen or during the intro delay nothing moves and no timer besides Hunter.introTimer
    // runs.
    if (frozen) {
      return;
    }
    if (introDelay > 0) {
      introDelay -= frameDelta;
      return;
    }
    boolean shaking = false;
    if (rotateTimer > 0 && --rotateTimer <= 0) {
      if (++forcedMap >= 5) {
        forcedMap = 0;
      }
      newGame(true, 1);
    }
    if (shakeTimer > 0) {
      shakeFlip = !shakeFlip;
      shakeTimer--;
      shaking = true;
    } else {
      shakeFlip = false;
      if (lives <= 0) {
        gameRunning = false;
      }
    }
    if (cooldown > 0) {
      cooldown--;
    }
    if (--comboTimer <= 0) {
      comboTimer = 0;
      comboCount = 0;
    }
    if (bonusTimer > 0) {
      bonusTimer--;
    }
    // The boss timer stops when the queue is done or in the invulnerable test mode; when it
    // reaches zero the game ends with the timeout message.
    if (bossSeconds > 0 && !spawnsDone && !invincible) {
      bossTimeMs -= 100;
      if (bossTimeMs < 0) {
        bossTimeMs = 0;
        gameRunning = false;
        timedOut = true;
      }
    }
    // gameRunning turns false when lives ran out after the shake or the timer expired; the game ends and
    // the game-over screen follows.
    if (!gameRunning) {
      endGame(true, false);
      setScreenState(4);
      return;
    }
    // Stage end waits while the life shake is running or the hud is still counting.
    boolean busy = shaking || hud.counting;
    updateSpawns();
    Monster.updateAll(spawnsDone);
    Projectile.updateAll();
    monsterA.update();
    monsterB.update();
    boolean bothActive = monsterA.mode != -1 && monsterB.mode != -1;
    int gap;
    // keep the two hunters apart
    if (bothActive && (gap = monsterB.x - monsterA.x - 35) < 0) {
      int moveA = monsterA.moveTimer;
      int moveB = monsterB.moveTimer;
      int posA = monsterA.position;
      int posB = 1200 - monsterB.position;
      if (moveA > 0 && (moveB == 0 || posA > posB)) {
        monsterA.x += gap;
      } else if (moveB > 0 && (moveA == 0 || posA < posB)) {
        monsterB.x -= gap;
      } else {
        monsterA.x += (gap >> 1) - 1;
        monsterB.x += 1 - (gap >> 1);
      }
    }
    // If the hunters have crossed, their x values are exchanged and the references swapped so
    // monsterA stays the one with the lower position; monsterC ends equal to monsterB again.
    if (bothActive && monsterA.position > monsterB.position) {
      int xA = monsterA.x;
      int xB = monsterB.x;
      monsterA.switchSide(xB);
      monsterB.switchSide(xA);
      monsterB = monsterA;
      monsterA = monsterC;
      monsterC = monsterB;
    }
    updateOscillators();
    // stageEndTimer only runs down once spawning is done and the board is clear, so 1000 ms of calm
    // ends the stage.
    if (spawnsDone && Monster.activeCount == 0 && Projectile.activeCount == 0 && !busy) {
      stageEndTimer -= frameDelta;
    }
    // Builds the seven bonuses from bonusAmounts: 0 needs no life lost, 1 needs no life lost and at
    // most one life left, 2 needs no blank shot, 3 needs noGirlCaught and girlRescued, 4 is 100 per longest
    // combo (not on boss stages), 5 is 50 per longest chain, and 6 is 25 per second left on the
    // boss timer. Example: 12 seconds left gives 25 * 12 = 300.
    if (stageEndTimer <= 0) {
      // stage done, work out the bonuses
      int bonus = 7;
      while (--bonus >= 0) {
        int price = bonusAmounts[bonus];
        switch (bonus) {
          case 0:
            if (!unhurt) {
              price = 0;
            }
            break;
          case 1:
            if (unhurt && lives <= 1) {
              break;
            }
            price = 0;
            break;
          case 2:
            if (!noMiss) {
              price = 0;
            }
            break;
          case 3:
            if (noGirlCaught && girlRescued) {
              break;
            }
            price = 0;
            break;
          case 4:
            if (maxCombo > 1 && subStage != 3) {
              price *= maxCombo;
              break;
            }
            price = 0;
            break;
          case 5:
            if (bestMultiKill > 1) {
              price *= bestMultiKill;
              break;
            }
            price = 0;
            break;
          case 6:
            price *= bossTimeMs / 1000;
            break;
          default:
            break;
        }
        // Zero amounts stay in the array; the display loop skips them.
        roundBonuses[bonus] = price;
      }
      bonusIdx = 0;
      bonusApplied = false;
      // Finds the first bonus to show, so state 11 knows whether any exists.
      while (bonusIdx < 7 && roundBonuses[bonusIdx] == 0) {
        bonusIdx++;
      }
      bossSeconds = 0;
      // Four sub-stages per stage, the fourth (3) being the boss; after it the next stage starts.
      subStage++;
      if (subStage > 3) {
        subStage = 0;
        stage++;
      }
      // Reaching STAGES_PER_DIFFICULTY[difficulty] stages ends the game as won.
      if (stage >= STAGES_PER_DIFFICULTY[difficulty]) {
        levelCleared = true;
      }
      moneyDelta = 0;
      // All bonuses are credited at once; moneyDelta holds the total so the tally can show money
      // growing bonus by bonus.
      int n = 7;
      while (--n >= 0) {
        moneyDelta += roundBonuses[n];
      }
      money += moneyDelta;
      // Only ends the game when it was won; otherwise it adds the stats and saves, and play
      // continues at the next sub-stage.
      endGame(levelCleared, levelCleared);
      int item = 9;
      while (--item >= 0) {
        itemOwned[item] = false;
      }
      // Owned flags of the shop are cleared here; updateShop sets the weapon ones again from
      // shopBought.
      setScreenState(3);
    }
  }

  /**
   * Adds the monster totals to the game stats and saves. For a finished game it also pays the
   * progress bonus, records a high score if one is reached, and resets stage and sub-stage to 0.
   */
  private void endGame(boolean finished, boolean won) {
    gameRunning = false;
    totalKilled += Monster.totalKilled;
    totalEscaped += Monster.totalEscaped;
    totalBonus += Monster.totalBonus;
    if (finished) {
      // Progress counts four per stage: on difficulty 1 with stage 2 and sub-stage 1 reached, (2 *
      // 4 + 1) * 250 = 2250.
      moneyGain = (stage * 4 + subStage) * STAGE_SCORE_FACTOR[difficulty];
      if (won) {
        moneyGain += STAGE_BONUS_FACTOR[difficulty];
      }
      money += moneyGain;
      // A won game has already moved past the last boss, so the recorded progress is moved back
      // onto that boss. Example: on difficulty 1 beating stage 3's boss makes stage 4, which is
      // recorded as 3 * 4 + 3 = 15; stage 5 is kept as is and shown as miscStrings[42] in the
      // table.
      if (won && stage != 5) {
        subStage = 3;
        stage--;
      }
      // Finds the first row whose score money beats or equals. Example: with 500, 250, 100, 50, 10
      // and money 120 the rank is 2; rows 3 and 4 take the old rows 2 and 3, and 120 goes into row
      // 2.
      levelRank = 0;
      while (levelRank < 5 && money < levelScores[levelRank]) {
        levelRank++;
      }
      if (levelRank < 5) {
        int slot = 5;
        while (true) {
          slot--;
          if (slot <= levelRank) {
            break;
          }
          levelScores[slot] = levelScores[slot - 1];
          levelIds[slot] = levelIds[slot - 1];
        }
        levelScores[levelRank] = money;
        levelIds[levelRank] = stage * 4 + subStage;
      }
      subStage = 0;
      stage = 0;
    }
    // Saves both after finished games and after every cleared stage.
    writeSave();
  }

  private void updateOscillators() {
    cursorAnim.step();
    shakeAnim.step();
    pulseAnim.step();
  }

  // gives the monster a free item key
  public final boolean assignItem(Monster monster) {
    // Hands out one of the free item slots in the shuffled rotation, skipping a random number of
    // free slots so the next key is not predictable. Used slots are passed over without counting;
    // the loop stops on the free slot after skip further free ones. With a single free slot and
    // skip 1 it goes round all eight and lands on that slot again. When all eight are in use
    // nothing is assigned; the result is always false.
    int free;
    if ((free = 8 - usedCount) > 0) {
      int skip = free > 2 ? random(free - 1) : 1;
      int slot;
      do {
        if (++rotIdx >= 8) {
          rotIdx = 0;
        }
        slot = rotation[rotIdx];
      } while (usedSlots[slot] || --skip >= 0);
      monster.itemId = itemIds[slot];
      usedSlots[slot] = true;
      usedCount++;
    }
    return false;
  }

  /**
   * Frees the slot of the given id and, when a hunter is given, scores the result: 1 is a hit that
   * extends the combo and counts for accuracy, any non-zero result counts as an attempt. A
   * negative id means the monster never had a key.
   */
  public final void releaseItem(Hunter hunter, int itemId, int result) {
    if (itemId < 0) {
      return;
    }
    int slot = 8;
    while (--slot >= 0) {
      if (itemId == itemIds[slot]) {
        usedSlots[slot] = false;
      }
    }
    // usedCount goes down for any id of zero or more, even if no slot matched it.
    usedCount--;
    if (hunter != null) {
      if (result == 1) {
        comboCount++;
        comboTimer = 13;
        if (comboCount > maxCombo) {
          maxCombo = comboCount;
        }
        bonusTimer = 18;
        shakeAnim.start(COMBO_SHAKE, 1, 1);
        hits++;
      }
      if (result != 0) {
        attemptCount++;
      }
      hunter.clearTarget();
    }
  }

  /**
   * Resets lives, ammo, owned weapons, money and stats; slot 0 starts with unlimited ammo (-1) and
   * slots 0 and 3 are owned. With start false the caller sets stage and sub-stage itself before
   * opening the shop.
   */
  private void newGame(boolean start, int difficulty) {
    stopSound();
    subStage = 0;
    stage = 0;
    this.difficulty = difficulty;
    maxLives = 3;
    lives = 3;
    System.arraycopy(startAmmo, 0, ammo, 0, 4);
    System.arraycopy(startOwned, 0, shopBought, 0, 4);
    money = 0;
    hits = 0;
    attemptCount = 0;
    totalBonus = 0;
    totalEscaped = 0;
    totalKilled = 0;
    if (start) {
      startStage();
    }
  }

  /**
   * Resets every per-stage flag, the combo and the item rotation, places the hunters, arms the
   * best weapon and starts the stage intro (screen state 0). The boss hit points and timer are
   * only non-zero on sub-stage 3.
   */
  private void startStage() {
    spawnsDone = false;
    stageEndTimer = 1000;
    noGirlCaught = true;
    noMiss = true;
    unhurt = true;
    bestMultiKill = 0;
    girlRescued = false;
    bossSpawned = false;
    maxCombo = 0;
    comboCount = 0;
    bonusTimer = 0;
    comboTimer = 0;
    Monster.setDifficulty(difficulty);
    Monster.setBossHp(subStage == 3 ? bossHp[difficulty][stage] : 0);
    Projectile.reset();
    int slot = 8;
    while (--slot >= 0) {
      rotation[slot] = slot;
    }
    // The eight item slots are reshuffled every stage so the key order differs each time.
    shuffle(rotation, 64);
    rotIdx = 0;
    int used = 8;
    while (--used >= 0) {
      usedSlots[used] = false;
      usedCount = 0;
    }
    monsterA.reset();
    monsterA.clearTarget();
    monsterA.side = 1;
    monsterB.reset();
    monsterB.clearTarget();
    monsterB.side = 0;
    // -1 makes setActiveSlot treat the previous weapon as not shared, so selectBestSlot always
    // sets one.
    activeSlot = -1;
    selectBestSlot();
    hud.setValue(money);
    shakeTimer = 0;
    shakeFlip = false;
    // Boss stages get the timer from bossDurations, stored in steps of 1000 per unit.
    bossSeconds = subStage == 3 ? bossDurations[stage] : 0;
    bossTimeMs = bossSeconds * 1000;
    rotateTimer = 0;
    cooldown = 0;
    introDelay = 0;
    gameRunning = true;
    timedOut = false;
    levelLoaded = false;
    setScreenState(0);
  }

  /**
   * Sets the panel targets and message for the chosen screen state, then switches to the state
   * that animates it (20 unless the case picks another). textPhase starts true, so a case that
   * shows no text is treated as having none to wait for.
   */
  private void setScreenState(int screenState) {
    this.screenState = screenState;
    int nextState = 20;
    textPhase = true;
    switch (screenState) {
      case 0:
        panelTargetH = 14;
        panelH = 14;
        panelTargetW = 138;
        panelW = 138;
        showMessage(6, true);
        nextState = 10;
        break;
      case 1:
        panelTargetH = 14;
        panelTargetW = 0;
        break;
      case 2:
        showMessage(0, false);
        // With no sound in START_SOUNDS the weapon's own first sound plays instead.
        if (START_SOUNDS.length == 0) {
          playEffect(Hunter.weaponSounds[activeSlot][0], 1);
          break;
        }
        playRandomSound(START_SOUNDS);
        break;
      case 3:
        panelH = 0;
        panelTargetH = 14;
        showMessage(1, false);
        playRandomSound(CLEAR_SOUNDS);
        break;
      case 4:
        panelH = 0;
        panelTargetH = 14;
        if (timedOut) {
          showMessage(22, false);
        } else {
          showMessage(2, false);
        }
        playRandomSound(FAIL_SOUNDS);
        break;
      case 5:
        panelTargetH = 49;
        panelTargetW = 138;
        break;
      case 6:
        showMessage(-2, false);
        nextState = 12;
        break;
      case 7:
        playEffect(1, 0);
        hud.setValue(money);
        showMessage(9, true);
        panelH = 14;
        panelTargetH = 97;
        panelTargetW = 138;
        panelW = 138;
        break;
      case 8:
        playEffect(1, 0);
        showMessage(9, true);
        panelH = 49;
        panelTargetH = 97;
        break;
      case 9:
        renderText(null, 4);
        panelH = 97;
        panelTargetH = 14;
        panelTargetW = 138;
        panelW = 138;
        break;
      case 10:
        creditIdx = 0;
        showMessage(-1, false);
        nextState = 30;
        break;
      case 11:
        // Parade step: shows the monster of PARADE_ORDER[paradeIndex] with its name.
        paradeMonster.setType(PARADE_ORDER[paradeIndex]);
        paradeMonster.setPose(2, 100);
        showMessage(-3, false);
        nextState = 51;
        break;
      case 12:
        {
          // The panel is sized to the laid out tip text, 6 pixels taller than it, in both
          // directions.
          layoutText(miscStrings[44], 122, textBounds);
          panelTargetH = panelTargetW = textBounds[1] + 6;
          break;
        }
      default:
        break;
    }
    setState(nextState);
  }

  /**
   * Renders a message into the scroll image and sets it up to slide. Negative ids build text from
   * game data: -1 a credits line, -2 the current bonus, -3 a parade monster's name, and 0 becomes
   * the boss name on boss stages.
   */
  private void showMessage(int id, boolean slideIn) {
    String text = null;
    if (id >= 0) {
      text = miscStrings[id];
    }
    // Default hold of 800 ms; the bonus text overrides it with a single frame because its hold
    // ends when the hud finishes counting.
    textTimer = 800;
    int color = -15066598;
    switch (id) {
      case -3:
        text = monsterNames[PARADE_ORDER[paradeIndex]];
        color = -16777216;
        break;
      case -2:
        {
          // The label loses its last six characters before the placeholders are filled.
          String label = miscStrings[bonusTextIndices[bonusIdx]];
          text = replace(replace(replace(label.substring(0, label.length() - 6), "%b%", bestMultiKill), "%c%", maxCombo),
              "%t%", bossTimeMs / 1000);
          textTimer = 1;
          break;
        }
      case -1:
        text = creditStrings[(creditIdx << 1) + 1];
        break;
      case 0:
        {
          if (subStage == 3) {
            text = bossNames[stage];
            break;
          }
          String template = miscStrings[0];
          text = replace(template, new String[] { "%level%", "%stage%" }, new int[] { stage + 1, subStage + 1 });
          break;
        }
      default:
        break;
    }
    // Centres the text on x 64: a 40 pixel text gives textStartX 44.
    int width = font.stringWidth(text);
    textStartX = 64 - (width >> 1);
    textEndX = 65;
    textX = textStartX;
    // Text that slides in is moved left in 18 pixel steps until fully off screen, so the slide-in
    // steps land exactly on textStartX. With slideIn the text starts at rest and textPhase is set,
    // so nothing waits on it.
    if (!slideIn) {
      while (textX > -width) {
        textX -= 18;
      }
    }
    renderText(text, 4, color);
    textIndex = 0;
    textDone2 = false;
    textDone = false;
    this.textPhase = slideIn;
  }

  // sets the current state and updates header, soft keys and music
  private void setState(int state) {
    // Besides the state, sets the soft key icons, the header and the music for the new state,
    // forces two frames of panel repainting, and restarts elapsedMs.
    this.state = state;
    // Up to two soft key icons; -1 leaves a key blank.
    int[] iconTypes = { -1, -1 };
    int iconCount = 0;
    headerIndex = -1;
    msgCounter += 2;
    // Cases that leave with break header keep the header set above; the menu states 70 and 71 fall
    // out of the switch and take the menu's title, or string 14 in the main menu while a game is
    // running.
    header: {
      switch (this.state) {
        case 0:
          Hunter.introTimer = -1;
          iconTypes[0] = 3;
          break header;
        case 14:
        case 15:
        case 32:
        case 50:
        case 52:
          iconTypes[0] = 1;
          break header;
        case 30:
          headerIndex = 15;
          iconTypes[0] = 2;
          break header;
        case 31:
          headerIndex = 16;
          // After a game that placed, the key continues; otherwise it goes back.
          if (levelRank < 5) {
            iconTypes[0] = 1;
            break header;
          }
          iconTypes[0] = 2;
          break header;
        case 35:
          // The buy key only appears when the item is affordable and allowed; the info key is
          // offered for every real item, and goes in the first free position.
          if (itemCosts[selIdx] <= money && canSelect[selIdx]) {
            iconCount++;
            iconTypes[0] = 0;
          }
          if (selIdx != 8 && selIdx != 0) {
            iconTypes[iconCount] = 4;
          }
          break header;
        case 36:
          {
            layoutText(infoNames[selIdx], 122, textBounds);
            iconTypes[0] = 2;
            break header;
          }
        case 40:
          headerIndex = levelCleared ? 33 : 26;
          iconTypes[0] = 1;
          break header;
        case 70:
          // The language menu has no soft keys; the back icon appears only where back is allowed.
          if (menuId != 11) {
            iconTypes[0] = 0;
            if (canGoBack) {
              iconTypes[1] = 2;
            }
          }
          break;
        case 71:
          break;
        case 72:
          headerIndex = menuAfterIds[infoPage];
          iconTypes[0] = 2;
          break header;
        default:
          break header;
      }
      headerIndex = menuTitleIds[menuId];
      if (menuId == 0 && gameRunning) {
        headerIndex = 14;
      }
    }
    switch (this.state) {
      case 30:
      case 31:
      case 72:
        playSound(0, 0);
        break;
      case 35:
      case 36:
        playSound(1, 0);
        break;
      case 40:
        if (levelCleared) {
          playSound(2, 0);
          break;
        }
        playSound(3, 1);
        break;
      case 50:
      case 51:
      case 52:
        playSound(2, 0);
        break;
      case 70:
        if (menuId == 8) {
          break;
        }
        if (!firstFlag && menuId == 0) {
          playSound(-1, 1);
          firstFlag = true;
          delayTimer = 2200;
          break;
        }
        playSound(0, 0);
        break;
      default:
        break;
    }
    // Soft keys and repaint come after the header so the first frame of the new state is complete.
    setSoftKeys(iconTypes);
    repaintScreen();
    // elapsedMs restarts here, so waits like the one-second delay of state 11 count from the state
    // change.
    elapsedMs = 0;
  }

  // loads one step of the game resources per call
  private void loadResources() {
    // Loads one step per call and moves loadStep on at the end. An exception skips that increment,
    // so the failed step is tried again next frame. Steps 0 and 2 may open a menu (language,
    // sound), which leaves state 90 until the player answers.
    try {
      switch (loadStep) {
        case 0:
          {
            font = new BitmapFont("/font_12x12.cf");
            locales = super.loadStrings("/locales.bin");
            langs = super.loadStrings("/langs.bin");
            if (locales == null || langs == null) {
              localeName = null;
            }
            // The preload file starts with an int that is read and not kept, followed by the
            // square root table, header image, icons and panel.
            openResource("/preload.bin");
            resourceStream.readInt();
            ceilTable = readIntArray();
            topImage = readImage();
            iconSprites = readSprite(13, 13, 3);
            panelImage = readImage();
            closeResource();
            scrollImage = Image.createImage(128, 12);
            textGfx = scrollImage.getGraphics();
            // A locale from the save wins over the application property, which wins over asking;
            // with a single language the first locale is taken.
            if (localeName == null) {
              localeName = midlet.getAppProperty("locale");
            }
            if (localeName == null && langs != null) {
              if (langs.length > 1) {
                // let the player pick a language
                showMenu(11);
                break;
              }
              localeName = locales[0];
            }
            break;
          }
        case 1:
          // splash screens
          logoReady = false;
          // Each call shows the next splash and returns before the shared increment, so loadStep
          // stays at 1 until all three are shown.
          logoIndex++;
          splashImage = null;
          splashOverlay = null;
          collectGarbage();
          // After the third splash the step moves on here, inside the case.
          if (logoIndex >= 3) {
            loadStep++;
          } else {
            if (logoIndex == 1) {
              openResource("/anim.bin");
              splashImage = readImage();
              splashOverlay = readImage();
              closeResource();
            } else {
              splashImage = Image.createImage(splashPaths[logoIndex]);
            }
            // The run loop waits for this timer before calling the next step.
            splashTimer = splashDurations[logoIndex];
          }
          logoReady = true;
          return;
        case 2:
          loadTexts();
          showMenu(5);
          break;
        case 3:
          // Seven sounds, one per frame: the step is stepped back after each until all are read,
          // and the stream stays open between calls.
          if (loadIndex < 7) {
            if (resourceStream == null) {
              openResource("/s.bin");
            }
            loadSound(SOUND_TYPES, loadIndex, 1);
            if (++loadIndex < 7) {
              loadStep--;
              break;
            }
            closeResource();
          }
          break;
        case 5:
          {
            // One monster per call. Lanes whose image mode is 1 get the image as read and lanes
            // with mode 0 get the mirrored copy; monster 7 takes the unmirrored image on every
            // lane.
            openResource(monsterPaths[monsterIdx]);
            Image image = readImage();
            int lane = 3;
            while (--lane >= 0) {
              if (Monster.imageModes[lane] != 1 && monsterIdx != 7) {
                continue;
              }
              Monster.setImage(image, monsterIdx, lane);
            }
            if (monsterIdx != 7) {
              Image mirrored = mirror(image);
              int row = 3;
              while (--row >= 0) {
                if (Monster.imageModes[row] == 0) {
                  Monster.setImage(mirrored, monsterIdx, row);
                }
              }
            }
            closeResource();
            // Repeats this step until all nine monsters are in.
            if (++monsterIdx < 9) {
              loadStep--;
            }
            break;
          }
        case 6:
          {
            openResource("/wep.bin");
            for (int n = 0; n < 4; n++) {
              wepImages[n] = readImage();
            }
            for (int n = 0; n < 3; n++) {
              wepIcons[n] = readImage();
            }
            closeResource();
            break;
          }
        case 7:
          {
            // /res.bin stays open here: steps 9 and 10 read the following images from it without
            // reopening and step 10 closes it, so the image order in that file must match the read
            // order of these steps.
            openResource("/res.bin");
            Image image = readImage();
            int lane = 3;
            while (--lane >= 0) {
              Monster.setEffectImage(image, lane);
            }
            break;
          }
        case 8:
          Projectile.loadImages(this);
          break;
        case 9:
          // Offsets centre the badge and its digit; the digit image is also kept whole so
          // drawBadge can show its gold part.
          badgeSprites = readSprite(9, 7, 1);
          badgeSprites.offsetX = -4;
          badgeSprites.offsetY = -4;
          badgeImage = readImage();
          badgeDigits = new SpriteSheet(badgeImage, 5, 7, 0);
          badgeDigits.offsetX = -2;
          badgeDigits.offsetY = -7;
          targetSprites = readSprite(13, 13, 2);
          targetSprites.offsetX = -6;
          targetSprites.offsetY = -6;
          break;
        case 10:
          shopSprites = readSprite(32, 32, 4);
          barImage = readImage();
          coinImage = readImage();
          clockImage = readImage();
          lifeSprites = readSprite(4, 6, 0);
          bossPipImage = readImage();
          comboImage = readImage();
          // The combo sheet uses the first 50 columns of the image as ten 5-pixel digits;
          // drawScene shows the part to the right of them as the label.
          comboDigits = new SpriteSheet(comboImage, 5, 7, 0);
          closeResource();
          break;
        case 11:
          Monster.init();
          Projectile.init();
          // Both hunters share the same position range; monsterC starts as monsterB, which the
          // swap in updateGame keeps true.
          monsterA = new Hunter(this, 150, 0, 900, 1200);
          monsterB = new Hunter(this, 150, 0, 900, 1200);
          monsterC = monsterB;
          hud = new ScoreCounter(font, digitChars, 5, 10);
          hud.minDigits = 9;
          cursorAnim = new Oscillator();
          cursorAnim.setPattern(CURSOR_FRAMES);
          arrowAnim = new Oscillator(ARROW_BOUNCE);
          pulseAnim = new Oscillator(KEY_FRAMES);
          shakeAnim = new Oscillator();
          // Set last, after every object used by the run loop and draw exists.
          ready = true;
          break;
        default:
          break;
      }
      loadStep++;
    } catch (Exception e) {}
    // Memory is collected after every step, and the frame clock is reset so the time spent loading
    // does not count as a long frame.
    collectGarbage();
    lastFrameTime = System.currentTimeMillis();
  }

  /**
   * Uses transform 2 of the MIDP 2 image API, a horizontal mirror.
   */
  private static Image mirror(Image image) {
    return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), 2);
  }

  /**
   * The old tables are dropped and memory collected before the new language is read, so both sets
   * are not held at once. A read failure leaves the remaining tables null.
   */
  private void loadTexts() {
    bossNames = null;
    monsterNames = null;
    infoNames = null;
    shopNames = null;
    creditStrings = null;
    miscStrings = null;
    menuStrings = null;
    collectGarbage();
    try {
      menuStrings = loadStrings("/menu.bin");
      miscStrings = loadStrings("/misc.bin");
      creditStrings = loadStrings("/credits.bin");
      shopNames = loadStrings("/shop.bin");
      infoNames = loadStrings("/info.bin");
      monsterNames = loadStrings("/monsters.bin");
      bossNames = loadStrings("/bosses.bin");
    } catch (IOException e) {}
    if (appVersion == null) {
      appVersion = midlet.getAppProperty("MIDlet-Version");
    }
    // Inserts the MIDlet-Version property into miscStrings[3].
    miscStrings[3] = replace(miscStrings[3], "%version%", appVersion);
  }

  private SpriteSheet readSprite(int width, int height, int frames) throws IOException {
    Image image = readImage();
    return new SpriteSheet(image, width, height, frames);
  }

  // draws the image line by line, shifting each line by the offsets taken backwards
  private static void drawWaveReverse(Graphics graphics, Image image, int x, int y, int[] offsets, int index) {
    // Goes from the bottom row up, using one offset per row with the index falling by one each
    // row. Rows whose index is past the end are not drawn and rows with a negative index are drawn
    // unshifted. Example: with height 12 and index 3 the bottom row uses offsets[3], rows 10 to 8
    // use offsets[2] to [0], and the rest are straight. Once index reaches the height plus the
    // offsets length, no row is drawn, which is when state 71 ends.
    int width = image.getWidth();
    int row = image.getHeight();
    while (--row >= 0) {
      int drawX = x;
      if (index < offsets.length) {
        if (index >= 0) {
          drawX += offsets[index];
        }
        // Each row is drawn by clipping to that one line and drawing the whole image shifted,
        // since the image itself cannot be cut into rows here.
        graphics.setClip(drawX, y + row, width, 1);
        graphics.drawImage(image, drawX, y, 20);
      }
      index--;
    }
  }

  // draws the image line by line, shifting each line by the repeating offsets
  private static void drawWave(Graphics graphics, Image image, int x, int y, int[] offsets, int index) {
    // Same one-line clipping, top to bottom, with the offsets repeating from the start when they
    // run out.
    int width = image.getWidth();
    int height = image.getHeight();
    int idx = index;
    for (int row = 0; row < height; row++) {
      if (idx >= offsets.length) {
        idx = 0;
      }
      int drawX = offsets[idx] + x;
      graphics.setClip(drawX, y + row, width, 1);
      graphics.drawImage(image, drawX, y, 20);
      idx++;
    }
  }

  /**
   * Paints the screen of the current state. Panels and headers are skipped while msgCounter is
   * zero, since those screens do not change by themselves. After the state's own drawing, the soft
   * key icons are painted (unless keys are blocked) and both repaint counters go down by one.
   */
  public final void draw(Graphics graphics) {
    graphics.setClip(0, 0, 128, 150);
    String text = null;
    // Menu and shop panels are repainted while either counter is running.
    boolean anyCounter = msgCounter > 0 || msgCounter2 > 0;
    switch (state) {
      case 0:
        drawHud(graphics);
        drawScene(graphics, true);
        break;
      case 10:
      case 15:
      case 20:
      case 32:
        {
          drawHud(graphics);
          // Once the panel covers the full 138 pixel height the scene behind it need not be drawn.
          if (panelW < 138) {
            drawScene(graphics, false);
          }
          // The header and panel are clipped to the opening band of panelW rows centred on y 81,
          // so the panel appears to open from the middle.
          graphics.setClip(0, 12 + ((138 - panelW) >> 1), 128, panelW);
          drawHeader(graphics, true);
          // The panel is centred on y 81: height 14 puts its top at 74.
          int panelTop = 81 - (panelH >> 1);
          drawBar(graphics, panelTop, panelH);
          if (state == 32) {
            drawText(graphics, miscStrings[44], textBounds, 64, panelTop + 4, 1);
            break;
          }
          graphics.drawImage(scrollImage, textX, panelTop + 2, 20);
          break;
        }
      case 11:
      case 12:
      case 13:
      case 14:
        {
          drawHeader(graphics, false);
          drawHud(graphics);
          drawBar(graphics, 57, 49);
          font.drawString(graphics, miscStrings[1], 64, 59, 17);
          if (state == 12 || state == 13) {
            graphics.drawImage(scrollImage, textX, 79, 20);
            if (!hurryTally) {
              graphics.setClip(0, 0, 128, 150);
              font.drawString(graphics, miscStrings[38], 64, 115, 17);
            }
          }
          // Shows money minus the bonuses not yet tallied, so the figure grows as each bonus is
          // taken off moneyDelta.
          String score = replace(miscStrings[8], "%n%", money - moneyDelta);
          font.drawString(graphics, miscStrings[7], 3, 94, 20);
          font.drawString(graphics, score, 125, 94, 24);
          break;
        }
      case 30:
        drawHeader(graphics, false);
        drawBar(graphics, 64, 34);
        font.drawString(graphics, creditStrings[creditIdx << 1], 64, 66, 17);
        graphics.drawImage(scrollImage, textX, 86, 20);
        break;
      case 31:
        drawHeader(graphics, false);
        if (msgCounter > 0) {
          drawBar(graphics, 45, 81);
        }
        if (msgCounter > 0) {
          // Clears the scroll image, then the row of the last game is drawn into it instead of
          // onto the screen, so drawWave below can paint it waving.
          renderText(null, 20);
          for (int column = 0; column < columnX.length; column++) {
            int labelId = columnLabelIds[column];
            int columnPos = columnX[column];
            String label = miscStrings[labelId];
            font.drawString(graphics, label, columnPos, 47, 17);
            int row = 0;
            int rowY = 62;
            while (row < 5) {
              String cell = "";
              switch (labelId) {
                case 39:
                  cell = Integer.toString(row + 1);
                  break;
                case 40:
                  {
                    // level and stage are stored as one number
                    int packed;
                    // Unpacks level * 4 + stage: 15 gives level 3 and stage 3, shown as level 4
                    // stage 4; level 5 means the game was finished.
                    int level = (packed = levelIds[row]) / 4;
                    int stagePart = packed - level * 4;
                    if (level == 5) {
                      cell = miscStrings[42];
                      break;
                    }
                    cell = replace(miscStrings[43], new String[] { "%level%", "%stage%" }, new int[] { level + 1, stagePart + 1 });
                    break;
                  }
                case 41:
                  cell = replace(miscStrings[8], "%n%", levelScores[row]);
                  break;
                default:
                  break;
              }
              if (row == levelRank) {
                font.drawString(textGfx, cell, columnPos, 0, 17);
              } else {
                font.drawString(graphics, cell, columnPos, rowY, 17);
              }
              row++;
              rowY += 13;
            }
          }
        }
        if (levelRank < 5) {
          drawWave(graphics, scrollImage, 0, 62 + 13 * levelRank, animSteps, scrollIdx);
        }
        break;
      case 35:
      case 36:
        drawHeader(graphics, false);
        drawHud(graphics);
        // Prices only apply to real items; items already owned or not allowed show a word instead.
        if (selIdx != 0 && selIdx != 8) {
          text = replace(miscStrings[8], "%n%", itemCosts[selIdx]);
          if (itemOwned[selIdx]) {
            text = miscStrings[10];
          } else if (!canSelect[selIdx]) {
            text = miscStrings[11];
          }
        }
        // While the counters run the panel, the title, the item name and the price are painted;
        // the info box overlays the middle for state 36.
        if (anyCounter) {
          drawBar(graphics, 33, 97);
          if (state == 35) {
            font.drawString(graphics, miscStrings[9], 64, 35, 17);
          } else {
            font.drawString(graphics, miscStrings[12], 64, 35, 17);
          }
          font.drawString(graphics, shopNames[selIdx], 64, 105, 17);
          if (selIdx != 0 && selIdx != 8) {
            font.drawString(graphics, text, 64, 118, 17);
          }
          if (state == 36) {
            // The info box is centred on y 76 and sized from the laid out text.
            int boxH = textBounds[1];
            int boxY = 76 - (boxH >> 1);
            graphics.setColor(-16777216);
            graphics.fillRect(0, boxY - 2, 128, boxH + 2);
            graphics.setColor(-6250336);
            graphics.drawRect(-1, boxY - 3, 130, boxH + 2 + 1);
            drawText(graphics, infoNames[selIdx], textBounds, 64, boxY, 1);
          }
        }
        graphics.setClip(0, 0, 128, 150);
        if (state == 35) {
          graphics.setColor(-15066598);
          graphics.fillRect(0, 70, 128, 13);
          // The item picture and side arrows are painted every frame, since the arrows move with
          // arrowAnim.
          shopSprites.draw(graphics, 48, 60, selIdx);
          iconSprites.draw(graphics, 10 - arrowAnim.value, 70, 10);
          iconSprites.draw(graphics, 105 + arrowAnim.value, 70, 11);
        }
        break;
      case 40:
        {
          drawHeader(graphics, false);
          if (msgCounter == 0) {
            break;
          }
          drawBar(graphics, 45, 81);
          int row = 0;
          int rowY = 49;
          // Rows are spaced by statRowHeights; values without their own text are shown as plain
          // numbers.
          while (row < 6) {
            int labelId = statLabelIds[row];
            int value = 0;
            String cell = null;
            switch (labelId) {
              case 20:
                cell = replace(miscStrings[8], "%n%", moneyGain);
                break;
              case 24:
                value = totalKilled;
                break;
              case 25:
                value = totalEscaped;
                break;
              case 26:
                value = totalBonus;
                break;
              case 27:
                if (attemptCount > 0) {
                  // Accuracy as a whole percentage: 30 hits in 40 attempts gives 75; with no
                  // attempts it shows 0.
                  value = hits * 100 / attemptCount;
                } else {
                  value = 0;
                }
                cell = replace(miscStrings[23], "%pc%", value);
                break;
              case 28:
                cell = replace(miscStrings[8], "%n%", money);
                break;
              default:
                break;
            }
            if (cell == null) {
              cell = Integer.toString(value);
            }
            font.drawString(graphics, miscStrings[labelId], 3, rowY, 20);
            font.drawString(graphics, cell, 125, rowY, 24);
            rowY += statRowHeights[row++];
          }
          break;
        }
      case 50:
      case 52:
        {
          if (msgCounter == 0) {
            break;
          }
          graphics.setColor(-16777216);
          graphics.fillRect(0, 0, 128, 150);
          int messageId;
          if (state == 52) {
            if (difficulty == 2) {
              messageId = 36;
            } else {
              messageId = 37;
            }
          } else {
            messageId = 34;
          }
          String message = miscStrings[messageId];
          layoutText(message, 122, textBounds);
          // The text is centred vertically on y 75.
          int messageY = 75 - (textBounds[1] >> 1);
          drawText(graphics, message, textBounds, 64, messageY, 1);
          break;
        }
      case 51:
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 128, 150);
        font.drawString(graphics, miscStrings[35], 64, 15, 17);
        graphics.drawImage(scrollImage, textX, 110, 20);
        // Once the parade monster is under way, it is clipped above the name line at y 100.
        if (paradeMonster.phase != 0) {
          graphics.setClip(0, 0, 128, 100);
        }
        paradeMonster.draw(graphics, paradeMonster.progress, false);
        break;
      case 70:
      case 71:
        {
          drawHeader(graphics, false);
          // The panel height is worked out from the menu height and any extra text every frame, so
          // the menu size can change without other bookkeeping.
          panelH = menuHeight + 6;
          if (menuId == 9) {
            extraText = replace(miscStrings[45], "%n%", STAGES_PER_DIFFICULTY[selectedIndex]);
          }
          if (extraText != null) {
            layoutText(extraText, 122, textBounds);
            int textH = textBounds[1];
            panelH += textH + 8;
          }
          int top;
          int contentY = (top = 85 - (panelH >> 1)) + 4;
          if (anyCounter) {
            drawBar(graphics, top, panelH);
            if (extraText != null) {
              drawText(graphics, extraText, textBounds, 64, contentY + menuHeight + 8, 1);
            }
            drawMenu(graphics, 64, contentY);
          }
          // Each entry is one font height plus one pixel lower than the last.
          int cursorY = contentY + selectedIndex * (1 + font.height);
          // State 70 waves the selected entry; state 71 blanks its row and plays the exit
          // animation from the bottom up.
          if (state == 70) {
            drawWave(graphics, scrollImage, 0, cursorY, animSteps, scrollIdx);
            break;
          }
          graphics.setColor(-15066598);
          graphics.fillRect(0, cursorY, 128, 12);
          drawWaveReverse(graphics, scrollImage, 0, cursorY, waveOffsets, scrollIdx);
          break;
        }
      case 72:
        {
          drawHeader(graphics, false);
          if (!anyCounter) {
            break;
          }
          panelH = infoHeight + 6;
          int top = 85 - (panelH >> 1);
          drawBar(graphics, top, panelH);
          drawInfo(graphics, 3, top + 4, 1);
          int arrowUpY = top - 16;
          int arrowDownY = top + panelH + 3;
          int flags;
          // Bit 1 means more text above and bit 2 more below; the arrows sit just outside the
          // panel.
          if (((flags = scrollFlags()) & 1) > 0) {
            iconSprites.draw(graphics, 58, arrowUpY, 8);
          }
          if ((flags & 2) > 0) {
            iconSprites.draw(graphics, 58, arrowDownY, 9);
          }
          break;
        }
      case 80:
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 128, 150);
        font.drawString(graphics, miscStrings[33], 64, 75, 3);
        break;
      case 90:
        if (logoIndex >= 0 && logoReady) {
          // During the splashes the splash is painted; splash 1 is a fixed image plus a waving
          // overlay, the others are centred.
          if (loadStep == 1) {
            graphics.setColor(splashColors[logoIndex]);
            graphics.fillRect(0, 0, 128, 150);
            int left = (128 - splashImage.getWidth()) >> 1;
            int top = (150 - splashImage.getHeight()) >> 1;
            if (logoIndex == 1) {
              graphics.drawImage(splashImage, 0, 29, 20);
              drawWave(graphics, splashOverlay, 39, 90, splashWave, scrollIdx);
              break;
            }
            graphics.drawImage(splashImage, left, top, 20);
            break;
          }
          if (loadStep >= 3) {
            // loading bar
            drawHeader(graphics, true);
            graphics.setColor(-1);
            graphics.drawRect(21, 110, 84, 11);
            int loadedCount;
            // Counts the steps done from step 3, including each sound and monster: at loadStep 5
            // with 7 sounds and 2 monsters, 5 + 7 + 0 + 2 - 3 = 11 gives a bar 11 * 81 / 24 = 37
            // pixels wide.
            int barWidth = (loadedCount = loadStep + loadIndex + loadStepB + monsterIdx - 3) * 81 / 24;
            int colorIdx;
            if ((colorIdx = 24 - loadedCount) >= barColors.length) {
              colorIdx = barColors.length - 1;
            }
            graphics.setColor(barColors[colorIdx]);
            graphics.fillRect(23, 112, barWidth, 8);
            font.drawString(graphics, miscStrings[6], 64, 130, 17);
            break;
          }
          // During the language and sound questions only the header is painted.
          if (loadStep > 1) {
            drawHeader(graphics, true);
          }
        }
        break;
      default:
        break;
    }
    graphics.setClip(0, 0, 128, 150);
    // Icons are hidden for as long as keys are blocked, so the player never sees a key that would
    // be ignored.
    if (msgTimer2 <= 0) {
      int leftIcon = softKeyIcon(0);
      int rightIcon = softKeyIcon(1);
      if (leftIcon >= 0) {
        iconSprites.draw(graphics, 1, 136, hudIconIndex[leftIcon], false);
      }
      if (rightIcon >= 0) {
        iconSprites.draw(graphics, 114, 136, hudIconIndex[rightIcon], false);
      }
    }
    if (msgCounter > 0) {
      msgCounter--;
    }
    if (msgCounter2 > 0) {
      msgCounter2--;
    }
  }

  /**
   * With always false the header is drawn only while panels are being repainted.
   */
  private void drawHeader(Graphics graphics, boolean always) {
    if (!always && msgCounter == 0) {
      return;
    }
    graphics.drawImage(topImage, 0, 0, 20);
    if (headerIndex >= 0) {
      drawBar(graphics, 6, 14);
      font.drawString(graphics, menuStrings[headerIndex], 64, 8, 17);
    }
  }

  /**
   * Paints the five colour bands, background strips and monster lanes in depth order, then
   * projectiles around the hunters. Strips are drawn from the top down and each lane's monsters
   * right after their strip, so a monster of row r is covered by strip r+1 and by the overlay of
   * its own row, which comes after that strip.
   */
  private void drawScene(Graphics graphics, boolean withHunters) {
    int[] colors = LevelData.layerColors[mapIdx];
    int[] tops = LevelData.layerTops[mapIdx];
    for (int layer = 0; layer <= 4; layer++) {
      graphics.setClip(0, 12, 128, 138);
      int color;
      if ((color = colors[layer]) != 0) {
        graphics.setColor(color);
        graphics.fillRect(0, bandTop[layer] + 12, 128, bandHeight[layer]);
      }
      if (layer != 0) {
        int strip = layer - 1;
        int top = tops[strip];
        bgSprite1.draw(graphics, 0, top + 12, strip);
        if (strip < 3) {
          Monster.drawLane(graphics, strip, rowBaseY[strip]);
        }
        if (strip - 1 >= 0) {
          Monster.drawLaneOverlay(graphics, strip - 1);
        }
      }
    }
    // Projectiles are drawn in two passes, one under the hunters' sights and weapons and one over
    // them.
    Projectile.drawAll(graphics, false);
    if (withHunters) {
      drawHunter(graphics, monsterA);
      drawHunter(graphics, monsterB);
    }
    Projectile.drawAll(graphics, true);
    graphics.setClip(0, 0, 128, 150);
    // Boss health and the combo only show during play, not behind the panels.
    if (state != 0) {
      return;
    }
    if (subStage == 3) {
      // boss health bar
      iconSprites.draw(graphics, 61, 136, 4);
      iconSprites.draw(graphics, 114, 136, 4);
      graphics.setClip(0, 0, 128, 150);
      graphics.setColor(-7368817);
      graphics.fillRect(62, 136, 63, 1);
      graphics.setColor(-10395295);
      graphics.fillRect(62, 147, 63, 1);
      graphics.setColor(-16777216);
      graphics.fillRect(62, 148, 63, 1);
      graphics.setColor(-16777216);
      graphics.fillRect(62, 137, 63, 10);
      // One two-pixel pip per hit point from x 63: 30 points end at 121, inside the 63 pixel box.
      int pips = Monster.bossHealth;
      int pipX = 63;
      while (--pips >= 0) {
        graphics.drawImage(bossPipImage, pipX, 138, 20);
        pipX += 2;
      }
    } else if (bonusTimer > 0 && comboCount >= 2) {
      // combo counter
      int comboY = 140 + shakeAnim.value;
      graphics.setClip(85, comboY, 41, 7);
      // The clip keeps only image columns 50 to 90 on screen, the part of the combo image right of
      // the ten digits, which serves as the label.
      graphics.drawImage(comboImage, 35, comboY - 0, 20);
      int remaining = comboCount;
      int digitX = 85;
      int rest;
      // Digits are peeled off from the lowest and drawn leftwards from x 85: a combo of 12 puts
      // the 2 at 80 and the 1 at 76.
      for (; remaining > 0; remaining = rest) {
        rest = remaining / 10;
        int digit = remaining - rest * 10;
        digitX -= comboDigitWidths[digit];
        comboDigits.draw(graphics, digitX, comboY, digit);
      }
    }
  }

  /**
   * Paints the target marker, then the weapon and its muzzle flash. The marker frame adds 8 while
   * the hunter flashes and 4 while it is busy.
   */
  private void drawHunter(Graphics graphics, Hunter hunter) {
    if (hunter.mode == -1) {
      return;
    }
    int targetX = hunter.screenX();
    int targetY = 12 + hunter.screenY();
    if (hunter.mode == 0 || hunter.mode == 1) {
      int frame = cursorAnim.value;
      if (hunter.flash > 0) {
        frame += 8;
      } else if (hunter.isBusy()) {
        frame += 4;
      }
      targetSprites.draw(graphics, targetX, targetY, frame);
    }
    graphics.setClip(0, 12, 128, 138);
    Image image;
    int width = (image = wepImages[hunter.weapon]).getWidth();
    int height = image.getHeight();
    // The weapon hangs from the bottom edge, centred on the hunter's x and moved by its recoil.
    int drawX = hunter.x + hunter.recoilX - (width >> 1);
    int drawY = 150 + hunter.recoilY - image.getHeight();
    int screenY;
    // Below screen y 69 the weapon is lowered in proportion, until at the y of position 1050 it
    // has sunk by its height minus 20.
    if ((screenY = hunter.screenY()) > 69) {
      drawY += (height - 20) * (screenY - 69) / (positionToY(1050) - 69);
    }
    if (hunter.muzzle > 0) {
      graphics.drawImage(wepIcons[hunter.muzzleType], drawX + wepOffsetX[hunter.muzzleType], drawY + wepOffsetY[hunter.muzzleType], 20);
    }
    graphics.drawImage(image, drawX, drawY, 20);
  }

  private void drawHud(Graphics graphics) {
    graphics.drawImage(barImage, 0, 0, 20);
    // Unlimited ammo (-1) is not shown.
    if (ammo[activeSlot] >= 0) {
      graphics.setColor(-14738149);
      graphics.fillRect(103, 2, 20, 8);
      font.drawNumber(graphics, ammo[activeSlot], 122, 1, 24);
    }
    graphics.setClip(0, 0, 128, 12);
    // On boss stages the hud shows the timer in place of the money counter.
    if (bossSeconds > 0) {
      graphics.drawImage(clockImage, 55, 1, 20);
      font.setCharset(digitChars);
      font.spacing = 2;
      int remaining = bossTimeMs;
      int digitX = 65;
      // Shows bossTimeMs / 1000 as three digits with leading zeros: 45300 gives 0, 4, 5. This
      // holds while bossTimeMs stays under 1000000.
      for (int divisor = 100000; divisor >= 1000; divisor /= 10) {
        int digit = remaining / divisor;
        remaining -= digit * divisor;
        graphics.setClip(0, 0, 128, 12);
        font.drawChar(graphics, digitChars[digit], digitX, 1);
        digitX += font.charWidth + 1;
      }
      font.spacing = 0;
    } else {
      graphics.drawImage(coinImage, 49, 1, 20);
      hud.draw(graphics, 55, 1);
    }
    int life = 0;
    int lifeX = 16;
    while (life < maxLives) {
      if (life < lives) {
        lifeSprites.draw(graphics, lifeX, 3, 0);
      } else if (shakeFlip) {
        lifeSprites.draw(graphics, lifeX, 3, 2);
      } else {
        lifeSprites.draw(graphics, lifeX, 3, 1);
      }
      life++;
      lifeX += 3;
    }
  }

  /**
   * Draws a numbered badge; number must be 1 to 9 since it picks digit frame number - 1.
   */
  public final void drawBadge(Graphics graphics, int number, int x, int y, boolean alternate, boolean withGold) {
    int frame = pulseAnim.value;
    if (alternate) {
      frame += KEY_FRAME_COUNT;
    }
    badgeSprites.draw(graphics, x, y, frame);
    badgeDigits.draw(graphics, x, y, number - 1);
    if (withGold) {
      // Clipped to 17 columns, the image is moved 45 pixels left so only its columns from 45 on
      // show, the part after the nine digits.
      graphics.setClip(x - 8, y + 16, 17, 7);
      graphics.drawImage(badgeImage, x - 8 - 45, y + 16 - 0, 20);
    }
  }

  /**
   * Lays out the page text into textBounds first, then switches to the info state.
   */
  private void showInfo(int page) {
    setInfo(page, miscStrings[infoIds[page]], textBounds, 122, 7);
    setState(72);
  }

  private void renderText(String text, int align) {
    renderText(text, align, -15066598);
  }

  // renders a line of text into the scroll image
  private void renderText(String text, int align, int color) {
    // The scroll image is cleared with the background colour each time, so null text just blanks
    // it.
    textGfx.setClip(0, 0, 128, 12);
    textGfx.setColor(color);
    textGfx.fillRect(0, 0, 128, 12);
    int x = 64;
    int anchor = 17;
    // Align 4 draws from the left edge; anything else centres on x 64.
    if (align == 4) {
      anchor = 20;
      x = 0;
    }
    if (text != null) {
      font.drawString(textGfx, text, x, 0, anchor);
    }
  }

  /**
   * Builds the visible entries of a menu, skipping hidden ones. Entries without placeholders are
   * the same String objects as in menuStrings, which onMenuEvent relies on to find the id of a
   * chosen entry by reference. Entries built with replace therefore match no id, which is why
   * menus 7 and 8 act on the selection index instead.
   */
  private void showMenu(int menu) {
    canGoBack = false;
    extraText = null;
    int count = 0;
    String[] strings;
    if (menu == 11) {
      count = this.langs.length;
      strings = this.langs;
    } else {
      int[] ids;
      strings = new String[(ids = menuGroups[menu]).length];
      for (int n = 0; n < ids.length; n++) {
        if (menu == 7) {
          strings[count++] = replace(menuStrings[21], "%n%", n);
        } else {
          int id = ids[n];
          String label = null;
          switch (id) {
            // Hidden rules: resume (0) only while a game or a saved stage exists, 15 and 20 never,
            // 22 only after unlocking, 41 only with several languages.
            case 0:
              if (!gameRunning && stage <= 0 && subStage <= 0) {
                continue;
              }
              break;
            case 15:
            case 20:
              continue;
            case 22:
              if (!debugUnlocked) {
                continue;
              }
              break;
            // Entries 24 and 25 are the two labels of the test-mode toggle.
            case 24:
              if (!invincible) {
                id = 25;
              }
              break;
            case 31:
              label = replace(menuStrings[31], "%n%", debugSound);
              break;
            case 32:
              label = replace(menuStrings[32], new String[] { "%level%", "%stage%" }, new int[] { debugStage + 1, debugSubStage + 1 });
              break;
            case 41:
              if (this.langs != null && this.langs.length > 1) {
                break;
              }
              continue;
            default:
              break;
          }
          if (label == null) {
            label = menuStrings[id];
          }
          strings[count++] = label;
        }
      }
    }
    // Trims the array to the entries kept.
    String[] shown = new String[count];
    System.arraycopy(strings, 0, shown, 0, count);
    // Menus 1, 2 and 8 allow going back; the language menu only after loading, since before it
    // there is nowhere to go back to.
    switch (menu) {
      case 1:
      case 2:
      case 8:
        canGoBack = true;
        break;
      case 3:
        if (stage <= 0 && subStage <= 0) {
          break;
        }
        extraText = replace(miscStrings[5], new String[] { "%level%", "%stage%" }, new int[] { stage + 1, subStage + 1 });
        break;
      case 4:
        extraText = miscStrings[4];
        break;
      case 11:
        canGoBack = ready;
        break;
      default:
        break;
    }
    setMenu(menu, shown);
    // The current setting is preselected in the sound and vibration menus, and the middle
    // difficulty in menu 9.
    if (menu == 5 && soundVolume == 0) {
      selectMenu(6);
    } else if (menu == 10 && !vibrationEnabled) {
      selectMenu(40);
    } else if (menu == 9) {
      selectMenu(35);
    }
    setState(70);
    renderText(menuItems[selectedIndex], 1);
    // A fresh menu always starts with no confirm pending.
    pendingSel = -1;
  }

  private void startParade() {
    paradeIndex = 0;
    msgTimer2 = 800;
    setState(50);
  }

  /**
   * Handles the base menu's events: 0 and 1 the cursor moved, 2 an entry confirmed, 3 back, 4 and
   * 5 a repaint, 6 an info page closed, 7 an unlock.
   */
  public final void onMenuEvent(int event, int selection) {
    done: switch (event) {
      case 0:
      case 1:
        renderText(menuItems[selectedIndex], 1);
        msgCounter2 = 2;
        return;
      case 2:
        {
          // The sound test entry plays the chosen sound and stays in the menu.
          if (menuId == 8 && selectedIndex == 1) {
            playSound(debugSound, 1);
            return;
          }
          closeMenu();
          // Before loading ends, and for the first entry of menu 3, the confirm acts at once
          // without the exit animation.
          if (!ready || menuId == 3 && selectedIndex == 0) {
            pendingSel = selection;
          }
          if (pendingSel < 0) {
            pendingSel = selection;
            scrollIdx = 0;
            setState(71);
            return;
          }
          if (menuId == 11) {
            localeName = locales[selection];
            if (ready) {
              loadTexts();
              showMenu(2);
              return;
            }
            setState(90);
            return;
          }
          // Finds the menuStrings id by reference, not by content; entries built by replace give
          // -1.
          String item = menuItems[selection];
          int itemId = menuStrings.length;
          // menu entries are the very strings of the menu table
          while (--itemId >= 0 && item != menuStrings[itemId]) {}
          action: switch (menuId) {
            case 0:
              switch (itemId) {
                // Resume: returns to play, or to the shop, or shows the shop opening screen after
                // a cleared stage.
                case 0:
                  forcedMap = -1;
                  stopSound();
                  if (gameRunning) {
                    introDelay = 800;
                    setState(0);
                    break;
                  }
                  if (shopOpened) {
                    openShop(0);
                    break;
                  }
                  setScreenState(7);
                  break;
                case 1:
                  forcedMap = -1;
                  // With no game and no saved progress the difficulty menu comes straight away;
                  // otherwise menu 4 asks first, since a new game overwrites progress.
                  if (!gameRunning && stage <= 0 && subStage <= 0) {
                    showMenu(9);
                    break;
                  }
                  showMenu(4);
                  break;
                case 2:
                  showMenu(1);
                  break;
                case 3:
                  showMenu(2);
                  break;
                case 4:
                  showMenu(3);
                  selectMenu(9);
                  break done;
                case 7:
                  showInfo(4);
                  break;
                case 20:
                  showMenu(7);
                  break;
                case 22:
                  showMenu(8);
                  break;
                default:
                  break done;
              }
              break;
            case 1:
              showInfo(selection);
              break done;
            case 2:
              switch (itemId) {
                case 15:
                  creditIdx = 0;
                  setScreenState(10);
                  break done;
                case 16:
                  setState(31);
                  break;
                case 17:
                  showMenu(6);
                  selectMenu(9);
                  break;
                case 19:
                  showMenu(5);
                  break;
                case 38:
                  showMenu(10);
                  break;
                case 41:
                  showMenu(11);
                  break;
                default:
                  break done;
              }
              break;
            // In menu 3 id 8 stops the loop, which then saves and exits.
            case 3:
              switch (itemId) {
                case 8:
                  stop();
                  break action;
                case 9:
                  showMenu(0);
                  selectMenu(4);
                  break;
                default:
                  break;
              }
              break done;
            case 4:
              switch (itemId) {
                case 8:
                  forcedMap = -1;
                  showMenu(9);
                  break action;
                case 9:
                  showMenu(0);
                  selectMenu(1);
                  break;
                default:
                  break;
              }
              break done;
            // Before loading is done the sound choice returns to loading instead of the options
            // menu.
            case 5:
              switch (itemId) {
                case 5:
                  soundVolume = 100;
                  break;
                case 6:
                  soundVolume = 0;
                  stopSound();
                  break;
                default:
                  break;
              }
              if (ready) {
                showMenu(2);
                selectMenu(19);
                break done;
              }
              setState(90);
              break done;
            // Id 8 resets the high-score table to its defaults; id 9 keeps it.
            case 6:
              switch (itemId) {
                case 8:
                  System.arraycopy(defaultScores, 0, levelScores, 0, 5);
                  System.arraycopy(zeroFive, 0, levelIds, 0, 5);
                  break;
                case 9:
                  break;
                default:
                  break done;
              }
              showMenu(2);
              selectMenu(17);
              break done;
            case 7:
              forcedMap = selection;
              newGame(true, 1);
              break done;
            // Menu 8 acts on the selection index: 0 starts at the picked stage with 10000 money in
            // the shop, 2 toggles test mode, 3 starts the parade.
            case 8:
              switch (selection) {
                case 0:
                  forcedMap = -1;
                  newGame(false, 1);
                  stage = debugStage;
                  subStage = debugSubStage;
                  money = 10000;
                  shopOpened = false;
                  updateShop();
                  openShop(0);
                  return;
                // Toggles, then rebuilds menu 8 so the entry shows the other label.
                case 2:
                  invincible = !invincible;
                  break;
                case 3:
                  startParade();
                  return;
                default:
                  break;
              }
              showMenu(8);
              break;
            case 9:
              newGame(true, selection);
              break done;
            case 10:
              switch (itemId) {
                case 39:
                  vibrationEnabled = true;
                  vibrate(300);
                  break;
                case 40:
                  vibrationEnabled = false;
                  break;
                default:
                  break;
              }
              showMenu(2);
              selectMenu(38);
              break done;
            default:
              break;
          }
          return;
        }
      case 3:
        {
          // Back is ignored where canGoBack is not set; where allowed it returns to the parent menu
          // with the entry that led here selected.
          if (!canGoBack) {
            return;
          }
          int target = -1;
          int parent = 0;
          switch (menuId) {
            case 1:
              target = 2;
              break;
            case 2:
              target = 3;
              break;
            case 8:
              target = 22;
              break;
            case 11:
              target = 41;
              parent = 2;
              break;
            default:
              break;
          }
          showMenu(parent);
          if (target >= 0) {
            selectMenu(target);
            return;
          }
          break;
        }
      case 4:
      case 5:
        msgCounter = 2;
        return;
      case 6:
        closeMenu();
        // Closing info page 4 returns to the main menu; other pages return to the help menu on
        // their own entry.
        if (infoPage == 4) {
          showMenu(0);
          selectMenu(7);
          return;
        }
        showMenu(1);
        selectMenu(menuAfterIds[infoPage]);
        break;
      case 7:
        if (state == 70 && menuId == 0) {
          debugUnlocked = true;
          showMenu(0);
          return;
        }
        break;
      default:
        break;
    }
  }

  private void selectMenu(int id) {
    super.selectMenuItem(menuStrings[id]);
    renderText(menuItems[selectedIndex], 1);
  }

  private void setSelection(int index) {
    this.selectedIndex = index;
    renderText(menuItems[this.selectedIndex], 1);
  }

  /**
   * Drains all queued keys each frame and acts on them by state.
   */
  private void handleKeys() {
    int key;
    while ((key = nextKey()) != 0) {
      switch (state) {
        case 0:
          {
            int slot;
            // A key bit matching an item key aims at the monster carrying that id, else at the
            // projectile carrying it, else fires a blank; item keys do nothing while the bomb is
            // active.
            if ((slot = indexOf(itemMasks, key)) >= 0 && activeSlot != 3) {
              Monster monster;
              if ((monster = Monster.findByItem(itemIds[slot])) != null) {
                targetMonster(monster);
                continue;
              }
              Projectile projectile;
              if ((projectile = Projectile.findByItem(itemIds[slot])) != null) {
                targetProjectile(projectile);
                continue;
              }
              fireBlank();
              continue;
            }
            if (key == 32) {
              placeHunter(monsterA);
              placeHunter(monsterB);
              continue;
            }
            // Key 1 switches to the bomb slot and throws it when any bombs are left.
            if (key == 1 && activeSlot != 3 && ammo[3] > 0) {
              setActiveSlot(3);
              pickHunter(null, null).throwBomb();
            }
            continue;
          }
        case 12:
        case 13:
          if (key == 1 && !hurryTally) {
            hurryTally = true;
          }
          continue;
        case 35:
          if (key == 4096) {
            openShop(--selIdx);
            continue;
          }
          if (key == 8192) {
            openShop(++selIdx);
            continue;
          }
          if (key == 16384 && itemCosts[selIdx] <= money && canSelect[selIdx]) {
            buySelected();
          }
          continue;
        case 70:
          // In menu 8 the first entry steps through stages as sub-stage then stage, stopping at
          // both ends: going down from stage 0 sub-stage 0 stays there, and going up from stage 4
          // sub-stage 3 stays there. The second entry cycles the sound index from 0 to 6.
          if (menuId == 8) {
            if (selectedIndex == 0) {
              if (key == 4096) {
                if (--debugSubStage < 0) {
                  debugSubStage = 3;
                  if (--debugStage < 0) {
                    debugSubStage = 0;
                    debugStage = 0;
                  }
                }
                showMenu(8);
                continue;
              }
              if (key == 8192) {
                if (++debugSubStage > 3) {
                  debugSubStage = 0;
                  if (++debugStage >= 5) {
                    debugSubStage = 3;
                    debugStage = 4;
                  }
                }
                showMenu(8);
              }
              continue;
            }
            if (selectedIndex == 1) {
              if (key == 4096) {
                if (--debugSound < 0) {
                  debugSound = 6;
                }
                showMenu(8);
                setSelection(1);
                continue;
              }
              if (key == 8192) {
                if (++debugSound >= 7) {
                  debugSound = 0;
                }
                showMenu(8);
                setSelection(1);
              }
            }
          }
          continue;
        case 80:
          if (key == 1) {
            resumeRequested = true;
          }
          continue;
        // Any key on the loading screens stops the sound.
        case 90:
          stopSound();
          continue;
        default:
          continue;
      }
    }
  }

  /**
   * Continue and exit wait until the hud stops counting. Buying takes the price, counts the hud
   * down, adds ammo or lives, caps ammo at slotLimit and marks one-time items as owned. Example:
   * item 6 adds 50 to slot 1, capped at 200.
   */
  private void buySelected() {
    if (selIdx == 0 || selIdx == 8) {
      if (hud.counting) {
        return;
      }
      stopSound();
    }
    if (selIdx == 0) {
      setScreenState(9);
      return;
    }
    if (selIdx == 8) {
      showMenu(0);
      return;
    }
    // The shop only calls this when canSelect allows it and the price fits, so money does not go
    // below zero here.
    money -= itemCosts[selIdx];
    hud.countTo(money);
    int slot;
    if ((slot = slotAmmoWeapon[selIdx]) >= 0) {
      ammo[slot] += slotStep[slot];
    }
    switch (selIdx) {
      case 1:
        lives++;
        break;
      case 2:
        maxLives++;
        lives = maxLives;
        break;
      case 3:
        shopBought[1] = true;
        ammo[1] = slotStepB[1];
        break;
      case 4:
        shopBought[2] = true;
        ammo[2] = slotStepB[2];
        break;
      default:
        break;
    }
    if (slot >= 0 && ammo[slot] > slotLimit[slot]) {
      ammo[slot] = slotLimit[slot];
    }
    // Rebuilds the permissions and reopens on the same item so the price line and soft keys
    // update.
    itemOwned[selIdx] = itemFlags[selIdx];
    updateShop();
    openShop(selIdx);
  }

  /**
   * Wraps the cursor at both ends (-1 becomes 8, 9 becomes 0) and shows the weapon linked to the
   * item.
   */
  private void openShop(int index) {
    bossSeconds = 0;
    this.selIdx = index;
    if (this.selIdx < 0) {
      this.selIdx = 8;
    }
    if (this.selIdx >= 9) {
      this.selIdx = 0;
    }
    int slot;
    if ((slot = slotShownWeapon[this.selIdx]) >= 0) {
      setActiveSlot(slot);
    } else {
      selectBestSlot();
    }
    // The hud is set to money only on the first opening, so a purchase count still running is not
    // cut short while browsing.
    if (!shopOpened) {
      hud.setValue(money);
    }
    shopOpened = true;
    setState(35);
  }

  /**
   * Refills need an owned weapon with room for more ammo, a life needs a lost life, and extra
   * lives stop at 9. Owned one-time items are not buyable; weapon items count as owned when
   * shopBought says so.
   */
  private void updateShop() {
    for (int n = 0; n < 9; n++) {
      canSelect[n] = true;
    }
    canSelect[1] = lives < maxLives;
    canSelect[2] = maxLives < 9;
    canSelect[6] = itemOwned[3] = shopBought[1];
    canSelect[7] = itemOwned[4] = shopBought[2];
    for (int n = 0; n < 9; n++) {
      int slot;
      if ((slot = slotAmmoWeapon[n]) >= 0 && ammo[slot] >= slotLimit[slot]) {
        canSelect[n] = false;
      }
      canSelect[n] = canSelect[n] && !itemOwned[n];
    }
  }

  // picks the loaded weapon with the highest priority
  private void selectBestSlot() {
    // Slots with ammo or unlimited ammo (-1) qualify; the highest slotPriority wins. Example: with
    // ammo -1, 30, 0, 2 the choice is slot 1. With none left, best stays -1.
    int best = -1;
    for (int slot = 0; slot < 4; slot++) {
      if (ammo[slot] != 0 && (best < 0 || slotPriority[slot] > slotPriority[best])) {
        best = slot;
      }
    }
    if (activeSlot != best) {
      setActiveSlot(best);
    }
  }

  /**
   * Arms the weapon. A shared weapon arms both hunters, bringing the inactive one to the other's
   * side first. Leaving a shared weapon deactivates one hunter, keeping the busy one or, if both
   * are busy, the one with less time left, and monsterB on a tie.
   */
  private void setActiveSlot(int slot) {
    boolean wasShared = this.activeSlot < 0 ? false : twoHanded[this.activeSlot];
    boolean shared = twoHanded[slot];
    this.activeSlot = slot;
    if (shared) {
      if (!monsterA.isActive() && monsterB.position < 600) {
        monsterA.follow(monsterB);
      } else if (!monsterB.isActive() && monsterA.position > 600) {
        monsterB.follow(monsterA);
      }
      monsterA.setWeapon(slot);
      monsterB.setWeapon(slot);
      placeHunter(monsterA);
      placeHunter(monsterB);
      return;
    }
    Hunter hunter;
    // wasShared is computed before activeSlot changes, since the choice depends on the weapon
    // being left.
    if (wasShared) {
      if (monsterA.isBusy() || monsterB.isBusy()) {
        if (monsterA.isBusy() && !monsterB.isBusy()) {
          hunter = monsterA;
        } else if (!monsterA.isBusy() && monsterB.isBusy()) {
          hunter = monsterB;
        } else {
          int timeA = monsterA.remainingTime();
          int timeB = monsterB.remainingTime();
          if (timeA < timeB) {
            hunter = monsterA;
          } else if (timeB < timeA) {
            hunter = monsterB;
          } else {
            hunter = monsterC;
          }
        }
      } else {
        hunter = monsterC;
      }
      if (hunter != monsterA) {
        monsterA.deactivate(slot == 3);
      } else {
        monsterB.deactivate(slot == 3);
      }
    } else if (monsterA.isActive()) {
      hunter = monsterA;
    } else {
      hunter = monsterB;
    }
    // The bomb is thrown without aiming.
    if (slot == 3) {
      hunter.aiming = false;
    }
    hunter.setWeapon(slot);
    placeHunter(hunter);
  }

  /**
   * A lone hunter stands at 600; a pair stands at 375 and 825.
   */
  private void placeHunter(Hunter hunter) {
    if (hunter == monsterA) {
      if (!monsterB.isActive()) {
        hunter.moveTo(600, 500);
        return;
      }
      hunter.moveTo(375, 500);
      return;
    }
    if (!monsterA.isActive()) {
      hunter.moveTo(600, 500);
      return;
    }
    hunter.moveTo(825, 500);
  }

  // returns -1 if nothing found
  private static int indexOf(int[] values, int value) {
    // Searches from the end, so a duplicate value returns its last index.
    int index = values.length;
    while (--index >= 0 && value != values[index]) {}
    return index;
  }

  /**
   * Picks the hunter to act. With one active, that one. With both idle, the lower score or
   * distance wins, and a tie gives monsterC, which is monsterB. If A is busy and B idle, B; if
   * both are busy, B when A's remaining time is shorter; otherwise A.
   */
  private Hunter pickHunter(Monster monster, Projectile projectile) {
    Hunter hunter;
    if (!monsterA.isActive()) {
      hunter = this.monsterB;
    } else {
      if (this.monsterB.isActive()) {
        if (!monsterA.isBusy() && !this.monsterB.isBusy()) {
          int scoreA = 0;
          int scoreB = 0;
          if (monster != null) {
            scoreA = monster.aimScore(this, monsterA);
            scoreB = monster.aimScore(this, this.monsterB);
          } else if (projectile != null) {
            scoreA = projectile.distanceTo(monsterA);
            scoreB = projectile.distanceTo(this.monsterB);
          }
          if (scoreA >= scoreB) {
            if (scoreB < scoreA) {
              return this.monsterB;
            }
            return monsterC;
          }
        } else if (monsterA.isBusy()) {
          if (!this.monsterB.isBusy()) {
            return this.monsterB;
          }
          if (monsterA.remainingTime() < this.monsterB.remainingTime()) {
            return this.monsterB;
          }
        }
      }
      hunter = monsterA;
    }
    return hunter;
  }

  /**
   * A monster already targeted is ignored, so two keys cannot send both hunters at it.
   */
  private void targetMonster(Monster monster) {
    if (monster.hunter != null) {
      return;
    }
    Hunter hunter;
    if ((hunter = pickHunter(monster, null)) != null) {
      // The aim score is computed again for the chosen hunter and used both for the aim point and
      // the attack.
      int score = monster.aimScore(this, hunter);
      hunter.attack(monster, monster.aimPoint(score), monster.damage, score);
    }
  }

  private void targetProjectile(Projectile projectile) {
    if (projectile.hunter != null) {
      return;
    }
    Hunter hunter;
    if ((hunter = pickHunter(null, projectile)) != null) {
      hunter.shoot(projectile);
    }
  }

  /**
   * A key with no matching target fires a wasted shot: it costs the no-blank-shot bonus and counts
   * as a missed attempt.
   */
  private void fireBlank() {
    Hunter hunter;
    if ((hunter = pickHunter(null, null)) != null) {
      noMiss = false;
      hunter.fire(true);
      attemptCount++;
    }
  }

  /**
   * Event 1 covers bosses leaving the screen (they respawn), escapes and attacks; 2 is a hit on
   * the player; 3 is a monster throwing a projectile; 4 is a kill.
   */
  public final void onMonsterEvent(int event, Monster monster) {
    switch (event) {
      case 1:
        if (monster.isBoss) {
          int row;
          // Bosses of types 2 and 6 re-enter in a lane found by findLane; type 3 gets a lane
          // chosen in spawnMonster; the others move to the next row, wrapping after row 2.
          if (monster.type != 2 && monster.type != 6) {
            if (monster.type == 3) {
              row = -1;
            } else {
              int next = monster.row + 1;
              monster.row = next;
              row = next;
              if (next >= 3) {
                row = 0;
              }
            }
          } else {
            row = Monster.findLane(2, 0, monster.row, true);
          }
          spawnMonster(monster, monster.type, row, 0, true);
          return;
        }
        if (monster.escaped) {
          girlRescued = true;
          return;
        }
        if (monster.attacking) {
          loseLife();
          return;
        }
        break;
      case 2:
        noGirlCaught = false;
        loseLife();
        return;
      case 3:
        {
          Projectile projectile = Projectile.create(monster.row, 3);
          projectile.itemId = monster.itemId;
          if (monster.hunter != null) {
            monster.hunter.shoot(projectile);
          }
          int startX = monster.getX();
          int startY = monster.getY();
          int targetX;
          // Throws 225 units toward the centre, kept between 250 and 950: from 800 it aims at 575,
          // from 100 at 325, and from 0 the 225 is raised to 250.
          if (startX < 600) {
            targetX = startX + 225;
          } else {
            targetX = startX - 225;
          }
          if (targetX > 950) {
            targetX = 950;
          } else if (targetX < 250) {
            targetX = 250;
          }
          projectile.launch(startX, startY, targetX, 1050);
          projectile.setBounce(0, projectileOffsets[monster.row]);
          return;
        }
      case 4:
        // Killing the boss ends spawning at once by moving queuePos to the end.
        if (monster.isBoss) {
          spawnsDone = true;
          queuePos = stageCount;
          return;
        }
        // Normal attemptCount pay their reward straight into money; boss stages pay nothing per kill.
        if (subStage != 3 && monster.reward > 0) {
          hud.countTo(money += monster.reward);
        }
        break;
      default:
        break;
    }
  }

  public final void onProjectileHit(Projectile projectile) {
    // Type 3 projectiles come from monsters and hurt the player when they land.
    if (projectile.type == 3) {
      loseLife();
      return;
    }
    // Any other projectile here is a bomb: its blast is scored through Monster.collectScore, and
    // the longest chain is kept for bonus 5.
    Monster.projectilesInFlight--;
    int score = Monster.collectScore(-1);
    money += score;
    if (Monster.lastChain > bestMultiKill) {
      bestMultiKill = Monster.lastChain;
    }
    attemptCount++;
    if (score > 0) {
      hits++;
    }
    hud.countTo(money);
    // Reselects in case the bomb slot just ran dry.
    selectBestSlot();
  }

  private void loseLife() {
    // Ignored with no lives left, during the invulnerable cooldown, and in test mode. The shake
    // lasts 20 frames and the cooldown 10; practice mode shakes but takes no life.
    if (lives > 0 && cooldown <= 0 && !invincible) {
      shakeTimer = 20;
      shakeFlip = true;
      cooldown = 10;
      if (forcedMap < 0) {
        lives--;
      }
      comboTimer = 0;
      comboCount = 0;
      unhurt = false;
      vibrate(800);
    }
  }

  public final void launchBomb(Hunter hunter) {
    Projectile projectile = Projectile.create(3, 1);
    // Bombs always start at position 800, 1199 and head for 600 at the start of lane 2.
    projectile.launch(800, 1199, 600, LANE_DISTANCES[1]);
    projectile.setBounce(0, -70);
    useAmmo(hunter);
    Monster.projectilesInFlight++;
  }

  public final void useAmmo(Hunter hunter) {
    // Unlimited ammo (-1) is never decremented; when the count reaches 0 the best remaining weapon
    // is armed.
    if (ammo[activeSlot] > 0) {
      ammo[activeSlot]--;
    }
    if (ammo[activeSlot] == 0 && hunter.isActive()) {
      selectBestSlot();
    }
  }

  /**
   * Keys are dropped entirely while msgTimer2 runs.
   */
  public final void keyPressed(int keyCode) {
    if (msgTimer2 <= 0) {
      super.keyPressed(keyCode);
    }
  }

  // handles the soft key actions
  public final void onSoftKey(int action) {
    // Actions: 0 buy, 1 continue, 2 back, 3 to the main menu, 4 item info.
    switch (action) {
      case 0:
        if (state == 35) {
          buySelected();
          return;
        }
        break;
      case 1:
        // Continuing the tally goes to the results when the game is won, or on to the shop
        // otherwise.
        if (state == 14) {
          if (levelCleared) {
            setState(40);
            return;
          }
          setScreenState(8);
          return;
        }
        if (state == 15) {
          setState(40);
          return;
        }
        if (state == 31) {
          levelRank = 5;
          showMenu(0);
          return;
        }
        // After a won game the parade comes first; levelCleared is cleared so the next continue
        // goes on.
        if (state == 40 && levelCleared) {
          startParade();
          levelCleared = false;
          return;
        }
        // From the results and the end screen the high-score table comes first when the game
        // placed.
        if (state != 40 && state != 52) {
          if (state == 50) {
            setScreenState(11);
            return;
          }
          if (state == 32) {
            setScreenState(1);
            return;
          }
          break;
        }
        if (levelRank < 5) {
          setState(31);
          return;
        }
        showMenu(0);
        return;
      case 2:
        if (state == 30) {
          showMenu(2);
          selectMenu(15);
          return;
        }
        if (state == 31) {
          showMenu(2);
          selectMenu(16);
          return;
        }
        if (state == 36) {
          setState(35);
          return;
        }
        break;
      case 3:
        showMenu(0);
        return;
      case 4:
        setState(36);
        break;
      default:
        break;
    }
  }

  // approximate distance between two points
  public static int distance(int x1, int y1, int x2, int y2) {
    // Approximates the length as the longer side plus 5/16 of the shorter, within about 10
    // percent: (0,0) to (30,40) gives 40 + 150 / 16 = 49 against a true 50.
    int dx = x2 - x1;
    int dy = y2 - y1;
    if (dx < 0) {
      dx = -dx;
    }
    if (dy < 0) {
      dy = -dy;
    }
    if (dy < dx) {
      int swap = dx;
      dx = dy;
      dy = swap;
    }
    return dy + (5 * dx >> 4);
  }

  // integer square root from the lookup table
  public final int sqrt(int value) {
    // Reduces the value into the 256-entry table by shifting in steps of two bits, then shifts the
    // result back by half as many. This only gives a root if entry i holds about 256 times the
    // root of i. Example: 10000 uses entry 10000 >> 6 = 156, and 256 times the root of 156 is
    // about 3197, shifted right by 5 gives 99 against a true 100. Negative input returns -1.
    if (value >= 65536) {
      if (value >= 16777216) {
        if (value >= 268435456) {
          if (value >= 1073741824) {
            return ceilTable[value >> 24] << 4;
          }
          return ceilTable[value >> 22] << 3;
        }
        if (value >= 67108864) {
          return ceilTable[value >> 20] << 2;
        }
        return ceilTable[value >> 18] << 1;
      }
      if (value >= 1048576) {
        if (value >= 4194304) {
          return ceilTable[value >> 16];
        }
        return ceilTable[value >> 14] >> 1;
      }
      if (value >= 262144) {
        return ceilTable[value >> 12] >> 2;
      }
      return ceilTable[value >> 10] >> 3;
    }
    if (value >= 256) {
      if (value >= 4096) {
        if (value >= 16384) {
          return ceilTable[value >> 8] >> 4;
        }
        return ceilTable[value >> 6] >> 5;
      }
      if (value >= 1024) {
        return ceilTable[value >> 4] >> 6;
      }
      return ceilTable[value >> 2] >> 7;
    }
    if (value >= 0) {
      return ceilTable[value] >> 8;
    }
    return -1;
  }

  /**
   * Reads the fields in exactly the order writeSave writes them; an empty locale string means none
   * chosen. A read error partway leaves the fields read so far changed and returns false.
   */
  private boolean loadSave() {
    boolean loaded = false;
    byte[] data;
    if ((data = loadRecord(0)) != null) {
      ByteArrayInputStream saveStream = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(saveStream);
      try {
        localeName = in.readUTF();
        if (localeName.equals("")) {
          localeName = null;
        }
        this.soundVolume = in.readInt();
        vibrationEnabled = in.readBoolean();
        stage = in.readInt();
        subStage = in.readInt();
        difficulty = in.readInt();
        money = in.readInt();
        lives = in.readInt();
        maxLives = in.readInt();
        // Ammo and owned flags go from slot 3 down to 0, and the table from row 4 down to 0,
        // matching writeSave.
        int slot = 4;
        while (--slot >= 0) {
          ammo[slot] = in.readInt();
          shopBought[slot] = in.readBoolean();
        }
        totalKilled = in.readInt();
        totalEscaped = in.readInt();
        totalBonus = in.readInt();
        int rank = 5;
        while (--rank >= 0) {
          levelScores[rank] = in.readInt();
          levelIds[rank] = in.readInt();
        }
        loaded = true;
      } catch (Exception e) {}
    }
    return loaded;
  }

  /**
   * Writes the settings, the game in progress and the table into record 0, in the order loadSave
   * reads them.
   */
  private boolean writeSave() {
    if (skipSave) {
      return false;
    }
    byte[] saveData = null;
    ByteArrayOutputStream saveStream = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(saveStream);
    try {
      if (localeName == null) {
        out.writeUTF("");
      } else {
        out.writeUTF(localeName);
      }
      out.writeInt(soundVolume);
      out.writeBoolean(vibrationEnabled);
      out.writeInt(stage);
      out.writeInt(subStage);
      out.writeInt(difficulty);
      out.writeInt(money);
      out.writeInt(lives);
      out.writeInt(maxLives);
      int slot = 4;
      while (--slot >= 0) {
        out.writeInt(ammo[slot]);
        out.writeBoolean(shopBought[slot]);
      }
      out.writeInt(totalKilled);
      out.writeInt(totalEscaped);
      out.writeInt(totalBonus);
      int rank = 5;
      while (--rank >= 0) {
        out.writeInt(levelScores[rank]);
        out.writeInt(levelIds[rank]);
      }
      saveData = saveStream.toByteArray();
      out.close();
    } catch (Exception e) {}
    return saveRecord(0, saveData);
  }

  /**
   * Places a monster in a row at that row's entry position and speed. A negative row lets findLane
   * choose. Bosses of type 3 bring one twin the first time, and type 6 brings one or two delayed
   * companions of type 6 and one type 5 in every row.
   */
  private Monster spawnMonster(Monster monster, int type, int row, int variant, boolean boss) {
    if (row < 0) {
      row = Monster.findLane(type, variant, -1, true);
    }
    if (monster == null) {
      monster = Monster.create(type);
    }
    if (boss) {
      monster.isBoss = true;
    }
    monster.place(row, LANE_DISTANCES[row], rowBaseY[row], LevelData.laneSpeeds[mapIdx][row], variant);
    if (boss) {
      // bossSpawned stops the twin from spawning another twin, since the recursive call is itself a boss
      // spawn.
      if (type == 3 && !bossSpawned) {
        bossSpawned = true;
        spawnMonster(null, type, -1, variant, true);
      }
      if (type == 6) {
        // the last boss brings company
        monster.delay = 30;
        spawnMonster(null, 6, (row + 1) % 3, 0, false).delay = 30;
        if (random(3) != 0) {
          spawnMonster(null, 6, (row + 2) % 3, 0, false).delay = 30;
        }
        int lane = 3;
        while (--lane >= 0) {
          spawnMonster(null, 5, lane, 1, false).delay = 0;
        }
      }
      // Marks the boss as spawned so updateSpawns does not spawn it again.
      bossSpawned = true;
    }
    return monster;
  }

  /**
   * Takes one queue slot every queueDelta frames. The boss of a boss stage is spawned on the first
   * slot. Empty slots and monsters findLane cannot place still use up their slot.
   */
  private void updateSpawns() {
    queueCountdown--;
    if (queueCountdown <= 0 && queuePos < stageCount) {
      if (subStage == 3 && !bossSpawned) {
        int boss;
        int row = (boss = bossOrder[stage]) == 3 ? -1 : 0;
        spawnMonster(null, boss, row, 0, true);
      }
      int type;
      if ((type = queueTypes[queuePos]) >= 0) {
        int direction = -1;
        // Type 7 uses the map's direction; every other type passes -1.
        if (type == 7) {
          direction = slotDirs[mapIdx];
        }
        int variant = queueVariants[queuePos];
        int row;
        if ((row = Monster.findLane(type, variant, direction, false)) >= 0) {
          spawnMonster(null, type, row, variant, false);
        }
      }
      queuePos++;
      queueCountdown += queueDelta;
      if (queuePos >= stageCount) {
        // Practice mode and boss stages repeat the queue until the boss dies or the player leaves;
        // a normal stage marks spawning as done.
        if (forcedMap >= 0 || subStage == 3) {
          queuePos = 0;
          return;
        }
        spawnsDone = true;
      }
    }
  }

  // builds the list of monsters to spawn in this stage
  private void buildSpawnQueue() {
    // Spreads monsters over stageCount slots. Empty slots are spread evenly by an accumulator,
    // rows are picked by a weighted round robin over stageMix, and each row spawns a group of
    // itemWeights[row] monsters in consecutive slots. Types use the same round robin over
    // stageWeights. Example: mix 16, 0, 0 in 100 slots gives 16 monsters and 84 gaps.
    queueCountdown = 15;
    queueDelta = spawnIntervals[difficulty];
    queuePos = 0;
    int[] mix = null;
    int[] weights = null;
    int weightedTotal = 0;
    int total = 0;
    int[] rowCredit = new int[3];
    int[] typeCredit = new int[9];
    int weightSum = 0;
    // A boss stage has 100 slots and minionCounts[stage] single monsters, all in row 0.
    if (subStage == 3) {
      stageCount = 100;
      weightedTotal = total = minionCounts[stage];
    } else {
      stageCount = stageCounts[stage];
      if (forcedMap >= 0) {
        mix = trainingMix;
        weights = fallbackWeights;
      } else {
        mix = stageMix[stage * 3 + subStage];
        weights = stageWeights[stage * 3 + subStage];
      }
      // total counts groups and weightedTotal counts monsters, since a group in row r holds r + 1
      // monsters.
      int n = 3;
      while (--n >= 0) {
        total += mix[n];
        weightedTotal += mix[n] * itemWeights[n];
      }
      // Random starting credits vary which row comes first each time.
      int r = 3;
      while (--r >= 0) {
        rowCredit[r] = BaseCanvas.random(mix[r]);
      }
      int t = 9;
      while (--t >= 0) {
        weightSum += weights[t];
      }
    }
    int remaining = weightedTotal;
    int gaps;
    // Each group start adds gaps to the accumulator, and reaching period gives an empty slot
    // instead. With 84 gaps and period 100, about 84 of every 100 group starts become empty.
    int period = (gaps = stageCount - weightedTotal) + total;
    int gapAccum = 0;
    int bestTypeCredit = 0;
    int bestRowCredit = 0;
    int row = 0;
    int groupLeft = 0;
    for (int n = 0; n < stageCount; n++) {
      if (groupLeft == 0) {
        if ((gapAccum += gaps) >= period) {
          queueTypes[n] = -1;
          gapAccum -= period;
          continue;
        }
        row = -1;
        if (subStage == 3) {
          row = 0;
        } else {
          int r = 3;
          while (--r >= 0) {
            // Every row earns its mix value per group and the richest is chosen, paying the total
            // back; over one round each row wins exactly its share. With mix 12, 4, 0 row 0 wins
            // 12 times and row 1 four times in 16 groups. On ties the lower row wins.
            int credit = rowCredit[r] += mix[r];
            if (row >= 0 && credit < bestRowCredit) {
              continue;
            }
            row = r;
            bestRowCredit = credit;
          }
          rowCredit[row] -= total;
        }
        groupLeft = itemWeights[row];
      }
      int type = -1;
      if (subStage == 3) {
        type = minionTypes[stage];
      } else {
        int t = 9;
        while (--t >= 0) {
          if (weights[t] == 0) {
            continue;
          }
          // Types follow the same credit scheme, but flying types are only allowed in row 0 and
          // strong types not for the last monster. Credits still grow for skipped types, so they
          // catch up later.
          int credit = typeCredit[t] += weights[t];
          if (Monster.flyingTypes[t] && row != 0 || remaining <= 1 && Monster.strongTypes[t] || type >= 0 && credit < bestTypeCredit) {
            continue;
          }
          type = t;
          bestTypeCredit = credit;
        }
        typeCredit[type] -= weightSum;
      }
      queueTypes[n] = type;
      // Every monster in a group shares the group's row as its variant.
      queueVariants[n] = itemIndexes[row];
      remaining--;
      groupLeft--;
    }
  }

  // loads a string table, preferring the file of the chosen locale
  public final String[] loadStrings(String path) throws IOException {
    // Prefixes the file name with the locale: with locale L, "/menu.bin" becomes "/L_menu.bin".
    if (localeName != null) {
      path = new StringBuffer().append("/").append(localeName).append("_").append(path.substring(1)).toString();
    }
    return super.loadStrings(path);
  }
}
