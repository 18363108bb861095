/*
 * Runs the whole game on one canvas. A background thread ticks about ten times a second: it first
 * steps the resource loader and the splash logos, then drives the menus, the stage intro, the
 * round itself, the bonus tally, the shop, the results, the high scores and the closing monster
 * parade. The int field screen decides what run updates and what paintScreen draws, and
 * setSubState moves between the animated banner states that choose the next screen. During a
 * round, a number key finds a monster or projectile carrying that key, pickHunter chooses one of
 * the two Hunter objects to act on it, and callbacks from Monster and Projectile feed score, lives
 * and combo back in. Options, progress and the high score table go to record 0 through save and
 * come back through loadSave, both using the same field order.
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
 * Keeps all game state in instance fields that run, paintScreen and the Monster, Projectile and
 * Hunter callbacks share. Monster.game and Projectile.game are pointed at the instance in the
 * constructor.
 */
public final class Game extends BaseCanvas implements MapData, Runnable {
    /**
     * Read once from the MIDlet-Version application property and kept across text reloads, so a
     * language change does not read it again.
     */
    private static String appVersion = null;
    /**
     * Shown one after another by loader step 1, index-aligned with LOGO_DURATIONS (milliseconds on
     * screen) and LOGO_COLORS (the fill behind the centred image).
     */
    private static final String[] LOGO_IMAGES = {"/logo_pub.png", "/rsg_120.png", "/title_240x299.png"};
    /**
     * One file per monster type 0..8. Loader step 5 reads three frame images from each, in the
     * order the types are numbered.
     */
    private static final String[] MONSTER_FILES = {"/frank.bin", "/bones.bin", "/fang.bin", "/lycan.bin", "/mummy.bin",
            "/devil.bin", "/ghost.bin", "/zombie.bin", "/girl.bin"};
    /**
     * Indexed by mapIdx and paired entry for entry with BACKGROUND_ANIM_IMAGES. setupStage decodes
     * one pair per stage.
     */
    private static final String[] BACKGROUND_IMAGES = {"/cave-240.png", "/aztec-240.png", "/grave-240.png", "/lab-240.png",
            "/town-240.png"};
    private static final String[] BACKGROUND_ANIM_IMAGES = {"/cave_anim-240.png", "/aztec-240-anim.png", "/grave-240-anim.png",
            "/lab_anim-240.png", "/town_anim-240.png"};
    private static final int[] LOGO_DURATIONS = {2000, 3000, 4000};
    private static final int[] LOGO_COLORS = {-16777216, -16777216, -15460826};
    /**
     * Horizontal advance in pixels of each digit 0..9 of the combo counter, used to step leftwards
     * as drawField emits digits.
     */
    private static final int[] DIGIT_WIDTHS = {8, 4, 8, 8, 8, 8, 8, 7, 8, 8};

    // projectile bounce height per lane
    private static final int[] projectileOffsets = {-80, -90, -100};

    // effect image offsets per effect
    private static final int[] wepOffsetX = {8, 14, 11};
    private static final int[] wepOffsetY = {-11, -11, -11};

    /**
     * Vertical step after each row of the results screen, parallel to resultLabels. The last row
     * is the final score, so its step of 0 is not used.
     */
    private static final int[] statSpacing = {16, 16, 16, 24, 16, 0};
    /**
     * Centre x of the rank, progress and score columns of the high score table, parallel to the
     * miscStrings labels in scoreColumnLabels.
     */
    private static final int[] scoreColumnX = {30, 115, 200};
    /**
     * Maps a softkey id set in setScreen (0..4) to a frame of iconSprites for the corner icon.
     */
    private static final int[] SOFTKEY_ICONS = {0, 0, 2, 1, 3};
    /**
     * miscStrings index of the text for each of the seven round bonuses, in the same order as
     * bonusAmounts and roundBonuses.
     */
    private static final int[] bonusTextIndices = {13, 14, 15, 16, 17, 18, 19};
    private static final int[] scoreColumnLabels = {39, 40, 41};
    /**
     * miscStrings labels of the results rows. The same values choose which statistic paintScreen
     * prints beside each label.
     */
    private static final int[] resultLabels = {24, 25, 26, 27, 20, 28};
    /**
     * Shared yes/no row, used by menus 3, 4 and 6. onMenuEvent tells the answers apart by
     * menuStrings index 8 or 9.
     */
    private static final int[] YES_NO = {8, 9};
    /**
     * One row of menuStrings indices per menu id. onMenuEvent recovers an index by comparing the
     * chosen String reference against menuStrings, so items must be the very objects from
     * menuStrings. Row 7 only supplies its length: five numbered map entries.
     */
    private static final int[][] menus = {{0, 1, 2, 7, 3, 22, 20, 4}, {27, 28, 29, 30}, {19, 38, 41, 16, 17, 15},
            YES_NO, YES_NO, {5, 6}, YES_NO, {0, 0, 0, 0, 0}, {32, 31, 24, 33}, {34, 35, 36},
            {39, 40}};
    /**
     * Title band text per menu id, read by setScreen. Menu 11 has -1, so the language list shows
     * no title.
     */
    private static final int[] menuTitles = {12, 2, 3, 11, 10, 13, 18, 20, 22, 37, 38, -1};
    /**
     * Page text in miscStrings per page id. pageTitles holds both the page's title and the
     * menuStrings entry that opened it, so closing a page can reselect that entry.
     */
    private static final int[] pageTexts = {29, 30, 31, 32, 3};
    private static final int[] pageTitles = {27, 28, 29, 30, 7};
    /**
     * Fill colours of the loading bar, chosen by 25 minus progress and clamped to the last entry
     * while little has loaded.
     */
    private static final int[] loadingColors = {-12607218, -6435062, -11264, -38400, -65536};
    /**
     * Type passed to initSounds for each of the eight sounds read from /s.bin.
     */
    private static final int[] SOUND_TYPES = {0, 0, 0, 0, 0, 1, 1, 1};
    /**
     * Sound id pools handed to playRandomEffect. Each holds a single id, so the pick is fixed.
     */
    public static final int[] IMPACT_SOUNDS = {4};
    public static final int[] KILL_SOUNDS = {4};
    private static final int[] START_SOUNDS = {5};
    private static final int[] CLEAR_SOUNDS = {6};
    private static final int[] FAIL_SOUNDS = {7};

    // spawn timing per difficulty
    private static final int[] spawnIntervals = {6, 5, 4};

    // monster sizes and their spawn slot indices
    private static final int[] itemWeights = {1, 2, 3};
    /**
     * Slot value stored in spawnSlots for each size. It is the identity here, so size and slot are
     * the same number.
     */
    private static final int[] itemIndexes = {0, 1, 2};

    // levels per difficulty
    public static final int[] LEVELS_PER_DIFFICULTY = {3, 4, 5};

    // number of spawn ticks per level
    private static final int[] stageCounts = {100, 150, 200, 220, 240};
    /**
     * Row level*3+stage: how many size 0, 1 and 2 monsters a normal stage places. The 15 rows
     * cover five levels of three normal stages each.
     */
    private static final int[][] stageItemCounts = {{16, 0, 0}, {12, 4, 0}, {10, 3, 2}, {14, 6, 4}, {14, 7, 5}, {14, 8, 6},
            {24, 9, 8}, {24, 10, 8}, {28, 10, 8}, {30, 10, 10}, {45, 20, 0}, {32, 14, 10}, {40, 10, 8}, {44, 12, 8},
            {48, 14, 8}};
    /**
     * Same row index as stageItemCounts: relative frequency of monster types 0..8. A zero keeps
     * that type out of the stage.
     */
    private static final int[][] stageItemWeights = {{0, 0, 1, 0, 0, 0, 0, 0, 0}, {0, 0, 3, 0, 1, 0, 0, 0, 0},
            {0, 0, 1, 0, 1, 0, 0, 0, 0}, {1, 0, 2, 0, 2, 0, 0, 0, 0}, {4, 0, 2, 0, 2, 0, 0, 0, 1},
            {4, 0, 1, 2, 1, 0, 0, 0, 1}, {1, 4, 0, 2, 1, 0, 0, 0, 1}, {1, 3, 0, 3, 1, 0, 0, 2, 0},
            {1, 2, 0, 2, 1, 0, 0, 3, 1}, {2, 1, 0, 0, 0, 0, 1, 1, 0}, {0, 0, 0, 0, 0, 0, 1, 1, 0},
            {2, 2, 1, 0, 1, 0, 3, 2, 0}, {0, 0, 2, 0, 2, 3, 0, 0, 0}, {0, 1, 2, 0, 2, 4, 0, 1, 0},
            {1, 1, 1, 1, 1, 3, 0, 1, 0}};

    // boss type per level
    private static final int[] bossTypes = {0, 1, 2, 3, 6};

    // minion type spawned in boss stages per level
    private static final int[] minionTypes = {2, 0, 7, 8, 6};

    /**
     * Minions per boss stage by level, spread over a 100-entry spawn list. Level 4 has none, so
     * its list is all gaps.
     */
    private static final int[] minionCounts = {12, 16, 24, 10, 0};

    // boss health per difficulty and level
    private static final int[][] bossHealthTable = {{8, 10, 15, 26, 30}, {9, 14, 18, 26, 30}, {10, 15, 20, 30, 30}};

    // boss time limit per level (seconds)
    private static final int[] bossDurations = {50, 70, 80, 90, 175};

    /**
     * Used instead of the stage tables when a map is forced: 45 small monsters, all of type 0.
     */
    private static final int[] fallbackItems = {45, 0, 0};
    private static final int[] fallbackWeights = {1, 0, 0, 0, 0, 0, 0, 0, 0};

    // background per level
    public static final int[] MAP_ORDER = {0, 3, 2, 4, 1};

    // lane kept free of monster type 7 per map (-1 = none)
    private static final int[] zombieBlockedLanes = {-1, -1, -1, 1, -1};

    /**
     * Depth span of each of the four segments between lane lines. Together they make the 1200
     * units of field depth.
     */
    private static final int[] LANE_DEPTHS = {250, 250, 250, 450};
    /**
     * Start depth of lanes 1, 2 and 3, which is the running sum of LANE_DEPTHS; spawnItem places
     * lane l at LANE_DISTANCES[l].
     */
    private static final int[] LANE_DISTANCES = {250, 500, 750};
    /**
     * Weapon 2 is the only one that both hunters carry together; see setWeapon.
     */
    private static final boolean[] twoHanded = {false, false, true, false};
    /**
     * Weapons 0 and 3 are owned from the start and weapons 1 and 2 must be bought. Whether a
     * weapon is bought also picks the icon variant in drawHud.
     */
    private static final boolean[] startOwned = {true, false, false, true};
    /**
     * Preference used by selectBestWeapon, higher first: weapon 2, then 1, then 0, then 3.
     */
    private static final int[] rankOrder = {1, 2, 3, 0};
    /**
     * Starting ammo. The -1 of weapon 0 means unlimited: useAmmo never lowers it, selectBestWeapon
     * counts it as available, and drawHud hides the counter.
     */
    private static final int[] startAmmo = {-1, 0, 0, 0};

    // ammo limits per weapon
    private static final int[] caps = {0, 200, 200, 10};
    /**
     * Ammo added by an ammo purchase, clamped to caps afterwards.
     */
    private static final int[] ammoPerPurchase = {0, 50, 50, 1};
    /**
     * Ammo a weapon comes with when it is first bought from slot 3 or 4.
     */
    private static final int[] firstAmmo = {0, 50, 50, 0};

    /**
     * Action bits for the eight number keys, parallel to itemIds. The key numbers skip 5.
     */
    private static final int[] keyBits = {2, 4, 8, 16, 64, 128, 256, 512};
    /**
     * Key number shown on a monster, equal to the slot plus one with 5 skipped. drawKey draws
     * label frame key - 1.
     */
    private static final int[] itemIds = {1, 2, 3, 4, 6, 7, 8, 9};

    // shop prices per slot
    private static final int[] prices = {0, 50, 500, 1500, 3000, 400, 150, 200, 0};
    /**
     * Shop slots that lock after one purchase, through itemBlocked; only the two weapon purchases.
     */
    private static final boolean[] itemFlags = {false, false, false, true, true, false, false, false, false};

    // shop slot -> weapon whose ammo it refills (-1 if none)
    private static final int[] slotAmmoWeapon = {-1, -1, -1, -1, -1, 3, 1, 2, -1};

    // shop slot -> weapon shown while browsing (-1 if none)
    private static final int[] slotShownWeapon = {-1, -1, -1, 1, 2, 3, 1, 2, -1};

    // end of round bonuses
    private static final int[] bonusAmounts = {100, 250, 50, 100, 50, 50, 25};
    /**
     * Bounce played as a banner settles. It adds up to zero, so textX ends where it started; it is
     * played again with the sign flipped before the banner leaves.
     */
    private static final int[] tickDeltas = {4, 2, -2, -4};

    /**
     * Per-frame pixel offsets of the shop arrows; arrowAnim plays it.
     */
    private static final byte[] ARROW_BOUNCE = {0, 0, 1, 2, 2, 1};
    /**
     * Vertical shake of the combo counter, played once per hit through shakeAnim.
     */
    private static final byte[] COMBO_SHAKE = {8, 4, 2, 1, 0};
    /**
     * Frame cycle of the target reticle under a hunter.
     */
    private static final byte[] CURSOR_FRAMES = {0, 1, 2, 3};
    /**
     * Pulse frames of the key badges. KEY_FRAME_COUNT is added to reach the highlighted frame set.
     */
    private static final byte[] KEY_FRAMES = {0, 1, 2, 3, 4};
    private static final int KEY_FRAME_COUNT = KEY_FRAMES.length;

    // horizontal wobble of the highlighted text bar
    private static final int[] animSteps = {0, 0, 1, 1, 1, 1, 1, 0, 0, -1, -1, -1, -1, -1};

    /**
     * Row offsets for the ripple that wipes the chosen menu bar away on screen 71.
     */
    private static final int[] waveOffsets;

    // score per cleared stage and completion bonus, per difficulty
    public static final int[] STAGE_SCORE_FACTOR;
    public static final int[] STAGE_BONUS_FACTOR;

    // default high score table
    private static final int[] defaultScores;
    /**
     * Blank progress values for resetting highStages together with defaultScores.
     */
    private static final int[] zeros;
    /**
     * Character set given to the bitmap font for the HUD counter and the boss clock digits.
     */
    private static final char[] DIGITS;
    /**
     * Monster types in the order the closing parade shows them; paradeIndex walks it from 0 to 8.
     */
    private static final int[] PARADE_ORDER;

    private Main mainApp;
    /**
     * Current screen id. run's first switch updates it, paintScreen draws it, and handleInput and
     * onSoftkey read keys for it. Only setScreen writes it.
     */
    private int screen;
    /**
     * Next loader step for loadNext. A step that throws is not counted, so it runs again on the
     * next tick.
     */
    private int loadStep;
    /**
     * Screen to return to after the pause screen (80). It is taken only from screens below 80.
     */
    private int savedScreen;
    /**
     * Milliseconds since the last setScreen, summed by tickTimer.
     */
    private int elapsed;
    /**
     * Length of the last loop pass in milliseconds, as measured by tickTimer.
     */
    private int frameMs;
    /**
     * While positive, each pass of the loop only counts it down; see run.
     */
    public int pauseTimer;
    /**
     * After a screen change, keyPressed ignores keys and paintScreen hides the softkey icons until
     * this runs out.
     */
    public int graceTimer;
    /**
     * Time left for the current splash logo on screen 90.
     */
    public int logoTimer;
    private Thread thread;
    private boolean running;
    /**
     * Count of pending paints that must redraw static parts. setScreen adds 2 and paintScreen
     * lowers it by one per paint.
     */
    private int fullRedraw;
    /**
     * Same as fullRedraw, but only for the menu panel after a selection change.
     */
    private int menuRedraw;
    /**
     * Set when the record can be neither read nor written at start-up. save then returns at once.
     */
    private boolean noSave = false;
    /**
     * Written by onHide and read and cleared by the loop thread.
     */
    private boolean hideRequested;
    /**
     * Set by a key press on the pause screen and acted on in the next loop pass.
     */
    private boolean resumeRequested;
    /**
     * Counted down per round tick. When it expires the next map is forced and a new game starts at
     * difficulty 1.
     */
    private int rotateTimer = 0;
    private boolean titleMusicPlayed = true;
    /**
     * Milliseconds until the title music is started on the main menu.
     */
    private int titleMusicDelay;
    /**
     * Which splash image is up, from -1 before the first logo to 3 when all three are done.
     */
    private int logoIndex = -1;
    /**
     * False while loader step 1 swaps the splash image, so paintScreen does not draw a half-set
     * logo.
     */
    private boolean logoReady;
    /**
     * Set by the last loader step. Until then hiding does not pause, and menu choices skip the
     * wipe animation.
     */
    private boolean loaded = false;
    private int soundsLoaded;
    private int resourceProgress;
    private int monstersLoaded;
    /**
     * Prefix of localized resource names; null loads the unprefixed files.
     */
    private String localeCode;
    /**
     * Parallel lists: locale codes and the language names shown in menu 11.
     */
    private String[] locales;
    private String[] languages;
    private String[] menuStrings;
    private String[] miscStrings;
    private String[] creditsStrings;
    private String[] stageNames;
    private String[] bossNames;
    private String[] monsterNames;
    private String[] shopStrings;
    private String[] infoStrings;
    /**
     * Scratch buffer filled by wrapText. Index 1 is read as the wrapped text height for panel and
     * band sizes.
     */
    private int[] textSize = new int[512];
    /**
     * menuStrings index of the title band, or -1 for none. setScreen sets it.
     */
    private int titleIndex;
    private boolean canGoBack;
    private String subtitle;
    /**
     * -1 until the first confirmation of a menu item. It then holds the item while the wipe plays,
     * and the second call acts on it.
     */
    private int selectedIndex;
    /**
     * Animated band height and curtain height, each moving toward its target every tick in run.
     */
    private int panelHeightCur;
    private int panelHeightTarget;
    private int panelYCur;
    private int panelYTarget;
    /**
     * Banner text position. textStart centres it, and textEnd is where the outgoing text starts
     * closing the band.
     */
    private int textX;
    private int textStart;
    private int textEnd;
    /**
     * Position in tickDeltas during a bounce.
     */
    private int tickIdx;
    /**
     * Milliseconds a settled banner waits before it leaves.
     */
    private int scrollTimer;
    /**
     * scrollDone: the current slide phase is over. scrollRev: the banner is leaving.
     */
    private boolean scrollDone;
    private boolean scrollRev;
    /**
     * Set when the banner has left the screen, or at once for states with no moving text.
     */
    private boolean textFinished;
    /**
     * Banner state set by setSubState; run's second switch reads it to choose what follows.
     */
    private int subState;
    /**
     * Credits page 0..3. creditsStrings holds a heading at even index 2*creditIdx and the text at
     * odd index 2*creditIdx + 1.
     */
    private int creditIdx;
    /**
     * Set by a key press during the bonus tally to skip the counter roll.
     */
    private boolean skipPressed;
    private int lives;
    private int maxLives;
    /**
     * score already includes every bonus of the last round. bonusTotal is the part the tally has
     * not shown yet, so the screen shows score - bonusTotal.
     */
    private int score;
    private int bonusTotal;
    /**
     * Progress score added by the last closeRound that ended a game, shown on the results screen.
     */
    private int stageGain;
    /**
     * Ammo per weapon (-1 unlimited) and whether it is owned, both indexed by weapon 0..3.
     */
    private int[] ammo = new int[4];
    private boolean[] shopBought = new boolean[4];
    /**
     * Set when the last level of the difficulty is cleared. It sends the tally and results to the
     * winning path.
     */
    private boolean gameWon;
    /**
     * Attempts and successful hits for the accuracy shown on the results screen. Empty swings
     * count as attempts.
     */
    private int attemptCount;
    private int hitCount;
    /**
     * Game-long totals that closeRound builds from Monster's hitCount, escapedCount and friendlyEscapedCount.
     */
    private int totalHunted;
    private int totalEscaped;
    private int totalRescued;
    /**
     * Milliseconds runRound waits before play moves again, for example after resuming a round.
     */
    public int resumeDelay;
    /**
     * Stops runRound at its start while set.
     */
    public boolean frozen;
    /**
     * Set when the spawn list is finished or a boss falls. The end-of-stage clock timeLeft runs
     * only while it is set.
     */
    private boolean timeStopped;
    /**
     * True from startStage until the round is lost or its clock expires. The main menu uses it to
     * offer Continue.
     */
    private boolean roundActive;
    /**
     * Marks a loss caused by the boss clock, which shows a different fail banner.
     */
    private boolean lastRoundFail;
    private boolean shopOpen;
    /**
     * Milliseconds of the end-of-stage clock, started at 1000 and counted only while the field is
     * empty.
     */
    private int timeLeft;
    /**
     * Round bonus conditions, set true at stage start and cleared by the events that break them;
     * see the bonus switch in runRound.
     */
    private boolean unhurt;
    private boolean noMiss;
    private boolean noGirlCaught;
    /**
     * Longest chain of hits this round, paid by bonus 4.
     */
    private int maxCombo;
    /**
     * Best multi-kill from one thrown shot, paid by bonus 5.
     */
    private int bestMultiKill;
    /**
     * Set by an event 1 from a harmless monster; bonus 3 needs it.
     */
    private boolean girlRescued;
    /**
     * Set once the boss of the stage is placed, so updateSpawns and the type 3 twin spawn happen
     * once per stage.
     */
    private boolean bossSpawned;
    /**
     * Ticks during which a further hit costs no life.
     */
    private int hurtCooldown;
    /**
     * Remaining ticks of the hurt flash. flashToggle flips every tick and makes lost life icons
     * blink.
     */
    private int flashFrames;
    private boolean flashToggle;
    /**
     * Boss clock in seconds, taken from bossDurations in boss stages and 0 otherwise. bossTimeMs
     * is the same clock in milliseconds.
     */
    private int bossSeconds;
    private int bossTimeMs;
    /**
     * Weapon index 0..3 in use, or -1 before the first setWeapon of a stage.
     */
    private int curWeapon;
    /**
     * Current chain of hits, kept alive by comboDecay ticks. comboFlash is how many ticks the
     * counter stays on screen.
     */
    private int comboHits;
    private int comboDecay;
    private int comboFlash;
    /**
     * Bonus amount per bonus type for the last round; the tally shows the non-zero entries in
     * order.
     */
    private int[] roundBonuses = new int[7];
    /**
     * Bonus line shown by the tally. bonusDone marks that its amount has already been counted into
     * the HUD.
     */
    private int bonusIdx;
    private boolean bonusDone;
    /**
     * Which of the eight key slots a monster holds, how many are held, a shuffled slot order and
     * the last position used in it.
     */
    private boolean[] slotUsed = new boolean[8];
    private int slotCount;
    private int[] slotOrder = new int[8];
    private int slotPos;
    /**
     * The two hunters. spareLane is only ever given the current rightLane, so it always names the
     * right-hand hunter.
     */
    private Hunter leftLane;
    private Hunter rightLane;
    private Hunter spareLane;
    /**
     * Five best scores in descending order, with progress stored as level*4+stage.
     */
    private int[] highScores = new int[5];
    private int[] highStages = new int[5];
    /**
     * Row of the newest high score entry, or 5 when the last game made no entry.
     */
    private int highRank = 5;
    /**
     * Shop slot 0..8 on screen, kept in range by openShop.
     */
    private int shopSlot;
    /**
     * Per shop slot: whether it can be bought now, and whether it is locked for the rest of the
     * round.
     */
    private boolean[] itemAvail = new boolean[9];
    private boolean[] itemBlocked = new boolean[9];
    /**
     * False until the first pass of screen 10 has run setupStage for the stage.
     */
    private boolean introDone;
    /**
     * Background layout used for the stage, an index into MapData's tables.
     */
    private int mapIdx;

    // band geometry from current map layer offsets
    private int[] rowY = new int[5];
    /**
     * Height of each background fill row, parallel to rowY. rowOffsets is the depth line each of
     * the three lanes stands on.
     */
    private int[] rowH = new int[5];
    private int[] rowOffsets = new int[3];

    /**
     * Tile strip and animated strip of the current map, refilled by setupStage.
     */
    private SpriteSheet bgTiles = new SpriteSheet();
    private SpriteSheet bgAnimTiles = new SpriteSheet();
    /**
     * Frame animation for each of the four background layers, stopped where the map has none.
     */
    private Animation[] layerAnims = new Animation[4];
    /**
     * level 0..4 and stage 0..3, where stage 3 is the boss. difficulty 0..2 picks rows of the
     * tables.
     */
    public int level;
    public int stage;
    public int difficulty;
    /**
     * Entries in spawnKinds and spawnSlots for this stage. A kind of -1 is an empty tick.
     */
    public int spawnCount;
    private int[] spawnKinds = new int[300];
    private int[] spawnSlots = new int[300];
    /**
     * Ticks between spawn list entries, a countdown to the next entry, and the entry to play next.
     */
    private int spawnGap;
    private int spawnTimer;
    private int spawnPos;
    /**
     * Map forced by the map select menu or the rotation, or -1 for the level's own map.
     */
    private int forcedMap = -1;
    private boolean debugUnlocked = false;
    private boolean invincible = false;
    private int debugSound;
    private int debugStage;
    private int debugLevel;
    private int paradeIndex;
    /**
     * Monster object reused for each type shown in the closing parade.
     */
    private Monster paradeMonster = new Monster();
    /**
     * Row phase of the menu bar wobble or wipe.
     */
    private int waveFrame;
    /**
     * Score counter in the HUD. Its counting flag says a roll toward a new value is still running.
     */
    private Counter hud;
    private Animation cursorAnim;
    private Animation shakeAnim;
    private Animation pulseAnim;
    private Animation arrowAnim;
    /**
     * Square root lookup read from /preload.bin and used by sqrt.
     */
    private int[] sqrtTable;
    private Image menuBg;
    private Image splashImage;
    /**
     * Offscreen 240x15 image holding one line of text, drawn moving, wobbling or rippling.
     * textBarGraphics draws into it.
     */
    private Image textBar;
    private Graphics textBarGraphics;
    private Image edgeImage;
    private Image hudBg;
    private Image scoreIcon;
    private Image timerIcon;
    private Image bossHealthIcon;
    private Image comboFrame;
    private Image keyImage;
    private Image[] weaponImages = new Image[4];
    private Image[] effectImages = new Image[3];
    private SpriteSheet iconSprites;
    private SpriteSheet targetSprites;
    private SpriteSheet keySprites;
    private SpriteSheet keyLabels;
    private SpriteSheet lifeSprites;
    private SpriteSheet weaponIcons;
    private SpriteSheet shopItemSprites;
    private SpriteSheet comboDigitSprites;

    static {
        // Shared constant tables filled before any instance exists.
        waveOffsets = new int[]{5, 8, 9, 7, 3, -2, -10};
        STAGE_SCORE_FACTOR = new int[]{0, 250, 500};
        STAGE_BONUS_FACTOR = new int[]{0, 1000, 5000};
        defaultScores = new int[]{500, 250, 100, 50, 10};
        zeros = new int[]{0, 0, 0, 0, 0};
        DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        PARADE_ORDER = new int[]{2, 4, 0, 3, 1, 7, 6, 5, 8};
    }

    /**
     * Draws a horizontal panel of the given height at y, with the edge image just above and below
     * it and a one-pixel line under the lower edge. It leaves the clip set to the band's inside so
     * the caller's next drawing stays in the panel; paintScreen resets the clip afterwards.
     */
    private void drawBand(Graphics g, int y, int height) {
        g.setClip(0, 0, 240, 299);
        g.setColor(-15066598);
        g.fillRect(0, y - 2, 240, height + 4);
        g.drawImage(edgeImage, 0, y - 1, Graphics.LEFT | Graphics.TOP);   // top edge (drawn inside band)
        g.drawImage(edgeImage, 0, y + height, Graphics.LEFT | Graphics.TOP); // bottom edge (drawn outside band)

        // solid line below the band
        g.setColor(-16777216);
        g.fillRect(0, y + height + 2, 240, 1);

        g.setClip(0, y, 240, height);
    }

    /**
     * Plays one sound id with mode 1, the mode every one-shot effect in this class uses. Ids are
     * passed on unchanged, negative ones included.
     */
    public final void playEffect(int sound) {
        playSound(sound, 1);
    }

    /**
     * Picks one id from the pool at random. An empty pool plays nothing, and setSubState tests for
     * that to fall back to the weapon sound.
     */
    public final void playRandomEffect(int[] sounds) {
        if (sounds.length > 0) {
            playSound(sounds[random(sounds.length)], 1);
        }
    }

    // maps a field depth (0..1200) to a screen y
    public static int depthToY(int depth) {
        // Linear map of 330 pixels per 1200 depth units, moved up by 45. Depth 0 gives -45, 600
        // gives 120 and 1200 gives 285; integer division truncates.
        return depth * 330 / 1200 - 45;
    }

    /**
     * Inverse of depthToY up to truncation: y 120 gives 165*1200/330 = 600.
     */
    public static int yToDepth(int y) {
        return (y + 45) * 1200 / 330;
    }

    /**
     * Walks the four depth segments of LANE_DEPTHS, subtracting each span until the distance falls
     * inside one. It then interpolates between that segment's two lane lines of the current map,
     * taking 0 above the first line and 281 below the last. For example, 300 skips the first 250
     * and lands 50 into segment 1, a fifth of the way from LANE_Y[map][0] to LANE_Y[map][1]. The
     * distance must stay below 1200, because the walk does not stop after segment 3.
     */
    public final int laneYAt(int distance) {
        int lane = 0;
        while (true) {
            int depth = LANE_DEPTHS[lane];
            if (distance < depth) {
                int y1;
                if (lane == 0) {
                    y1 = 0;
                } else {
                    y1 = MapData.LANE_Y[mapIdx][lane - 1];
                }
                int y2;
                if (lane == 3) {
                    y2 = 281;
                } else {
                    y2 = MapData.LANE_Y[mapIdx][lane];
                }
                return y1 + (y2 - y1) * distance / depth;
            }
            distance -= depth;
            lane++;
        }
    }

    /**
     * Inverse of laneYAt. It finds the first lane line below y, then adds that segment's start
     * depth to the proportional part of its span. With lines at 100, 150 and 200, y 170 stops at
     * the third line with prev 150: 500 + 20*250/50 = 600. Below the last line, next is 281 and
     * segment 3's span of 450 applies.
     */
    public final int distanceAt(int y) {
        int[] bounds = MapData.LANE_Y[mapIdx];
        int lane = 0;
        int prev = 0;
        int next = 0;
        for (; lane < bounds.length; lane++) {
            next = bounds[lane];
            if (y < next) {
                break;
            }
            prev = next;
            next = 281;
        }
        return (lane == 0 ? 0 : LANE_DISTANCES[lane - 1]) + (y - prev) * LANE_DEPTHS[lane] / (next - prev);
    }

    /**
     * Prepares a stage. It builds the spawn list, picks the map from forcedMap or MAP_ORDER, loads
     * that map's tile and animated strips, restarts or stops each layer animation, and works out
     * the fill rows and lane lines that drawField and spawnItem use. run calls it on the first
     * pass of screen 10, before the intro curtain opens.
     */
    private void setupStage() {
        buildSpawnList();
        if (forcedMap >= 0) {
            mapIdx = forcedMap;
        } else {
            mapIdx = MAP_ORDER[level];
        }
        try {
            // The old strips are dropped and memory is freed before the new images are decoded, so
            // two maps' images are not held at once. A failed load is caught and the stage still
            // goes on.
            bgTiles.clear();
            bgAnimTiles.clear();
            BaseCanvas.freeMemory();
            Image image = Image.createImage(BACKGROUND_IMAGES[mapIdx]);
            bgTiles.setTiles(image, 240, MapData.TILE_HEIGHTS[mapIdx]);
            Image animImage = Image.createImage(BACKGROUND_ANIM_IMAGES[mapIdx]);
            bgAnimTiles.setGrid(animImage, 240, MapData.ANIM_TILE_HEIGHTS[mapIdx], 3);
        } catch (Exception e) {}
        // A layer with no frame sequence stops its animation, and drawField then skips that
        // layer's animated strip.
        int layer = 4;
        while (--layer >= 0) {
            byte[] frames = MapData.ANIM_SEQUENCES[mapIdx][layer];
            byte[] timings = MapData.ANIM_TIMINGS[mapIdx][layer];
            if (frames == null) {
                layerAnims[layer].stop();
                continue;
            }
            layerAnims[layer].startSequence(frames, timings, 0);
        }
        int bottom = 281;
        int[] layerY = MapData.LAYER_Y[mapIdx];
        int[] tileHeights = MapData.TILE_HEIGHTS[mapIdx];
        int[] depths = MapData.LAYER_DEPTHS[mapIdx];
        int[] overlaps = MapData.LAYER_OVERLAPS[mapIdx];
        // i runs 3, 2, 1, 0 and then -1. Row i+1 begins where layer i's tile ends (its y plus tile
        // height, less the overlap) and reaches down to bottom, which is 281 for the lowest row
        // and after that the depth line of the layer below. Row 0 takes what is left above layer
        // 0's depth line.
        int i = 4;
        while (true) {
            int top = --i >= 0 ? layerY[i] + tileHeights[i] - overlaps[i] : 0;
            rowY[i + 1] = top;
            rowH[i + 1] = bottom - top;
            if (i < 0) {
                // Lane l stands on the depth line of layer l+1. Monster.drawLane and spawnItem
                // receive that line as the lane's offset.
                int lane = 3;
                while (--lane >= 0) {
                    rowOffsets[lane] = MapData.LAYER_Y[mapIdx][lane + 1] + MapData.LAYER_DEPTHS[mapIdx][lane + 1];
                }
                return;
            }
            bottom = layerY[i] + depths[i];
        }
    }

    /**
     * Puts the default high scores in place and then tries the saved record. If reading fails and
     * a fresh write fails too, noSave turns off every later save. Monster and Projectile reach the
     * game through static fields, so the constructor must run before any of them is used. Screen
     * 90 makes the loop start loading on its first ticks.
     */
    public Game(Main midlet, Display display) {
        super(midlet);
        this.mainApp = midlet;
        Monster.game = this;
        Projectile.game = this;
        System.arraycopy(defaultScores, 0, highScores, 0, 5);
        System.arraycopy(zeros, 0, highStages, 0, 5);
        if (!loadSave() && !save()) {
            noSave = true;
        }
        setScreen(90);
    }

    /**
     * Starts the loop thread only if none is held, so repeated calls do not start a second loop.
     */
    public final void startGame() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Clearing running ends the loop, which then saves and destroys the MIDlet from its own
     * thread.
     */
    public final void quit() {
        stopSound();
        running = false;
        thread = null;
    }

    /**
     * Resets the tick clock, so tickTimer does not count the time spent hidden as one long frame.
     */
    public final void onShow() {
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * Only sets a flag. The loop thread itself stops the sound and switches to the pause screen.
     */
    public final void onHide() {
        hideRequested = true;
    }

    /**
     * Each pass measures the frame, deals with hide and resume requests, counts the timers down
     * and drains queued key actions, then updates what the current screen needs. Screens 12, 20,
     * 30 and 51 leave the first switch for the shared banner and panel motion, and then for the
     * subState switch that chooses the next state. When quit clears running, progress is saved and
     * the MIDlet ends.
     */
    public final void run() {
        running = true;
        while (running) {
            repaintNow();
            tickTimer();
            if (hideRequested) {
                hideRequested = false;
                stopSound();
                // Only screens below 80 are remembered, so hiding while paused or still loading
                // keeps the screen to return to.
                if (loaded && screen < 80) {
                    savedScreen = screen;
                    closeMenu();
                    setScreen(80);
                }
            }
            if (resumeRequested) {
                resumeRequested = false;
                // Menus and pages go back through state, 1 for a menu and 2 for a page,
                // before their screen is entered again.
                if (savedScreen == 70) {
                    state = 1;
                    setScreen(70);
                } else if (savedScreen == 72) {
                    state = 2;
                    setScreen(72);
                } else {
                    setScreen(savedScreen);
                    // A resumed round waits 800 ms in runRound before anything moves.
                    if (screen == 0) {
                        resumeDelay = 800;
                    }
                }
            }
            // While pauseTimer is positive, a pass only repaints and counts it down by real
            // frame time. Input and all screen updates are skipped, and an overshoot below zero is
            // cleared to 0.
            if (pauseTimer > 0) {
                pauseTimer -= frameMs;
                continue;
            }
            if (pauseTimer < 0) {
                pauseTimer = 0;
            }
            if (graceTimer > 0) {
                graceTimer -= frameMs;
            }
            updateTimers(frameMs);
            handleInput();
            if (loaded) {
                hud.update();
                arrowAnim.update();
            }
            switch (screen) {
                case 0:
                    runRound();
                    continue;
                case 10:
                    if (introDone) {
                        // Only the first stage of a normal game shows the help text. The banner
                        // left on screen by subState 0 is set up as already leaving, so it
                        // bounces, slides off to the right, and subState 0 then moves to 12.
                        if (level == 0 && stage == 0 && forcedMap < 0) {
                            scrollDone = true;
                            scrollRev = true;
                            tickIdx = 0;
                            textFinished = false;
                            setScreen(20);
                            continue;
                        }
                        setSubState(1);
                        continue;
                    }
                    // The first pass on screen 10 only loads the stage. The branch above runs on
                    // the next pass, so the curtain starts moving after setupStage has finished.
                    setupStage();
                    introDone = true;
                    continue;
                case 11:
                    // The empty tally panel stays for one second; setScreen reset elapsed. Then
                    // the first non-zero bonus line shows, or, when there is none, screen 14
                    // follows.
                    if (elapsed >= 1000) {
                        if (bonusIdx < 7) {
                            setSubState(6);
                            continue;
                        }
                        setScreen(14);
                    }
                    continue;
                case 12:
                case 30:
                case 51:
                    break;
                case 13:
                    // Waits until the HUD counter has rolled up to the new total, unless the
                    // player pressed to skip.
                    if (hud.dirty && !skipPressed) {
                        continue;
                    }
                    bonusDone = true;
                    setScreen(12);
                    continue;
                case 20:
                    // Only subStates 1, 2, 3 and 12 keep the background animations running behind
                    // the banner, but all of them go on to the banner code below.
                    if (subState != 1 && subState != 12 && subState != 2 && subState != 3) {
                        break;
                    }
                    updateAnimations();
                    break;
                case 70:
                    // The title music starts once the delay set in setScreen runs out, and the
                    // menu wobble then keeps going as on screen 31.
                    if (titleMusicDelay > 0 && (titleMusicDelay -= frameMs) <= 0) {
                        playSound(0, 0);
                    }
                    // falls through to the text bar animation
                case 31:
                    // Advances the wobble phase by one row each tick, wrapping at the table
                    // length.
                    if (++waveFrame >= animSteps.length) {
                        waveFrame = 0;
                    }
                    continue;
                case 71:
                    // The wipe moves two rows a tick. Once waveFrame passes the bar height plus
                    // the ripple length, no row is left to draw, and the same menu event is sent
                    // again. selectedIndex is now set, so the choice is carried out.
                    waveFrame += 2;
                    if (waveFrame >= textBar.getHeight() + waveOffsets.length) {
                        onMenuEvent(2, selectedIndex);
                    }
                    continue;
                case 90:
                    // Each splash logo stays for its full duration; after that one loader step
                    // runs per tick until loading is done.
                    if (logoTimer > 0) {
                        logoTimer -= frameMs;
                    }
                    if (logoTimer > 0) {
                        continue;
                    }
                    finishLoading();
                    continue;
                default:
                    continue;
            }
            if (screen == 51) {
                paradeMonster.update(this);
            }
            // Banner motion: slide in from the left 36 pixels a tick until textX reaches
            // textStart, play the tickDeltas bounce, and wait scrollTimer ms (on screen 51, wait
            // for the parade monster instead). Then play the bounce mirrored and slide right 36 a
            // tick until the text passes x 240, which sets textFinished.
            if (!textFinished) {
                if (!scrollRev) {
                    if (scrollDone) {
                        if (tickIdx < tickDeltas.length) {
                            textX += tickDeltas[tickIdx++];
                        } else if (screen == 51) {
                            // In the parade, a harmless type is waited out until it reports done,
                            // type 7 until it reaches phase 4, and any other type until its offset
                            // reaches 120. The last two are killed there, and either way the
                            // banner then leaves.
                            if (paradeMonster.friendly) {
                                if (paradeMonster.finished) {
                                    scrollTimer = 0;
                                }
                            } else if (paradeMonster.type == 7) {
                                if (paradeMonster.state == 4) {
                                    paradeMonster.hit(null);
                                    scrollTimer = 0;
                                }
                            } else if (paradeMonster.x >= 120) {
                                paradeMonster.hit(null);
                                scrollTimer = 0;
                            }
                        } else {
                            // Counts real milliseconds: 800 for most banners and 1 for bonus
                            // lines, which therefore leave at once.
                            scrollTimer -= frameMs;
                        }
                    }
                    if (!scrollDone) {
                        textX += 36;
                        if (textX >= textStart) {
                            textX = textStart;
                            scrollDone = true;
                        }
                    }
                    // A skip during a bonus line sends it on immediately.
                    if (subState == 6 && skipPressed) {
                        scrollTimer = 0;
                        scrollDone = false;
                    }
                    if (scrollTimer <= 0) {
                        tickIdx = 0;
                        scrollRev = true;
                    }
                } else {
                    if (scrollDone) {
                        if (tickIdx < tickDeltas.length) {
                            textX -= tickDeltas[tickIdx++];
                        } else {
                            scrollDone = false;
                        }
                    }
                    if (!scrollDone) {
                        textX += 36;
                        // Once the outgoing text passes x 160 the band starts to close, except in
                        // subState 0, where the band stays for the help text that follows.
                        if (textX >= textEnd && subState != 0) {
                            panelHeightTarget = 0;
                        }
                        textFinished = textX >= 240;
                    }
                }
            }
            // Band height moves 9 pixels a tick and the curtain 18, each clamped so it lands
            // exactly on its target. The intro curtain going from 281 to 0 takes 16 ticks: fifteen
            // steps reach 11, and the sixteenth clamps to 0.
            if (panelHeightCur < panelHeightTarget) {
                panelHeightCur += 9;
                if (panelHeightCur > panelHeightTarget) {
                    panelHeightCur = panelHeightTarget;
                }
            }
            if (panelHeightCur > panelHeightTarget) {
                panelHeightCur -= 9;
                if (panelHeightCur < panelHeightTarget) {
                    panelHeightCur = panelHeightTarget;
                }
            }
            boolean heightReached = panelHeightCur == panelHeightTarget;
            if (panelYCur < panelYTarget) {
                panelYCur += 18;
                if (panelYCur > panelYTarget) {
                    panelYCur = panelYTarget;
                }
            }
            if (panelYCur > panelYTarget) {
                panelYCur -= 18;
                if (panelYCur < panelYTarget) {
                    panelYCur = panelYTarget;
                }
            }
            boolean yReached = panelYCur == panelYTarget;
            // allReached means the text has gone and both the band and the curtain have arrived.
            boolean allReached = textFinished && heightReached && yReached;
            // Each state waits for its condition and moves on. 0 goes to the help text, 1 to the
            // stage banner once the curtain is open, 2 to the round with 600 ms of key lockout, 3
            // to the tally panel, 4 to screen 15, 5 to screen 11, 7 and 8 open the shop, 9 starts
            // the stage, and 12 goes to screen 32.
            switch (subState) {
                case 0:
                    if (textFinished) {
                        setSubState(12);
                    }
                    continue;
                case 1:
                    if (yReached) {
                        setSubState(2);
                    }
                    continue;
                case 2:
                    if (textFinished) {
                        graceTimer = 600;
                        setScreen(0);
                    }
                    continue;
                case 3:
                    if (scrollRev) {
                        setSubState(5);
                    }
                    continue;
                case 4:
                    if (scrollRev) {
                        graceTimer = 1000;
                        setScreen(15);
                    }
                    continue;
                case 5:
                    if (allReached) {
                        skipPressed = false;
                        setScreen(11);
                    }
                    continue;
                case 6:
                    if (textFinished) {
                        bonusIdx++;
                        bonusDone = false;
                        // Skips bonuses of zero. When none is left the tally ends on screen 14;
                        // otherwise the next line is shown.
                        while (bonusIdx < 7 && roundBonuses[bonusIdx] == 0) {
                            bonusIdx++;
                        }
                        if (bonusIdx >= 7) {
                            setScreen(14);
                            continue;
                        }
                        setSubState(6);
                        continue;
                    }
                    // When a bonus line starts to leave, its amount comes off bonusTotal, so the
                    // shown total (score - bonusTotal) rises by it. With score 1350 and bonuses
                    // 100 and 250, the tally starts at 1000, rolls to 1100 and then to 1350.
                    if (scrollRev && !bonusDone) {
                        bonusTotal -= roundBonuses[bonusIdx];
                        hud.countTo(score - bonusTotal);
                        setScreen(13);
                    }
                    continue;
                case 7:
                case 8:
                    if (heightReached) {
                        updateShop();
                        openShop(0);
                    }
                    continue;
                case 9:
                    if (heightReached) {
                        startStage();
                    }
                    continue;
                case 10:
                    if (textFinished) {
                        // Credits cycle through four pages without end until the player leaves
                        // with a softkey.
                        creditIdx++;
                        if (creditIdx >= 4) {
                            creditIdx = 0;
                        }
                        showBanner(-1, false);
                    }
                    continue;
                case 11:
                    if (textFinished && paradeMonster.finished) {
                        // After all nine parade types the ending screen 52 follows, with 800 ms of
                        // key lockout.
                        if (++paradeIndex >= 9) {
                            if (difficulty == 2) {
                                playEffect(-1);
                            }
                            setScreen(52);
                            graceTimer = 800;
                            continue;
                        }
                        setSubState(11);
                    }
                    continue;
                case 12:
                    if (allReached) {
                        setScreen(32);
                    }
                    continue;
                default:
                    continue;
            }
        }
        // Runs once, after quit has cleared running.
        save();
        mainApp.notifyDestroyed();
    }

    // game loop runs 10 ticks per second
    private void tickTimer() {
        Thread.yield();
        long now = System.currentTimeMillis();

        // The first tick has no earlier time, so it is counted as a full 100 ms.
        if (lastTickTime == 0L) {
            frameMs = 100;
        } else {
            frameMs = (int) (now - lastTickTime);
        }

        // Sleeps 25 ms short of the 100 ms target and then measures again. 40 ms of work gives a
        // 35 ms sleep and a frame of about 75 ms. Work longer than 75 ms gets no sleep, and
        // frameMs is simply the time measured.
        int sleep = 100 - frameMs;

        if (sleep - 25 > 0) {
            try {
                Thread.sleep(sleep - 25);
            } catch (Exception e) {
            }

            now = System.currentTimeMillis();
            if (lastTickTime > 0L) {
                frameMs = (int) (now - lastTickTime);
            }
        }

        // elapsed adds up per screen, and lastTickTime marks the end of this tick for the next
        // measurement.
        elapsed += frameMs;
        lastTickTime = now;
    }

    /**
     * Runs one loader step per call. Once the last step sets loaded, the main menu opens.
     */
    private void finishLoading() {
        loadNext();
        if (loaded) {
            openMenu(0);
        }
    }

    /**
     * One tick of play. It counts the round timers down, ends the round when lives run out or the
     * boss clock empties, and moves spawns, monsters, projectiles and hunters. When the
     * end-of-stage clock runs out, it scores the bonuses and advances stage and level. Counters
     * here are in ticks unless they are lowered by frameMs.
     */
    private void runRound() {
        // setScreen(0) sets inputDelay to -1, which this countdown leaves alone.
        if (Hunter.inputDelay > 0) {
            Hunter.inputDelay--;
        }
        if (frozen) {
            return;
        }
        if (resumeDelay > 0) {
            resumeDelay -= frameMs;
            return;
        }

        boolean flashing = false;

        // demo mode cycles through the maps
        if (rotateTimer > 0 && --rotateTimer <= 0) {
            // Wraps after map 4 and restarts at once with difficulty 1 on the next map.
            if (++forcedMap >= 5) {
                forcedMap = 0;
            }
            newGame(true, 1);
        }

        // While the hurt flash runs, losing the last life is not yet final. Only once flashFrames
        // reaches zero does lives <= 0 end the round, so the last hit is shown first.
        if (flashFrames > 0) {
            flashToggle = !flashToggle;
            flashFrames--;
            flashing = true;
        } else {
            flashToggle = false;
            if (lives <= 0) {
                roundActive = false;
            }
        }

        if (hurtCooldown > 0) {
            hurtCooldown--;
        }

        // Each hit in releaseKey refills comboDecay to 13, so 13 ticks without a hit clear the
        // chain.
        if (--comboDecay <= 0) {
            comboDecay = 0;
            comboHits = 0;
        }
        if (comboFlash > 0) {
            comboFlash--;
        }

        // bossTimeMs is the boss clock in milliseconds but loses a fixed 100 per tick. It stops
        // while timeStopped or invincible, and running out fails the round with the time-up
        // banner.
        if (bossSeconds > 0 && !timeStopped && !invincible) {
            bossTimeMs -= 100;
            if (bossTimeMs < 0) {
                bossTimeMs = 0;
                roundActive = false;
                lastRoundFail = true;
            }
        }

        // A lost round ends the game: closeRound records the score and resets level and stage
        // before the fail banner shows.
        if (!roundActive) {
            closeRound(true, false);
            setSubState(4);
            return;
        }

        // The end-of-stage clock waits while the hurt flash or the HUD counter is still running.
        boolean busy = flashing || hud.dirty;

        updateSpawns();

        // Spawns come first, so monsters placed this tick move along with the others.
        Monster.updateAll(timeStopped);
        Projectile.updateAll();
        leftLane.update();
        rightLane.update();

        // keep both hunters apart
        boolean bothActive = leftLane.state != -1 && rightLane.state != -1;
        int gap;
        // gap is how far the hunters are inside 50 units of each other, a negative number.
        if (bothActive && (gap = rightLane.weaponX - leftLane.weaponX - 50) < 0) {
            int leftSpeed = leftLane.weaponDx;
            int rightSpeed = rightLane.weaponDx;
            int leftPos = leftLane.x;
            int rightPos = 1200 - rightLane.x;
            // If only one hunter is walking, it alone is pushed back. leftPos and rightPos are
            // each hunter's distance from its own end of the field. Otherwise the overlap is
            // split: x 500 and 530 give gap -20, left moves to 489 and right to 541.
            if (leftSpeed > 0 && (rightSpeed == 0 || leftPos > rightPos)) {
                leftLane.weaponX += gap;
            } else if (rightSpeed > 0 && (leftSpeed == 0 || leftPos < rightPos)) {
                rightLane.weaponX -= gap;
            } else {
                leftLane.weaponX += (gap >> 1) - 1;
                rightLane.weaponX += 1 - (gap >> 1);
            }
        }

        // hunters passed each other: swap sides
        if (bothActive && leftLane.x > rightLane.x) {
            // Only the x values pass between the objects; the references are then swapped so
            // leftLane stays on the left. spareLane takes the new rightLane, which keeps it
            // pointing at the right-hand hunter.
            int leftX = leftLane.weaponX;
            int rightX = rightLane.weaponX;

            leftLane.switchSide(rightX);
            rightLane.switchSide(leftX);

            rightLane = leftLane;
            leftLane = spareLane;
            spareLane = rightLane;
        }

        updateAnimations();

        // The 1000 ms clock runs only after spawning has stopped and the field is empty.
        if (timeStopped && Monster.count == 0 && Projectile.count == 0 && !busy) {
            timeLeft -= frameMs;
        }

        // Bonus 0 pays if the player was never hurt, and bonus 1 only if also at one life or less.
        // Bonus 2 pays if no key press missed. Bonus 3 needs no monster event 2 and at least one
        // harmless monster event 1. Bonuses 4 and 5 pay per hit in the best chain (outside boss
        // stages) and per monster in the best multi-kill.
        if (timeLeft <= 0) {
            int i = 7;
            while (--i >= 0) {
                int bonus = bonusAmounts[i];
                switch (i) {
                    case 0:
                        if (!unhurt) {
                            bonus = 0;
                        }
                        break;
                    case 1:
                        if (unhurt && lives <= 1) {
                            break;
                        }
                        bonus = 0;
                        break;
                    case 2:
                        if (!noMiss) {
                            bonus = 0;
                        }
                        break;
                    case 3:
                        if (noGirlCaught && girlRescued) {
                            break;
                        }
                        bonus = 0;
                        break;
                    case 4:
                        if (maxCombo > 1 && stage != 3) {
                            bonus *= maxCombo;
                            break;
                        }
                        bonus = 0;
                        break;
                    case 5:
                        if (bestMultiKill > 1) {
                            bonus *= bestMultiKill;
                            break;
                        }
                        bonus = 0;
                        break;
                    case 6:
                        // Pays 25 per whole second left on the boss clock; 37.5 s left gives 37*25
                        // = 925. Outside boss stages bossTimeMs is 0, so this pays nothing.
                        bonus *= bossTimeMs / 1000;
                        break;
                    default:
                        break;
                }
                roundBonuses[i] = bonus;
            }

            bonusIdx = 0;
            bonusDone = false;
            while (bonusIdx < 7 && roundBonuses[bonusIdx] == 0) {
                bonusIdx++;
            }

            bossSeconds = 0;
            // Stage 3 is the boss, so level 1 stage 3 moves on to level 2 stage 0.
            stage++;
            if (stage > 3) {
                stage = 0;
                level++;
            }
            // Clearing the last level of the difficulty wins the game; difficulty 0 sets this
            // after the level 2 boss.
            if (level >= LEVELS_PER_DIFFICULTY[difficulty]) {
                gameWon = true;
            }

            // The whole bonus enters score at once. The tally then reveals it piece by piece
            // through bonusTotal.
            bonusTotal = 0;
            int j = 7;
            while (--j >= 0) {
                bonusTotal += roundBonuses[j];
            }
            score += bonusTotal;

            // For a won game, closeRound records the final score. Otherwise it only banks the
            // monster statistics and saves.
            closeRound(gameWon, gameWon);

            // Locks from one-time purchases last only until the next round's shop; updateShop sets
            // the weapon locks again from shopBought.
            int k = 9;
            while (--k >= 0) {
                itemBlocked[k] = false;
            }
            setSubState(3);
        }
    }

    /**
     * Closes a round. It adds Monster's counters to the game totals and, when the game is over,
     * adds the progress score, inserts it into the high score table and resets to level 0 stage 0.
     * It always saves at the end.
     */
    private void closeRound(boolean gameOver, boolean completed) {
        roundActive = false;
        totalHunted += Monster.hitCount;
        totalEscaped += Monster.escapedCount;
        totalRescued += Monster.friendlyEscapedCount;
        if (gameOver) {
            // Progress counts four stages per level. At difficulty 1, level 2 stage 1 gives 9*250
            // = 2250, plus 1000 for a completed game; difficulty 0 gains nothing here.
            stageGain = (level * 4 + stage) * STAGE_SCORE_FACTOR[difficulty];
            if (completed) {
                stageGain += STAGE_BONUS_FACTOR[difficulty];
            }

            score += stageGain;

            // A won game is stored as the last boss cleared, unless level reached 5, which the
            // table shows with its own text. Difficulty 0 ends at level 3 stage 0 and is stored as
            // 2*4+3 = 11.
            if (completed && level != 5) {
                stage = 3;
                level--;
            }

            // insert into the high score table
            highRank = 0;
            // highRank becomes the first row the score reaches, or equals. With the default table
            // 500, 250, 100, 50, 10, a score of 120 takes row 2 and pushes 100 and 50 down; the
            // last 10 is dropped.
            while (highRank < 5 && score < highScores[highRank]) {
                highRank++;
            }

            if (highRank < 5) {
                int i = 5;
                while (true) {
                    i--;
                    if (i <= highRank) {
                        break;
                    }
                    highScores[i] = highScores[i - 1];
                    highStages[i] = highStages[i - 1];
                }

                highScores[highRank] = score;
                highStages[highRank] = level * 4 + stage;
            }

            stage = 0;
            level = 0;
        }
        save();
    }

    /**
     * Advances the reticle, the combo shake, the key pulse and the four background layers by one
     * frame.
     */
    private void updateAnimations() {
        cursorAnim.update();
        shakeAnim.update();
        pulseAnim.update();

        int i = 4;
        while (--i >= 0) {
            layerAnims[i].update();
        }
    }

    /**
     * Gives the monster a free number key chosen at random. Starting after slotPos in the shuffled
     * slotOrder, the walk skips used slots and a random number of free ones. With skip 1 it takes
     * the second free slot it meets; a single free slot is reached again after a full turn. With
     * all eight keys taken, the monster's key is left as it was.
     */
    public final boolean assignKey(Monster monster) {
        int free;
        if ((free = 8 - slotCount) > 0) {
            int skip = free > 2 ? random(free - 1) : 1;
            int slot;
            do {
                if (++slotPos >= 8) {
                    slotPos = 0;
                }
                slot = slotOrder[slotPos];
            } while (slotUsed[slot] || --skip >= 0);
            monster.targetIndex = itemIds[slot];
            slotUsed[slot] = true;
            slotCount++;
        }
        return false;
    }

    /**
     * Returns a monster's key to the pool and scores the outcome. A negative key means none was
     * held. Result 1 is a hit: it extends the chain, refills comboDecay and plays the combo shake.
     * Any non-zero result counts as an attempt for accuracy. With no source hunter, only the key
     * is freed.
     */
    public final void releaseKey(Hunter source, int key, int result) {
        if (key < 0) {
            return;
        }

        int slot = 8;
        while (--slot >= 0) {
            if (key == itemIds[slot]) {
                slotUsed[slot] = false;
            }
        }

        slotCount--;

        if (source != null) {
            if (result == 1) {
                comboHits++;
                comboDecay = 13;
                if (comboHits > maxCombo) {
                    maxCombo = comboHits;
                }
                comboFlash = 18;
                shakeAnim.play(COMBO_SHAKE, 1, 1);
                hitCount++;
            }
            if (result != 0) {
                attemptCount++;
            }
            source.clearTargets();
        }
    }

    /**
     * Resets lives, weapons, score and statistics for a new game at the given difficulty. With
     * start false, the caller sets level and stage itself and opens the shop, as the debug menu
     * does.
     */
    private void newGame(boolean start, int difficulty) {
        stopSound();

        stage = 0;
        level = 0;
        this.difficulty = difficulty;

        maxLives = 3;
        lives = 3;

        // Weapon 0 is unlimited, weapon 3 is owned with no ammo, and weapons 1 and 2 are not
        // owned.
        System.arraycopy(startAmmo, 0, ammo, 0, 4);
        System.arraycopy(startOwned, 0, shopBought, 0, 4);

        score = 0;
        hitCount = 0;
        attemptCount = 0;
        totalRescued = 0;
        totalEscaped = 0;
        totalHunted = 0;

        if (start) {
            startStage();
        }
    }

    /**
     * Resets everything per round, sets the boss health and clock for stage 3, deals a new key
     * order, puts the hunters back on their sides, and enters subState 0. introDone is cleared, so
     * screen 10 loads the stage before the curtain opens.
     */
    private void startStage() {
        timeStopped = false;
        timeLeft = 1000;
        noGirlCaught = true;
        noMiss = true;
        unhurt = true;

        bestMultiKill = 0;
        girlRescued = false;
        bossSpawned = false;

        maxCombo = 0;
        comboHits = 0;
        comboFlash = 0;
        comboDecay = 0;

        Monster.setDifficulty(difficulty);
        // Boss health comes from the difficulty and level. Other stages set 0.
        Monster.setBossHealth(stage == 3 ? bossHealthTable[difficulty][level] : 0);

        Projectile.resetAll();

        // Keys are dealt from a freshly shuffled order, so each round hands them out in a new
        // sequence.
        int i = 8;
        while (--i >= 0) {
            slotOrder[i] = i;
        }
        shuffle(slotOrder, 64);
        slotPos = 0;
        int j = 8;
        while (--j >= 0) {
            slotUsed[j] = false;
            slotCount = 0;
        }

        leftLane.reset();
        leftLane.clearTargets();
        leftLane.setLane(1);
        rightLane.reset();
        rightLane.clearTargets();
        rightLane.setLane(0);

        // -1 makes selectBestWeapon always call setWeapon, and setWeapon treats -1 as not
        // two-handed.
        curWeapon = -1;
        selectBestWeapon();

        hud.set(score);

        flashFrames = 0;
        flashToggle = false;
        // Seconds from bossDurations for the boss stage and 0 otherwise, which hides the clock and
        // drops bonus 6.
        bossSeconds = stage == 3 ? bossDurations[level] : 0;
        bossTimeMs = bossSeconds * 1000;

        rotateTimer = 0;
        hurtCooldown = 0;
        resumeDelay = 0;

        roundActive = true;
        lastRoundFail = false;

        introDone = false;

        setSubState(0);
    }

    /**
     * Enters one banner state: sets the band and curtain targets and the text for it, then changes
     * screen, to 20 unless the case picks another. textFinished is set first so states with no
     * moving text settle at once; showBanner clears it again where text scrolls in.
     */
    private void setSubState(int state) {
        this.subState = state;
        int next = 20;
        textFinished = true;

        switch (state) {
            case 0:
                panelHeightTarget = 20;
                panelHeightCur = 20;
                panelYTarget = 281;
                panelYCur = 281;
                // The opening banner is drawn already centred and finished, with the band and
                // curtain fully shut; the state then waits on screen 10.
                showBanner(6, true);
                next = 10;
                break;

            case 1:
                panelHeightTarget = 20;
                panelYTarget = 0;
                break;

            case 2:
                showBanner(0, false);
                // With an empty START_SOUNDS pool the current weapon's first sound would play
                // instead.
                if (START_SOUNDS.length == 0) {
                    loadSound(Hunter.swingSounds[curWeapon][0], 1);
                    break;
                }
                playRandomEffect(START_SOUNDS);
                break;

            case 3:
                panelHeightCur = 0;
                panelHeightTarget = 20;
                showBanner(1, false);
                playRandomEffect(CLEAR_SOUNDS);
                break;

            case 4:
                panelHeightCur = 0;
                panelHeightTarget = 20;
                if (lastRoundFail) {
                    showBanner(22, false);
                } else {
                    showBanner(2, false);
                }
                playRandomEffect(FAIL_SOUNDS);
                break;

            case 5:
                panelHeightTarget = 70;
                panelYTarget = 281;
                break;

            case 6:
                showBanner(-2, false);
                next = 12;
                break;

            case 7:
                loadSound(1, 0);
                hud.set(score);
                showBanner(9, true);
                panelHeightCur = 20;
                panelHeightTarget = 123;
                panelYTarget = 281;
                panelYCur = 281;
                break;

            case 8:
                loadSound(1, 0);
                showBanner(9, true);
                panelHeightCur = 70;
                panelHeightTarget = 123;
                break;

            case 9:
                drawTextBar(null, 4);
                panelHeightCur = 123;
                panelHeightTarget = 20;
                panelYTarget = 281;
                panelYCur = 281;
                break;

            case 10:
                creditIdx = 0;
                showBanner(-1, false);
                next = 30;
                break;

            case 11:
                paradeMonster.init(PARADE_ORDER[paradeIndex]);
                paradeMonster.setPosition(2, 205);
                showBanner(-3, false);
                next = 51;
                break;

            case 12:
                wrapText(miscStrings[44], 224, textSize);
                // The band and the curtain both fit the wrapped help text plus 8 pixels: 30 pixels
                // of text give 38.
                panelHeightTarget = panelYTarget = textSize[1] + 8;
                break;

            default:
                break;
        }

        setScreen(next);
    }

    /**
     * Renders one line into textBar and sets textX to its centred start. If shown is false, textX
     * is first moved left in 36-pixel steps to -width or less, so the slide-in lands exactly on
     * textStart. A width of 100 gives textStart 70; textX steps down to -110, and the slide goes
     * -74, -38, -2, 34, 70.
     */
    private void showBanner(int textIndex, boolean shown) {
        String text = null;
        // Negative indexes choose built text: -3 the parade monster name, -2 the bonus line, -1
        // the credits text.
        if (textIndex >= 0) {
            text = miscStrings[textIndex];
        }

        scrollTimer = 800;
        int color = -15066598;
        switch (textIndex) {
            case -3:
                text = monsterNames[PARADE_ORDER[paradeIndex]];
                color = -16777216;
                break;
            case -2:
                // Fills the bonus amount, best multi-kill, best chain and whole seconds left into
                // the text. scrollTimer 1 makes the line leave as soon as it has settled.
                text = replaceNumber(replaceNumber(replaceNumber(replaceNumber(miscStrings[bonusTextIndices[bonusIdx]], "%n%",
                        roundBonuses[bonusIdx]), "%b%", bestMultiKill), "%c%", maxCombo), "%t%", bossTimeMs / 1000);
                scrollTimer = 1;
                break;
            case -1:
                // Odd entries are the credit text; paintScreen draws the even entry above it as
                // the heading.
                text = creditsStrings[(creditIdx << 1) + 1];
                break;
            case 0:
                // A boss stage shows the boss name for the level. Other stages show the map name
                // with level and stage counted from 1.
                if (stage == 3) {
                    text = bossNames[level];
                    break;
                }
                text = replaceNumbers(replace(miscStrings[21], "%name%", stageNames[mapIdx]),
                        new String[]{"%level%", "%stage%"},
                        new int[]{level + 1, stage + 1});
                break;
            default:
                break;
        }

        int width = font.stringWidth(text);
        // Centres the text on x 120. When shown is true, textX stays there and no slide happens.
        textStart = 120 - (width >> 1);
        textEnd = 160;
        textX = textStart;
        if (!shown) {
            while (textX > -width) {
                textX -= 36;
            }
        }

        drawTextBar(text, 4, color);

        tickIdx = 0;
        scrollRev = false;
        scrollDone = false;
        textFinished = shown;
    }

    /**
     * Changes screen and sets what goes with it: the softkeys, the title band, the music and two
     * pending full redraws. elapsed restarts at 0, which screen 11 uses for its one second wait.
     */
    private void setScreen(int next) {
        this.screen = next;
        int[] softkeys = {-1, -1};
        int count = 0;
        titleIndex = -1;
        fullRedraw += 2;
        // Cases that break out of the block skip the menu title. Screens 70 and 71 fall through to
        // menuTitles.
        title: {
            switch (this.screen) {
                case 0:
                    // The round starts with inputDelay at -1, which runRound does not count down.
                    Hunter.inputDelay = -1;
                    softkeys[0] = 3;
                    break title;
                case 14:
                case 15:
                case 32:
                case 50:
                case 52:
                    softkeys[0] = 1;
                    break title;
                case 30:
                    titleIndex = 15;
                    softkeys[0] = 2;
                    break title;
                case 31:
                    titleIndex = 16;
                    if (highRank < 5) {
                        softkeys[0] = 1;
                        break title;
                    }
                    softkeys[0] = 2;
                    break title;
                case 35:
                    // Buy appears only when the slot is available and affordable. The info softkey
                    // then takes the next position, or the first one when buying is not offered.
                    // The continue and menu slots get no info softkey.
                    if (prices[shopSlot] <= score && itemAvail[shopSlot]) {
                        count++;
                        softkeys[0] = 0;
                    }
                    if (shopSlot != 8 && shopSlot != 0) {
                        softkeys[count] = 4;
                    }
                    break title;
                case 36:
                    wrapText(infoStrings[shopSlot], 224, textSize);
                    softkeys[0] = 2;
                    break title;
                case 40:
                    titleIndex = gameWon ? 33 : 26;
                    softkeys[0] = 1;
                    break title;
                case 70:
                    if (menuId != 11) {
                        softkeys[0] = 0;
                        if (canGoBack) {
                            softkeys[1] = 2;
                        }
                    }
                    break;
                case 71:
                    break;
                case 72:
                    titleIndex = pageTitles[pageId];
                    softkeys[0] = 2;
                    break title;
                default:
                    break title;
            }
            titleIndex = menuTitles[menuId];
            // The main menu opened during a round shows a different title.
            if (menuId == 0 && roundActive) {
                titleIndex = 14;
            }
        }
        switch (this.screen) {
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
                if (gameWon) {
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
                // titleMusicPlayed starts true, so the main menu normally plays sound 0 at once;
                // this branch starts sound -1 and delays sound 0 by 2200 ms.
                if (!titleMusicPlayed && menuId == 0) {
                    playSound(-1, 1);
                    titleMusicPlayed = true;
                    titleMusicDelay = 2200;
                    break;
                }
                playSound(0, 0);
                break;
            default:
                break;
        }
        setSoftkeys(softkeys);
        repaint();
        elapsed = 0;
    }

    /**
     * Runs one loading step per call, so the loop can repaint the progress bar between steps.
     * Steps 1, 3 and 5 hold loadStep back to repeat for each logo, sound or monster file. An
     * exception skips the increment at the end, and the same step runs again on the next call.
     */
    private void loadNext() {
        try {
            switch (loadStep) {
                case 0: {
                    font = new BitmapFont("/font_15x15.cf");
                    locales = super.loadStrings("/locales.bin");
                    languages = super.loadStrings("/langs.bin");
                    // Locale lists are read with the base loader, so their names are never given a
                    // locale prefix.
                    if (locales == null || languages == null) {
                        localeCode = null;
                    }
                    // Reads /preload.bin in its fixed order: an int that is skipped, the square
                    // root table, the menu background, the icon sheet and the edge image.
                    openResource("/preload.bin");
                    resourceStream.readInt();
                    sqrtTable = readIntArray();
                    menuBg = readImage();
                    iconSprites = loadSprites(14, 15, 3);
                    edgeImage = readImage();
                    closeResource();
                    textBar = Image.createImage(240, 15);
                    textBarGraphics = textBar.getGraphics();
                    // The locale comes from the saved record, then from the locale application
                    // property. With several languages the language menu opens; with one, its
                    // locale is used.
                    if (localeCode == null) {
                        localeCode = mainApp.getAppProperty("locale");
                    }
                    if (localeCode == null && languages != null) {
                        if (languages.length > 1) {
                            // The break still counts step 0 as done. After the language is chosen,
                            // screen 90 goes on with step 1.
                            openMenu(11);
                            break;
                        }
                        localeCode = locales[0];
                    }
                    break;
                }
                case 1:
                    // Each call shows the next logo and its duration. After the third, loadStep
                    // moves on by itself.
                    logoReady = false;
                    logoIndex++;
                    splashImage = null;
                    freeMemory();
                    if (logoIndex >= 3) {
                        loadStep++;
                    } else {
                        if (logoIndex == -1) {
                            openResource("/anim.bin");
                            splashImage = readImage();
                            readImage();
                            closeResource();
                        } else {
                            splashImage = Image.createImage(LOGO_IMAGES[logoIndex]);
                        }
                        logoTimer = LOGO_DURATIONS[logoIndex];
                    }
                    logoReady = true;
                    // Returns before the shared increment and the clock reset, so this step
                    // repeats until the logos are done.
                    return;
                case 2:
                    loadTexts();
                    // Screen 90 comes back after the sound choice in onMenuEvent, and loading goes
                    // on with the sounds.
                    openMenu(5);
                    break;
                case 3:
                    // One sound per call from /s.bin, kept open until all eight are read.
                    if (soundsLoaded < 8) {
                        if (resourceStream == null) {
                            openResource("/s.bin");
                        }
                        initSounds(SOUND_TYPES, soundsLoaded, 1);
                        if (++soundsLoaded < 8) {
                            loadStep--;
                            break;
                        }
                        closeResource();
                    }
                    break;
                case 5: {
                    // Each monster file holds three frame images, handed to Monster for frames 2,
                    // 1 and 0 in that order.
                    openResource(MONSTER_FILES[monstersLoaded]);
                    int frame = 3;
                    while (--frame >= 0) {
                        Monster.setSprite(readImage(), monstersLoaded, frame);
                    }
                    closeResource();
                    if (++monstersLoaded < 9) {
                        loadStep--;
                    }
                    break;
                }
                case 6: {
                    openResource("/wep.bin");
                    for (int i = 0; i < 4; i++) {
                        weaponImages[i] = readImage();
                    }
                    for (int i = 0; i < 3; i++) {
                        effectImages[i] = readImage();
                    }
                    closeResource();
                    break;
                }
                case 7: {
                    // /res.bin stays open across steps 7 to 10. Steps 9 and 10 read on from the
                    // same stream, with step 8 in between, and step 10 closes it, so these reads
                    // must follow the order of the file.
                    openResource("/res.bin");
                    int i = 3;
                    while (--i >= 0) {
                        Monster.setResourceImage(readImage(), i);
                    }
                    break;
                }
                case 8:
                    Projectile.loadImages(this);
                    break;
                case 9:
                    // Offsets centre the key badge and the target reticle on a monster's point.
                    // keyImage also supplies the key label sheet and the selection marker.
                    keySprites = loadSprites(19, 12, 1);
                    keySprites.offsetX = -9;
                    keySprites.offsetY = -11;
                    keyImage = readImage();
                    keyLabels = new SpriteSheet(keyImage, 9, 12, 0);
                    keyLabels.offsetX = -4;
                    keyLabels.offsetY = -19;
                    targetSprites = loadSprites(19, 19, 2);
                    targetSprites.offsetX = -9;
                    targetSprites.offsetY = -9;
                    break;
                case 10:
                    shopItemSprites = loadSprites(32, 32, 4);
                    hudBg = readImage();
                    scoreIcon = readImage();
                    timerIcon = readImage();
                    weaponIcons = loadSprites(24, 18, 1);
                    lifeSprites = loadSprites(9, 6, 0);
                    bossHealthIcon = readImage();
                    comboFrame = readImage();
                    comboDigitSprites = new SpriteSheet(comboFrame, 9, 12, 0);
                    closeResource();
                    break;
                case 11: {
                    Monster.init();
                    Projectile.init();
                    int i = 4;
                    while (--i >= 0) {
                        layerAnims[i] = new Animation();
                    }
                    // Both hunters cover the same span. spareLane starts as the right-hand hunter,
                    // the alias runRound keeps.
                    leftLane = new Hunter(this, 150, 0, 900, 1200);
                    rightLane = new Hunter(this, 150, 0, 900, 1200);
                    spareLane = rightLane;
                    hud = new Counter(font, DIGITS, 5, 13);
                    hud.spacing = 11;
                    cursorAnim = new Animation();
                    cursorAnim.start(CURSOR_FRAMES);
                    arrowAnim = new Animation(ARROW_BOUNCE);
                    pulseAnim = new Animation(KEY_FRAMES);
                    shakeAnim = new Animation();
                    // From here onwards hud, arrowAnim and the hunters exist, and run updates them
                    // every tick.
                    loaded = true;
                    break;
                }
                default:
                    break;
            }
            loadStep++;
        } catch (Exception e) {}
        // Resetting the clock after each step keeps a slow decode from counting as a long frame.
        freeMemory();
        lastTickTime = System.currentTimeMillis();
    }

    private void loadTexts() {
        // Old strings are released and memory is freed before the new set is read, so two language
        // sets are not held at once.
        bossNames = null;
        monsterNames = null;
        stageNames = null;
        infoStrings = null;
        shopStrings = null;
        creditsStrings = null;
        miscStrings = null;
        menuStrings = null;
        freeMemory();
        try {
            menuStrings = loadStrings("/menu.bin");
            miscStrings = loadStrings("/misc.bin");
            creditsStrings = loadStrings("/credits.bin");
            shopStrings = loadStrings("/shop.bin");
            infoStrings = loadStrings("/info.bin");
            stageNames = loadStrings("/stages.bin");
            monsterNames = loadStrings("/monsters.bin");
            bossNames = loadStrings("/bosses.bin");
        } catch (IOException e) {}
        if (appVersion == null) {
            appVersion = mainApp.getAppProperty("MIDlet-Version");
        }
        // Fills the application version into the misc text that shows it.
        miscStrings[3] = replace(miscStrings[3], "%version%", appVersion);
    }

    private SpriteSheet loadSprites(int width, int height, int colShift) throws IOException {
        // Reads the next image from the open resource and cuts it into frames of the given size.
        return new SpriteSheet(readImage(), width, height, colShift);
    }

    // draws the image line by line, shifting each line by the wave table
    private static void drawWave(Graphics g, Image image, int x, int y, int[] offsets, int index) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Rows go from the bottom up, and the table index falls by one per row. The bottom row
        // uses offset index, rows above with a negative index are drawn unshifted, and rows whose
        // index has reached the table length are not drawn. As index grows, the undrawn part
        // climbs until the whole bar is gone.
        while (--height >= 0) {
            int rowX = x;
            if (index < offsets.length) {
                if (index >= 0) {
                    rowX += offsets[index];
                }
                g.setClip(rowX, y + height, width, 1);
                g.drawImage(image, rowX, y, 20);
            }
            index--;
        }
    }

    /**
     * Draws the image one row at a time, shifting row r by the table entry r places after start
     * and wrapping at the end. Advancing start each tick makes the rows ripple sideways.
     */
    private static void drawWobble(Graphics g, Image image, int x, int y, int[] offsets, int start) {
        int width = image.getWidth();
        int height = image.getHeight();
        int index = start;
        for (int row = 0; row < height; row++) {
            if (index >= offsets.length) {
                index = 0;
            }
            int rowX = offsets[index] + x;
            g.setClip(rowX, y + row, width, 1);
            g.drawImage(image, rowX, y, 20);
            index++;
        }
    }

    /**
     * Draws the current screen, then the softkey icons. Many screens redraw their static parts
     * only while fullRedraw or menuRedraw is positive, and only the moving parts on other frames.
     */
    public final void paintScreen(Graphics g) {
        g.setClip(0, 0, 240, 299);
        String priceText = null;
        boolean redraw = fullRedraw > 0 || menuRedraw > 0;
        switch (screen) {
            case 0:
                drawHud(g);
                drawField(g, true);
                break;
            case 10:
            case 15:
            case 20:
            case 32: {
                drawHud(g);
                // The field is drawn only once the curtain has started to open.
                if (panelYCur < 281) {
                    drawField(g, false);
                }
                // The title fills a curtain centred near y 158 whose height is panelYCur. At 281
                // it covers the whole field below the HUD, and at 0 it has shrunk to nothing at y
                // 158.
                g.setClip(0, 18 + (281 - panelYCur >> 1), 240, panelYCur);
                drawTitle(g, true);
                // The band is centred on y 158 and grows or shrinks around that line.
                int y = 158 - (panelHeightCur >> 1);
                drawBand(g, y, panelHeightCur);
                if (screen == 32) {
                    drawWrappedText(g, miscStrings[44], textSize, 120, y + 5, 1);
                    break;
                }
                g.drawImage(textBar, textX, y + 4, 20);
                break;
            }
            case 11:
            case 12:
            case 13:
            case 14: {
                drawTitle(g, false);
                drawHud(g);
                drawBand(g, 123, 70);
                font.drawString(g, miscStrings[1], 120, 127, 17);
                if (screen == 12 || screen == 13) {
                    g.drawImage(textBar, textX, 158, 20);
                    if (!skipPressed) {
                        g.setClip(0, 0, 240, 299);
                        font.drawString(g, miscStrings[38], 120, 235, 17);
                    }
                }
                // Shows score minus the bonus still to reveal, so the total climbs line by line.
                String total = replaceNumber(miscStrings[8], "%n%", score - bonusTotal);
                font.drawString(g, miscStrings[7], 8, 177, 20);
                font.drawString(g, total, 232, 177, 24);
                break;
            }
            case 30:
                drawTitle(g, false);
                drawBand(g, 137, 43);
                font.drawString(g, creditsStrings[creditIdx << 1], 120, 141, 17);
                g.drawImage(textBar, textX, 164, 20);
                break;
            case 31:
                drawTitle(g, false);
                // The table is drawn only on full redraws. The new entry's row goes into textBar,
                // which is wobbled on every frame.
                if (fullRedraw > 0) {
                    drawBand(g, 116, 113);
                }
                if (fullRedraw > 0) {
                    drawTextBar(null, 20);
                    for (int column = 0; column < scoreColumnX.length; column++) {
                        int label = scoreColumnLabels[column];
                        int x = scoreColumnX[column];
                        font.drawString(g, miscStrings[label], x, 120, 17);
                        int row = 0;
                        int y = 141;
                        while (row < 5) {
                            String cell = "";
                            switch (label) {
                                case 39:
                                    cell = Integer.toString(row + 1);
                                    break;
                                case 40: {
                                    int progress;
                                    // Progress was stored as level*4+stage, so 11 reads as level 2
                                    // stage 3 and is shown as 3 and 4. Level 5 shows its own text.
                                    int rowLevel = (progress = highStages[row]) / 4;
                                    int rowStage = progress - rowLevel * 4;
                                    if (rowLevel == 5) {
                                        cell = miscStrings[42];
                                        break;
                                    }
                                    cell = replaceNumbers(miscStrings[43], new String[]{"%level%", "%stage%"},
                                            new int[]{rowLevel + 1, rowStage + 1});
                                    break;
                                }
                                case 41:
                                    cell = replaceNumber(miscStrings[8], "%n%", highScores[row]);
                                    break;
                                default:
                                    break;
                            }
                            if (row == highRank) {
                                font.drawString(textBarGraphics, cell, x, 0, 17);
                            } else {
                                font.drawString(g, cell, x, y, 17);
                            }
                            row++;
                            y += 18;
                        }
                    }
                }
                if (highRank < 5) {
                    drawWobble(g, textBar, 0, 141 + 18 * highRank, animSteps, waveFrame);
                }
                break;
            case 35:
            case 36:
                drawTitle(g, false);
                drawHud(g);
                // Item slots show the price, or a locked text for blocked items, or an unavailable
                // text.
                if (shopSlot != 0 && shopSlot != 8) {
                    priceText = replaceNumber(miscStrings[8], "%n%", prices[shopSlot]);
                    if (itemBlocked[shopSlot]) {
                        priceText = miscStrings[10];
                    } else if (!itemAvail[shopSlot]) {
                        priceText = miscStrings[11];
                    }
                }
                if (redraw) {
                    drawBand(g, 97, 123);
                    if (screen == 35) {
                        font.drawString(g, miscStrings[9], 120, 101, 17);
                    } else {
                        font.drawString(g, miscStrings[12], 120, 101, 17);
                    }
                    font.drawString(g, shopStrings[shopSlot], 120, 188, 17);
                    if (shopSlot != 0 && shopSlot != 8) {
                        font.drawString(g, priceText, 120, 204, 17);
                    }
                    if (screen == 36) {
                        int textHeight = textSize[1];
                        int y = 152 - (textHeight >> 1);
                        g.setColor(-16777216);
                        g.fillRect(0, y - 4, 240, textHeight + 5);
                        g.setColor(-6250336);
                        g.drawRect(-1, y - 5, 242, textHeight + 5 + 1);
                        drawWrappedText(g, infoStrings[shopSlot], textSize, 120, y, 1);
                    }
                }
                g.setClip(0, 0, 240, 299);
                if (screen == 35) {
                    g.setColor(-15066598);
                    g.fillRect(0, 145, 240, 15);
                    shopItemSprites.draw(g, 104, 136, shopSlot);
                    // The arrows move in and out by the ARROW_BOUNCE offset.
                    iconSprites.draw(g, 20 - arrowAnim.value, 145, 10);
                    iconSprites.draw(g, 206 + arrowAnim.value, 145, 11);
                }
                break;
            case 40: {
                drawTitle(g, false);
                if (fullRedraw == 0) {
                    break;
                }
                drawBand(g, 116, 112);
                int row = 0;
                int y = 125;
                while (row < 6) {
                    int label = resultLabels[row];
                    int value = 0;
                    String text = null;
                    switch (label) {
                        case 20:
                            text = replaceNumber(miscStrings[8], "%n%", stageGain);
                            break;
                        case 24:
                            value = totalHunted;
                            break;
                        case 25:
                            value = totalEscaped;
                            break;
                        case 26:
                            value = totalRescued;
                            break;
                        case 27:
                            // Accuracy is hits over attempts in percent, with integer division: 45
                            // of 60 gives 75. With no attempts it shows 0.
                            if (attemptCount > 0) {
                                value = hitCount * 100 / attemptCount;
                            } else {
                                value = 0;
                            }
                            text = replaceNumber(miscStrings[23], "%pc%", value);
                            break;
                        case 28:
                            text = replaceNumber(miscStrings[8], "%n%", score);
                            break;
                        default:
                            break;
                    }
                    if (text == null) {
                        text = Integer.toString(value);
                    }
                    font.drawString(g, miscStrings[label], 8, y, 20);
                    font.drawString(g, text, 232, y, 24);
                    y += statSpacing[row++];
                }
                break;
            }
            case 50:
            case 52: {
                if (fullRedraw == 0) {
                    break;
                }
                g.setColor(-16777216);
                g.fillRect(0, 0, 240, 299);
                int textIndex;
                // The ending text depends on whether the hardest difficulty was beaten. Screen 50
                // shows the text before the parade.
                if (screen == 52) {
                    if (difficulty == 2) {
                        textIndex = 36;
                    } else {
                        textIndex = 37;
                    }
                } else {
                    textIndex = 34;
                }
                String text = miscStrings[textIndex];
                wrapText(text, 224, textSize);
                int y = 149 - (textSize[1] >> 1);
                drawWrappedText(g, text, textSize, 120, y, 1);
                break;
            }
            case 51:
                g.setColor(-16777216);
                g.fillRect(0, 0, 240, 299);
                font.drawString(g, miscStrings[35], 120, 60, 17);
                g.drawImage(textBar, textX, 230, 20);
                // Once the parade monster has left phase 0, it is kept above y 205 so it does not
                // cover the banner.
                if (paradeMonster.state != 0) {
                    g.setClip(0, 0, 240, 205);
                }
                paradeMonster.draw(g, paradeMonster.x, false);
                break;
            case 70:
            case 71: {
                drawTitle(g, false);
                // The panel fits the menu and, if there is one, the wrapped subtitle. It is
                // centred on y 172.
                panelHeightCur = totalHeight + 8;
                // In the difficulty menu the subtitle shows the number of levels of the
                // highlighted difficulty.
                if (menuId == 9) {
                    subtitle = replaceNumber(miscStrings[45], "%n%", LEVELS_PER_DIFFICULTY[menuIndex]);
                }
                if (subtitle != null) {
                    wrapText(subtitle, 224, textSize);
                    panelHeightCur += textSize[1] + 12;
                }
                int top = 172 - (panelHeightCur >> 1);
                int y = top + 5;
                if (redraw) {
                    drawBand(g, top, panelHeightCur);
                    if (subtitle != null) {
                        drawWrappedText(g, subtitle, textSize, 120, y + totalHeight + 12, 1);
                    }
                    drawMenu(g, 120, y);
                }
                // Menu rows are one font line plus 3 pixels apart.
                int barY = y + menuIndex * (3 + font.lineHeight);
                if (screen == 70) {
                    drawWobble(g, textBar, 0, barY, animSteps, waveFrame);
                    break;
                }
                // The row is refilled with the band colour before the wipe is drawn over it.
                g.setColor(-15066598);
                g.fillRect(0, barY, 240, 15);
                drawWave(g, textBar, 0, barY, waveOffsets, waveFrame);
                break;
            }
            case 72: {
                drawTitle(g, false);
                if (!redraw) {
                    break;
                }
                panelHeightCur = boxHeight + 8;
                int top = 172 - (panelHeightCur >> 1);
                drawBand(g, top, panelHeightCur);
                drawPage(g, 8, top + 5, 1);
                int upY = top - 20;
                int downY = top + panelHeightCur + 5;
                int arrows;
                // Bit 1 of the scroll state shows the up arrow, and bit 2 the down arrow.
                if (((arrows = getScrollState()) & 1) > 0) {
                    iconSprites.draw(g, 113, upY, 8);
                }
                if ((arrows & 2) > 0) {
                    iconSprites.draw(g, 113, downY, 9);
                }
                break;
            }
            case 80:
                g.setColor(-16777216);
                g.fillRect(0, 0, 240, 299);
                font.drawString(g, miscStrings[33], 120, 149, 3);
                break;
            case 90:
                if (logoIndex >= 0 && logoReady) {
                    // While loader step 1 runs, the splash image is centred on its own background
                    // colour.
                    if (loadStep == 1) {
                        g.setColor(LOGO_COLORS[logoIndex]);
                        g.fillRect(0, 0, 240, 299);
                        int x = 240 - splashImage.getWidth() >> 1;
                        int y = 299 - splashImage.getHeight() >> 1;
                        g.drawImage(splashImage, x, y, 20);
                        break;
                    }
                    if (loadStep >= 3) {
                        drawTitle(g, true);
                        g.setColor(-1);
                        g.drawRect(40, 239, 159, 15);
                        int progress;
                        // Progress adds the loader step, the sounds and the monster files read,
                        // reaching 25 with a full 156-pixel bar just before the last step. At step
                        // 3 with nothing read it is 0, and the colour index is clamped to the last
                        // entry.
                        int width = (progress = loadStep + soundsLoaded + resourceProgress + monstersLoaded - 3) * 156 / 25;
                        int colorIndex;
                        if ((colorIndex = 25 - progress) >= loadingColors.length) {
                            colorIndex = loadingColors.length - 1;
                        }
                        g.setColor(loadingColors[colorIndex]);
                        g.fillRect(42, 241, width, 12);
                        font.drawString(g, miscStrings[6], 120, 259, 17);
                        break;
                    }
                    if (loadStep > 1) {
                        drawTitle(g, true);
                    }
                }
                break;
            default:
                break;
        }
        g.setClip(0, 0, 240, 299);
        // Softkey icons stay hidden while keys are blocked by graceTimer.
        if (graceTimer <= 0) {
            int left = getSoftkeyIcon(0);
            int right = getSoftkeyIcon(1);
            if (left >= 0) {
                iconSprites.drawFrameClipped(g, 2, 282, SOFTKEY_ICONS[left], false);
            }
            if (right >= 0) {
                iconSprites.drawFrameClipped(g, 224, 282, SOFTKEY_ICONS[right], false);
            }
        }
        if (fullRedraw > 0) {
            fullRedraw--;
        }
        if (menuRedraw > 0) {
            menuRedraw--;
        }
    }

    /**
     * Draws the menu background and the title band, on full redraws only unless always is set.
     */
    private void drawTitle(Graphics g, boolean always) {
        if (!always && fullRedraw == 0) {
            return;
        }
        g.drawImage(menuBg, 0, 0, 20);
        if (titleIndex >= 0) {
            drawBand(g, 26, 20);
            font.drawString(g, menuStrings[titleIndex], 120, 30, 17);
        }
    }

    /**
     * Paints the field from the top row down. Each row's fill colour (0 means none) goes first,
     * then the layer tile and its animation. After layer l, lane l's monsters are drawn on their
     * line, and the front parts of lane l-1 are drawn over layer l. Projectiles are drawn in two
     * passes, around the hunters.
     */
    private void drawField(Graphics g, boolean withHunters) {
        int[] colors = MapData.LAYER_COLORS[mapIdx];
        int[] layerY = MapData.LAYER_Y[mapIdx];
        for (int row = 0; row <= 4; row++) {
            g.setClip(0, 18, 240, 281);
            int color;
            if ((color = colors[row]) != 0) {
                g.setColor(color);
                g.fillRect(0, rowY[row] + 18, 240, rowH[row]);
            }
            if (row != 0) {
                int layer = row - 1;
                int y = layerY[layer];
                bgTiles.draw(g, 0, y + 18, layer);
                if (!layerAnims[layer].done) {
                    bgAnimTiles.draw(g, 0, y + 18 + MapData.ANIM_OFFSETS[mapIdx][layer], layerAnims[layer].value);
                }
                if (layer < 3) {
                    Monster.drawLane(g, layer, rowOffsets[layer]);
                }
                if (layer - 1 >= 0) {
                    Monster.drawLaneFront(g, layer - 1);
                }
            }
        }
        Projectile.drawAll(g, false);
        if (withHunters) {
            drawHunter(g, leftLane);
            drawHunter(g, rightLane);
        }
        Projectile.drawAll(g, true);
        g.setClip(0, 0, 240, 299);
        // Boss health and the combo counter are drawn only during play, not behind the intro
        // banners.
        if (screen != 0) {
            return;
        }
        if (stage == 3) {
            // boss health bar
            iconSprites.draw(g, 2, 282, 4);
            iconSprites.draw(g, 114, 282, 4);
            g.setClip(0, 0, 240, 299);
            g.setColor(-7368817);
            g.fillRect(3, 282, 123, 1);
            g.setColor(-10395295);
            g.fillRect(3, 295, 123, 1);
            g.setColor(-16777216);
            g.fillRect(3, 296, 123, 1);
            g.setColor(-16777216);
            g.fillRect(3, 283, 123, 12);
            // One 4-pixel pip per remaining point of boss health.
            int pips = Monster.boostLeft;
            int x = 4;
            while (--pips >= 0) {
                g.drawImage(bossHealthIcon, x, 284, 20);
                x += 4;
            }
        } else if (comboFlash > 0 && this.comboHits >= 2) {
            // The counter shakes down by the shakeAnim frame after each hit.
            int y = 282 + shakeAnim.value;
            g.setClip(26, y, 71, 12);
            g.drawImage(comboFrame, -64, y, 20);
            int remaining = this.comboHits;
            int x = 26;
            int rest;
            // Digits come out least significant first, each moved left by its own width.
            for (; remaining > 0; remaining = rest) {
                rest = remaining / 10;
                int digit = remaining - rest * 10;
                x -= DIGIT_WIDTHS[digit];
                comboDigitSprites.draw(g, x, y, digit);
            }
        }
    }

    /**
     * Draws a hunter's target reticle and weapon. Hunters with state -1 are not drawn. Reticle
     * frames 0..3 pulse, +4 while busy and +8 while stunned.
     */
    private void drawHunter(Graphics g, Hunter hunter) {
        if (hunter.state == -1) {
            return;
        }
        int x = hunter.getScreenX();
        int y = 18 + hunter.getScreenY();
        if (hunter.state == 0 || hunter.state == 1) {
            int frame = cursorAnim.value;
            if (hunter.delayTimer > 0) {
                frame += 8;
            } else if (hunter.isBusy()) {
                frame += 4;
            }
            targetSprites.draw(g, x, y, frame);
        }
        g.setClip(0, 18, 240, 281);
        Image image;
        int width = (image = weaponImages[hunter.imageIndex]).getWidth();
        int height = image.getHeight();
        // The weapon is drawn from the bottom edge and sinks as the hunter's aim point moves below
        // y 140. At the aim point laneYAt(1050) it has sunk by its height less 20.
        int drawX = hunter.weaponX + hunter.frameOffsetX - (width >> 1);
        int drawY = 299 + hunter.frameOffset - image.getHeight();
        int screenY;
        if ((screenY = hunter.getScreenY()) > 140) {
            drawY += (height - 20) * (screenY - 140) / (laneYAt(1050) - 140);
        }
        // While the hunter's cooldown is positive the effect image for the hunter's effect is drawn at that
        // effect's offset.
        if (hunter.cooldown > 0) {
            g.drawImage(effectImages[hunter.effectIndex], drawX + wepOffsetX[hunter.effectIndex], drawY + wepOffsetY[hunter.effectIndex], 20);
        }
        g.drawImage(image, drawX, drawY, 20);
    }

    private void drawHud(Graphics g) {
        g.drawImage(hudBg, 0, 0, 20);
        // Unlimited ammo (-1) hides the counter.
        if (ammo[this.curWeapon] >= 0) {
            g.setColor(-14738149);
            g.fillRect(178, 4, 19, 9);
            font.drawNumber(g, ammo[this.curWeapon], 196, 4, 24);
        }
        int icon = this.curWeapon;
        // Owned weapons use the second set of four icons.
        if (shopBought[this.curWeapon]) {
            icon += 4;
        }
        weaponIcons.draw(g, 210, 0, icon);
        g.setClip(0, 0, 240, 18);
        // In boss stages the clock replaces the score.
        if (bossSeconds > 0) {
            g.drawImage(timerIcon, 115, 4, 20);
            font.setFilter(DIGITS);
            font.alignment = 2;
            int time = this.bossTimeMs;
            int x = 128;
            // Prints whole seconds as three digits with leading zeros: 175000 ms gives 1, 7, 5 and
            // 50000 gives 0, 5, 0.
            for (int unit = 100000; unit >= 1000; unit /= 10) {
                int digit = time / unit;
                time -= digit * unit;
                g.setClip(0, 0, 240, 18);
                font.drawChar(g, DIGITS[digit], x, 4);
                x += font.fallbackWidth + 1;
            }
            font.alignment = 0;
        } else {
            g.drawImage(scoreIcon, 111, 4, 20);
            hud.draw(g, 119, 4);
        }
        int i = 0;
        int x = 23;
        // Lives already lost show as empty slots, which blink while the hurt flash runs.
        while (i < maxLives) {
            if (i < lives) {
                lifeSprites.draw(g, x, 6, 0);
            } else if (flashToggle) {
                lifeSprites.draw(g, x, 6, 2);
            } else {
                lifeSprites.draw(g, x, 6, 1);
            }
            i++;
            x += 8;
        }
    }

    /**
     * Draws a number key badge with its label. Highlighted badges use the second pulse set.
     * Selected ones also show a marker cut from keyImage above the badge.
     */
    public final void drawKey(Graphics g, int key, int x, int y, boolean highlighted, boolean selected) {
        int frame = pulseAnim.value;
        if (highlighted) {
            frame += KEY_FRAME_COUNT;
        }
        keySprites.draw(g, x, y, frame);
        keyLabels.draw(g, x, y, key - 1);
        if (selected) {
            g.setClip(x - 16, y - 30, 33, 12);
            g.drawImage(keyImage, x - 16 - 81, y - 30 - 0, 20);
        }
    }

    private void showPage(int page) {
        // Wraps the page text to 224 pixels for the base class's page view.
        setPage(page, miscStrings[pageTexts[page]], textSize, 224, 12);
        setScreen(72);
    }

    private void drawTextBar(String text, int align) {
        drawTextBar(text, align, -15066598);
    }

    /**
     * Clears the offscreen text line to the colour and draws the text into it. Align 4 anchors it
     * at the left edge with LEFT|TOP (20), and any other value centres it on x 120 with
     * HCENTER|TOP (17). Null text only clears the line.
     */
    private void drawTextBar(String text, int align, int color) {
        textBarGraphics.setClip(0, 0, 240, 15);
        textBarGraphics.setColor(color);
        textBarGraphics.fillRect(0, 0, 240, 15);
        int x = 120;
        int anchor = 17;
        if (align == 4) {
            anchor = 20;
            x = 0;
        }
        if (text != null) {
            font.drawString(textBarGraphics, text, x, 0, anchor);
        }
    }

    /**
     * Builds the visible item list for a menu id and shows it on screen 70. The language menu
     * lists language names. Other menus take their menuStrings entries, drop entries that do not
     * apply now, and format entries that show values. The highlighted item is drawn into textBar.
     */
    private void openMenu(int menu) {
        canGoBack = false;
        subtitle = null;
        int count = 0;
        String[] items;
        if (menu == 11) {
            count = this.languages.length;
            items = this.languages;
        } else {
            int[] entries;
            items = new String[(entries = menus[menu]).length];
            for (int i = 0; i < entries.length; i++) {
                if (menu == 7) {
                    items[count++] = replaceNumber(menuStrings[21], "%n%", i);
                } else {
                    int entry = entries[i];
                    String text = null;
                    switch (entry) {
                        // Continue appears only while a game is in progress. Entry 20 never
                        // appears, and entry 22 appears once the debug unlock has been used.
                        case 0:
                            if (!roundActive && level <= 0 && stage <= 0) {
                                continue;
                            }
                            break;
                        case 20:
                            continue;
                        case 22:
                            if (!debugUnlocked) {
                                continue;
                            }
                            break;
                        // The invincibility entry shows text 24 while the mode is on and text 25
                        // while it is off.
                        case 24:
                            if (!invincible) {
                                entry = 25;
                            }
                            break;
                        case 31:
                            text = replaceNumber(menuStrings[31], "%n%", debugSound);
                            break;
                        case 32:
                            text = replaceNumbers(menuStrings[32], new String[]{"%level%", "%stage%"},
                                    new int[]{debugLevel + 1, debugStage + 1});
                            break;
                        case 41:
                            if (this.languages != null && this.languages.length > 1) {
                                break;
                            }
                            continue;
                        default:
                            break;
                    }
                    if (text == null) {
                        text = menuStrings[entry];
                    }
                    items[count++] = text;
                }
            }
        }
        // Trims the list to the entries kept.
        String[] shown = new String[count];
        System.arraycopy(items, 0, shown, 0, count);
        // Only these menus let the back key lead to a parent. The language menu allows it only
        // after loading, when there is a menu to return to.
        switch (menu) {
            case 1:
            case 2:
            case 8:
                canGoBack = true;
                break;
            case 3:
                if (level <= 0 && stage <= 0) {
                    break;
                }
                subtitle = replaceNumbers(miscStrings[5], new String[]{"%level%", "%stage%"}, new int[]{level + 1, stage + 1});
                break;
            case 4:
                subtitle = miscStrings[4];
                break;
            case 11:
                canGoBack = loaded;
                break;
            default:
                break;
        }
        setMenu(menu, shown);
        // Highlights the current setting: sound off, vibration off, or the middle difficulty.
        if (menu == 5 && soundVolume == 0) {
            selectMenuString(6);
        } else if (menu == 10 && !vibrationEnabled) {
            selectMenuString(40);
        } else if (menu == 9) {
            selectMenuString(35);
        }
        setScreen(70);
        drawTextBar(this.items[menuIndex], 1);
        selectedIndex = -1;
    }

    /**
     * Starts the closing parade from the first monster type, with 800 ms of key lockout.
     */
    private void startParade() {
        paradeIndex = 0;
        graceTimer = 800;
        setScreen(50);
    }

    /**
     * Handles events from the base menu and page code. Event 0 or 1 means the highlight moved, 2
     * an item was chosen, 3 back, 4 or 5 a full redraw, 6 a page closed and 7 the debug unlock.
     * Choices are found by menu id and by the menuStrings index of the chosen text.
     */
    public final void onMenuEvent(int event, int index) {
        events: switch (event) {
            case 0:
            case 1:
                drawTextBar(items[menuIndex], 1);
                menuRedraw = 2;
                return;
            case 2: {
                if (menuId == 8 && menuIndex == 1) {
                    playSound(debugSound, 1);
                    return;
                }
                closeMenu();
                // Before loading completes, and for the yes of the exit question, the choice acts
                // at once without the wipe.
                if (!loaded || menuId == 3 && menuIndex == 0) {
                    this.selectedIndex = index;
                }
                // first confirmation only starts the selection animation
                if (this.selectedIndex < 0) {
                    this.selectedIndex = index;
                    waveFrame = 0;
                    setScreen(71);
                    return;
                }
                if (menuId == 11) {
                    localeCode = locales[index];
                    if (loaded) {
                        loadTexts();
                        openMenu(2);
                        return;
                    }
                    setScreen(90);
                    return;
                }
                String chosen = items[index];
                int id = menuStrings.length;
                // Finds the chosen item's menuStrings index by reference, which works because
                // openMenu stores the same String objects. Formatted entries give -1, so menus
                // that have them switch on index instead.
                while (--id >= 0 && chosen != menuStrings[id]) {}
                menu: switch (menuId) {
                    case 0:
                        switch (id) {
                            case 0:
                                forcedMap = -1;
                                stopSound();
                                // Continue resumes a paused round after an 800 ms hold, or returns
                                // to an open shop. For a game restored between stages it opens the
                                // shop panel first.
                                if (roundActive) {
                                    resumeDelay = 800;
                                    setScreen(0);
                                    break;
                                }
                                if (shopOpen) {
                                    openShop(0);
                                    break;
                                }
                                setSubState(7);
                                break;
                            case 1:
                                forcedMap = -1;
                                // With a game in progress, a new game first asks for confirmation
                                // in menu 4.
                                if (!roundActive && level <= 0 && stage <= 0) {
                                    openMenu(9);
                                    break;
                                }
                                openMenu(4);
                                break;
                            case 2:
                                openMenu(1);
                                break;
                            case 3:
                                openMenu(2);
                                break;
                            // The exit question opens with no highlighted.
                            case 4:
                                openMenu(3);
                                selectMenuString(9);
                                break events;
                            case 7:
                                showPage(4);
                                break;
                            case 20:
                                openMenu(7);
                                break;
                            case 22:
                                openMenu(8);
                                break;
                            default:
                                break events;
                        }
                        break;
                    case 1:
                        showPage(index);
                        break events;
                    case 2:
                        switch (id) {
                            case 15:
                                creditIdx = 0;
                                setSubState(10);
                                break events;
                            case 16:
                                setScreen(31);
                                break;
                            case 17:
                                openMenu(6);
                                selectMenuString(9);
                                break;
                            case 19:
                                openMenu(5);
                                break;
                            case 38:
                                openMenu(10);
                                break;
                            case 41:
                                openMenu(11);
                                break;
                            default:
                                break events;
                        }
                        break;
                    case 3:
                        switch (id) {
                            case 8:
                                quit();
                                break menu;
                            case 9:
                                openMenu(0);
                                selectMenuString(4);
                                break;
                            default:
                                break;
                        }
                        break events;
                    case 4:
                        switch (id) {
                            case 8:
                                forcedMap = -1;
                                openMenu(9);
                                break menu;
                            case 9:
                                openMenu(0);
                                selectMenuString(1);
                                break;
                            default:
                                break;
                        }
                        break events;
                    case 5:
                        switch (id) {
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
                        if (loaded) {
                            openMenu(2);
                            selectMenuString(19);
                            break events;
                        }
                        setScreen(90);
                        break events;
                    case 6:
                        switch (id) {
                            case 8:
                                System.arraycopy(defaultScores, 0, highScores, 0, 5);
                                System.arraycopy(zeros, 0, highStages, 0, 5);
                                break;
                            case 9:
                                break;
                            default:
                                break events;
                        }
                        openMenu(2);
                        selectMenuString(17);
                        break events;
                    // Starts a game on the chosen map at difficulty 1. hurtPlayer takes no lives
                    // while a map is forced.
                    case 7:
                        forcedMap = index;
                        newGame(true, 1);
                        break events;
                    // Index 0 starts at the debug level and stage in the shop with 10000 points, 1
                    // plays the debug sound (handled above), 2 toggles invincibility and 3 starts
                    // the parade.
                    case 8:
                        switch (index) {
                            case 0:
                                forcedMap = -1;
                                newGame(false, 1);
                                level = debugLevel;
                                stage = debugStage;
                                score = 10000;
                                shopOpen = false;
                                updateShop();
                                openShop(0);
                                return;
                            case 2:
                                invincible = !invincible;
                                break;
                            case 3:
                                startParade();
                                return;
                            default:
                                break;
                        }
                        openMenu(8);
                        break;
                    case 9:
                        newGame(true, index);
                        break events;
                    case 10:
                        switch (id) {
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
                        openMenu(2);
                        selectMenuString(38);
                        break events;
                    default:
                        break;
                }
                return;
            }
            case 3: {
                // Back goes to the main menu, or to options from the language menu, and highlights
                // the entry that led here.
                if (!canGoBack) {
                    return;
                }
                int selection = -1;
                int parent = 0;
                switch (menuId) {
                    case 1:
                        selection = 2;
                        break;
                    case 2:
                        selection = 3;
                        break;
                    case 8:
                        selection = 22;
                        break;
                    case 11:
                        selection = 41;
                        parent = 2;
                        break;
                    default:
                        break;
                }
                openMenu(parent);
                if (selection >= 0) {
                    selectMenuString(selection);
                    return;
                }
                break;
            }
            case 4:
            case 5:
                fullRedraw = 2;
                return;
            // Closing page 4 returns to the main menu. Other pages return to the help menu with
            // their entry highlighted.
            case 6:
                closeMenu();
                if (pageId == 4) {
                    openMenu(0);
                    selectMenuString(7);
                    return;
                }
                openMenu(1);
                selectMenuString(pageTitles[pageId]);
                break;
            // Unlocks the debug entry only while the main menu is showing, and rebuilds the menu
            // so the entry appears.
            case 7:
                if (screen == 70 && menuId == 0) {
                    debugUnlocked = true;
                    openMenu(0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Highlights the item whose text is menuStrings[index] and redraws the bar for whatever ended
     * up highlighted.
     */
    private void selectMenuString(int index) {
        super.selectMenuItem(menuStrings[index]);
        drawTextBar(items[menuIndex], 1);
    }

    private void setMenuIndex(int index) {
        this.menuIndex = index;
        drawTextBar(items[this.menuIndex], 1);
    }

    /**
     * Drains every queued key action each tick and handles it by screen. In a round, number keys
     * act on the monster or projectile carrying that key, or swing empty when none has it.
     */
    private void handleInput() {
        int action;
        while ((action = nextAction()) != 0) {
            switch (screen) {
                case 0: {
                    int slot;
                    // Number keys do nothing while weapon 3 is in use.
                    if ((slot = indexOf(keyBits, action)) >= 0 && curWeapon != 3) {
                        Monster monster;
                        // A monster with the key comes before a projectile with it.
                        if ((monster = Monster.findByKey(itemIds[slot])) != null) {
                            targetMonster(monster);
                            continue;
                        }
                        Projectile projectile;
                        if ((projectile = Projectile.findByKey(itemIds[slot])) != null) {
                            targetProjectile(projectile);
                            continue;
                        }
                        swingEmpty();
                        continue;
                    }
                    // Action 32 sends both hunters back to their places.
                    if (action == 32) {
                        positionHunter(leftLane);
                        positionHunter(rightLane);
                        continue;
                    }
                    // Action 1 switches to weapon 3 and fires it when any of its ammo is left.
                    if (action == 1 && curWeapon != 3 && ammo[3] > 0) {
                        setWeapon(3);
                        pickHunter(null, null).fire();
                    }
                    continue;
                }
                case 12:
                case 13:
                    if (action == 1 && !skipPressed) {
                        skipPressed = true;
                    }
                    continue;
                case 35:
                    if (action == 4096) {
                        openShop(--shopSlot);
                        continue;
                    }
                    if (action == 8192) {
                        openShop(++shopSlot);
                        continue;
                    }
                    // Actions 4096 and 8192 step through the shop slots with wrap-around. 16384
                    // buys when the slot is affordable and available.
                    if (action == 16384 && prices[shopSlot] <= score && itemAvail[shopSlot]) {
                        buySelected();
                    }
                    continue;
                case 70:
                    if (menuId == 8) {
                        if (menuIndex == 0) {
                            if (action == 4096) {
                                // Level and stage step together as one counter, clamped at level 0
                                // stage 0 and at level 4 stage 3. openMenu rebuilds the label with
                                // the new values.
                                if (--debugStage < 0) {
                                    debugStage = 3;
                                    if (--debugLevel < 0) {
                                        debugStage = 0;
                                        debugLevel = 0;
                                    }
                                }
                                openMenu(8);
                                continue;
                            }
                            if (action == 8192) {
                                if (++debugStage > 3) {
                                    debugStage = 0;
                                    if (++debugLevel >= 5) {
                                        debugStage = 3;
                                        debugLevel = 4;
                                    }
                                }
                                openMenu(8);
                            }
                            continue;
                        }
                        // The sound id wraps through 0..7. The rebuilt menu resets the highlight,
                        // so it is put back on the sound entry.
                        if (menuIndex == 1) {
                            if (action == 4096) {
                                if (--debugSound < 0) {
                                    debugSound = 7;
                                }
                                openMenu(8);
                                setMenuIndex(1);
                                continue;
                            }
                            if (action == 8192) {
                                if (++debugSound >= 8) {
                                    debugSound = 0;
                                }
                                openMenu(8);
                                setMenuIndex(1);
                            }
                        }
                    }
                    continue;
                case 80:
                    if (action == 1) {
                        resumeRequested = true;
                    }
                    continue;
                case 90:
                    stopSound();
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Buys the shop slot on screen. Slot 0 leaves the shop for the next stage and slot 8 opens the
     * main menu, but neither acts while the HUD counter is still rolling. Other slots take the
     * price, apply the item, clamp ammo, lock one-time items and refresh availability.
     */
    private void buySelected() {
        if (shopSlot == 0 || shopSlot == 8) {
            if (hud.dirty) {
                return;
            }
            stopSound();
        }

        if (shopSlot == 0) {
            setSubState(9);
            return;
        }

        if (shopSlot == 8) {
            openMenu(0);
            return;
        }

        // The price is taken at once and the HUD counts down to the new score.
        score -= prices[shopSlot];
        hud.countTo(score);

        int weapon;
        if ((weapon = slotAmmoWeapon[shopSlot]) >= 0) {
            ammo[weapon] += ammoPerPurchase[weapon];
        }

        switch (shopSlot) {
            case 1:
                lives++;
                break;
            case 2:
                maxLives++;
                lives = maxLives;
                break;
            case 3:
                shopBought[1] = true;
                ammo[1] = firstAmmo[1];
                break;
            case 4:
                shopBought[2] = true;
                ammo[2] = firstAmmo[2];
                break;
            default:
                break;
        }

        // Ammo stops at the weapon's cap: 180 plus 50 gives 230, which is cut to 200, and
        // updateShop then marks that ammo slot unavailable.
        if (weapon >= 0 && ammo[weapon] > caps[weapon]) {
            ammo[weapon] = caps[weapon];
        }

        // Slots 3 and 4 lock after purchase, and the other slots clear their lock.
        itemBlocked[shopSlot] = itemFlags[shopSlot];

        updateShop();

        openShop(shopSlot);
    }

    /**
     * Shows a shop slot, wrapping -1 to 8 and 9 to 0. Browsing a weapon slot equips that weapon;
     * other slots equip the best owned weapon. The score counter is set only on the first opening,
     * so a roll already running carries on while browsing.
     */
    private void openShop(int slot) {
        bossSeconds = 0;

        this.shopSlot = slot;
        if (this.shopSlot < 0) {
            this.shopSlot = 8;
        }
        if (this.shopSlot >= 9) {
            this.shopSlot = 0;
        }

        int weapon;
        if ((weapon = slotShownWeapon[this.shopSlot]) >= 0) {
            setWeapon(weapon);
        } else {
            selectBestWeapon();
        }

        if (!shopOpen) {
            hud.set(score);
        }

        shopOpen = true;

        setScreen(35);
    }

    /**
     * Works out what each slot offers now. A life needs a lost life, and extra maximum life stops
     * at 9. Weapon ammo needs the weapon to be owned and is blocked at the cap. Owning a weapon
     * locks its purchase slot.
     */
    private void updateShop() {
        for (int i = 0; i < 9; i++) {
            itemAvail[i] = true;
        }

        itemAvail[1] = lives < maxLives;
        itemAvail[2] = maxLives < 9;
        itemAvail[6] = itemBlocked[3] = shopBought[1];
        itemAvail[7] = itemBlocked[4] = shopBought[2];

        for (int i = 0; i < 9; i++) {
            int weapon;
            if ((weapon = slotAmmoWeapon[i]) >= 0 && ammo[weapon] >= caps[weapon]) {
                itemAvail[i] = false;
            }
            itemAvail[i] = itemAvail[i] && !itemBlocked[i];
        }
    }

    /**
     * Picks the owned weapon with any ammo, unlimited counting, that ranks highest in rankOrder,
     * and switches only when it differs from the current one.
     */
    private void selectBestWeapon() {
        int bestWeapon = -1;
        for (int i = 0; i < 4; i++) {
            if (ammo[i] != 0 && (bestWeapon < 0 || rankOrder[i] > rankOrder[bestWeapon])) {
                bestWeapon = i;
            }
        }
        if (curWeapon != bestWeapon) {
            setWeapon(bestWeapon);
        }
    }

    /**
     * Equips a weapon. Two-handed weapon 2 goes to both hunters: an unarmed hunter takes over from
     * the other when that one is on its half of the field. Leaving weapon 2 splits the pair: a
     * busy hunter, or the one with less to wait, or else the right-hand hunter keeps the new
     * weapon, and the other lowers its weapon. Weapon 3 leaves its hunter not ready.
     */
    private void setWeapon(int weapon) {
        boolean wasTwoHanded = this.curWeapon < 0 ? false : twoHanded[this.curWeapon];
        boolean nowTwoHanded = twoHanded[weapon];

        this.curWeapon = weapon;

        if (nowTwoHanded) {
            if (!leftLane.isArmed() && rightLane.x < 600) {
                leftLane.takeOver(rightLane);
            } else if (!rightLane.isArmed() && leftLane.x > 600) {
                rightLane.takeOver(leftLane);
            }

            leftLane.setWeapon(weapon);
            rightLane.setWeapon(weapon);

            positionHunter(leftLane);
            positionHunter(rightLane);
            return;
        }

        Hunter targetLane;
        if (wasTwoHanded) {
            // the pair splits: pick which hunter keeps the weapon
            if (leftLane.isBusy() || rightLane.isBusy()) {
                if (leftLane.isBusy() && !rightLane.isBusy()) {
                    targetLane = leftLane;
                } else if (!leftLane.isBusy() && rightLane.isBusy()) {
                    targetLane = rightLane;
                } else {
                    int leftWait = leftLane.getWaitTime();
                    int rightWait = rightLane.getWaitTime();
                    if (leftWait < rightWait) {
                        targetLane = leftLane;
                    } else if (rightWait < leftWait) {
                        targetLane = rightLane;
                    } else {
                        targetLane = spareLane;
                    }
                }
            } else {
                targetLane = spareLane;
            }

            if (targetLane != leftLane) {
                leftLane.lowerWeapon(weapon == 3);
            } else {
                rightLane.lowerWeapon(weapon == 3);
            }
        } else if (leftLane.isArmed()) {
            targetLane = leftLane;
        } else {
            targetLane = rightLane;
        }

        if (weapon == 3) {
            targetLane.started = false;
        }

        targetLane.setWeapon(weapon);
        positionHunter(targetLane);
    }

    private void positionHunter(Hunter hunter) {
        // A hunter goes to the middle at 600 when its partner is unarmed. Otherwise the left one
        // goes to 375 and the right one to 825.
        if (hunter == leftLane) {
            if (!rightLane.isArmed()) {
                hunter.moveTo(600, 500);
                return;
            }
            hunter.moveTo(375, 500);
            return;
        }
        if (!leftLane.isArmed()) {
            hunter.moveTo(600, 500);
            return;
        }
        hunter.moveTo(825, 500);
    }

    /**
     * Returns the last index holding the value, or -1 when none does.
     */
    private static int indexOf(int[] values, int value) {
        int i = values.length;
        while (--i >= 0 && value != values[i]) {}
        return i;
    }

    /**
     * Chooses the hunter to act on a monster, a projectile or nothing. An unarmed left hunter
     * gives the right one. When both are idle, the target's rating for each decides: the left
     * hunter only when its rating is lower, ties going right. When the left one is busy, the right
     * one acts if idle or if the left one waits less. In all other cases the left hunter acts.
     */
    private Hunter pickHunter(Monster monster, Projectile projectile) {
        Hunter targetLane;
        if (!leftLane.isArmed()) {
            targetLane = this.rightLane;
        } else {
            if (this.rightLane.isArmed()) {
                if (!leftLane.isBusy() && !this.rightLane.isBusy()) {
                    int leftRating = 0;
                    int rightRating = 0;
                    if (monster != null) {
                        leftRating = monster.evaluate(this, leftLane);
                        rightRating = monster.evaluate(this, this.rightLane);
                    } else if (projectile != null) {
                        leftRating = projectile.evaluate(leftLane);
                        rightRating = projectile.evaluate(this.rightLane);
                    }
                    if (leftRating >= rightRating) {
                        if (rightRating < leftRating) {
                            return this.rightLane;
                        }
                        return spareLane;
                    }
                } else if (leftLane.isBusy()) {
                    if (!this.rightLane.isBusy()) {
                        return this.rightLane;
                    }
                    if (leftLane.getWaitTime() < this.rightLane.getWaitTime()) {
                        return this.rightLane;
                    }
                }
            }
            targetLane = leftLane;
        }
        return targetLane;
    }

    private void targetMonster(Monster monster) {
        // A monster that is already targeted is not given to a second hunter.
        if (monster.target != null) {
            return;
        }

        Hunter hunter;

        if ((hunter = pickHunter(monster, null)) != null) {
            // The time the hunter needs to reach the monster gives the aim point and the length of the move.
            int interceptTime = monster.evaluate(this, hunter);

            hunter.attack(monster, monster.aimAt(interceptTime), monster.getRow(), interceptTime);
        }
    }

    private void targetProjectile(Projectile projectile) {
        // A projectile already being shot at is not taken again.
        if (projectile.anchor != null) {
            return;
        }

        Hunter hunter;

        if ((hunter = pickHunter(null, projectile)) != null) {
            hunter.shoot(projectile);
        }
    }

    private void swingEmpty() {
        Hunter targetLane;
        // A key with no owner still swings a hunter. It breaks bonus 2 and counts as an attempt.
        if ((targetLane = pickHunter(null, null)) != null) {
            noMiss = false;
            targetLane.swing(true);
            attemptCount++;
        }
    }

    /**
     * Handles monster events. Event 1: a boss comes back on another lane, a harmless monster
     * counts for bonus 3, and a hurting one costs a life. Event 2 hurts and breaks bonus 3, event
     * 3 throws a projectile, and event 4 either ends a boss fight or scores a normal monster.
     */
    public final void onMonsterEvent(int event, Monster monster) {
        switch (event) {
            case 1:
                if (monster.boosted) {
                    // bosses come back on another lane
                    int lane;
                    // Types 2 and 6 pick a new lane through pickLane and type 3 lets spawnItem
                    // pick one. Other bosses move one lane on and wrap from lane 2 to 0.
                    if (monster.type != 2 && monster.type != 6) {
                        if (monster.type == 3) {
                            lane = -1;
                        } else {
                            int nextLane = monster.lane + 1;
                            monster.lane = nextLane;
                            lane = nextLane;
                            if (nextLane >= 3) {
                                lane = 0;
                            }
                        }
                    } else {
                        lane = Monster.pickLane(2, 0, monster.lane, true);
                    }
                    spawnItem(monster, monster.type, lane, 0, true);
                    return;
                }
                if (monster.friendly) {
                    girlRescued = true;
                    return;
                }
                if (monster.targetable) {
                    hurtPlayer();
                    return;
                }
                break;
            case 2:
                noGirlCaught = false;
                hurtPlayer();
                return;
            // The projectile takes the monster's key, so the same key can shoot it down. A hunter
            // already aiming at the monster shoots at it.
            case 3: {
                Projectile shot = Projectile.create(monster.lane, 3);
                shot.labelId = monster.targetIndex;
                if (monster.target != null) {
                    monster.target.shoot(shot);
                }
                int x = monster.getX();
                int y = monster.getY();
                int targetX;
                // The aim lands 225 units toward the middle, clamped to 250..950 and at depth
                // 1050: x 300 aims at 525 and x 900 at 675.
                if (x < 600) {
                    targetX = x + 225;
                } else {
                    targetX = x - 225;
                }
                if (targetX > 950) {
                    targetX = 950;
                } else if (targetX < 250) {
                    targetX = 250;
                }
                shot.launch(x, y, targetX, 1050);
                shot.setBounce(0, projectileOffsets[monster.lane]);
                return;
            }
            // A beaten boss stops the spawn list and starts the end-of-stage clock. Normal
            // monsters score only outside boss stages.
            case 4:
                if (monster.boosted) {
                    timeStopped = true;
                    spawnPos = spawnCount;
                    return;
                }
                if (stage != 3 && monster.points > 0) {
                    hud.countTo(score += monster.points);
                }
                break;
            default:
                break;
        }
    }

    public final void onProjectileHit(Projectile projectile) {
        // Type 3 is a monster's throw reaching the player. Other projectiles are the player's
        // shots that have landed.
        if (projectile.endPos == 3) {
            hurtPlayer();
            return;
        }
        // Scores the hits of the landed shot, keeps the best multi-kill, counts the attempt, and
        // equips the best weapon again in case the ammo ran out.
        Monster.pendingShots--;
        int points = Monster.scoreHits(-1);
        score += points;
        if (Monster.clearedCount > bestMultiKill) {
            bestMultiKill = Monster.clearedCount;
        }
        attemptCount++;
        if (points > 0) {
            hitCount++;
        }
        hud.countTo(score);
        selectBestWeapon();
    }

    private void hurtPlayer() {
        // A hit costs a life only when lives are left, the cooldown of 10 ticks has passed and
        // invincibility is off; forced-map games take no life at all. It starts a 20-tick flash,
        // ends the chain, breaks bonus 0 and vibrates.
        if (lives > 0 && hurtCooldown <= 0 && !invincible) {
            flashFrames = 20;
            flashToggle = true;
            hurtCooldown = 10;
            if (forcedMap < 0) {
                lives--;
            }
            comboDecay = 0;
            comboHits = 0;
            unhurt = false;
            vibrate(800);
        }
    }

    public final void autoFire(Hunter hunter) {
        // Throws a weapon 3 shot from the bottom edge at x 800 toward the middle at depth 500,
        // then spends one ammo. pendingShots counts shots still in the air until onProjectileHit
        // lowers it.
        Projectile shot = Projectile.create(3, 1);
        shot.launch(800, 1199, 600, LANE_DISTANCES[1]);
        shot.setBounce(0, -100);
        useAmmo(hunter);
        Monster.pendingShots++;
    }

    public final void useAmmo(Hunter hunter) {
        // Unlimited ammo (-1) never changes. Once ammo reaches 0 and the hunter is armed, the best
        // weapon left is equipped.
        if (ammo[curWeapon] > 0) {
            ammo[curWeapon]--;
        }
        if (ammo[curWeapon] == 0 && hunter.isArmed()) {
            selectBestWeapon();
        }
    }

    public final void keyPressed(int keyCode) {
        // Keys are ignored while graceTimer is positive, so a press carried over from the last
        // screen does not act on the new one.
        if (graceTimer <= 0) {
            super.keyPressed(keyCode);
        }
    }

    /**
     * Handles softkeys by id. 0 buys in the shop. 1 moves on from the tally, failure, results,
     * high score, parade and help screens. 2 goes back from credits, high scores and item info. 3
     * opens the main menu from a round, and 4 shows item info.
     */
    public final void onSoftkey(int softkey) {
        switch (softkey) {
            case 0:
                if (screen == 35) {
                    buySelected();
                    return;
                }
                break;
            // After the tally, a won game goes to the results and a stage clear goes to the shop.
            case 1:
                if (screen == 14) {
                    if (gameWon) {
                        setScreen(40);
                        return;
                    }
                    setSubState(8);
                    return;
                }
                if (screen == 15) {
                    setScreen(40);
                    return;
                }
                if (screen == 31) {
                    highRank = 5;
                    openMenu(0);
                    return;
                }
                // Results of a won game lead to the parade. Otherwise results and the ending lead
                // to the high score table when an entry was made, or else to the main menu.
                if (screen == 40 && gameWon) {
                    startParade();
                    gameWon = false;
                    return;
                }
                if (screen != 40 && screen != 52) {
                    if (screen == 50) {
                        setSubState(11);
                        return;
                    }
                    if (screen == 32) {
                        setSubState(1);
                        return;
                    }
                    break;
                }
                if (highRank < 5) {
                    setScreen(31);
                    return;
                }
                openMenu(0);
                return;
            case 2:
                if (screen == 30) {
                    openMenu(2);
                    selectMenuString(15);
                    return;
                }
                if (screen == 31) {
                    openMenu(2);
                    selectMenuString(16);
                    return;
                }
                if (screen == 36) {
                    setScreen(35);
                    return;
                }
                break;
            case 3:
                openMenu(0);
                return;
            case 4:
                setScreen(36);
                break;
            default:
                break;
        }
    }

    // alpha max plus beta min distance approximation
    public static int distance(int x0, int y0, int x1, int y1) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dy < dx) {
            int tmp = dx;
            dx = dy;
            dy = tmp;
        }
        // Adds 5/16 of the shorter side to the longer one: dx 30 and dy 40 give 40 + 150/16 = 49,
        // against an exact 50.
        return dy + (5 * dx >> 4);
    }

    // integer square root using the lookup table
    public final int sqrt(int x) {
        // Each branch shifts x right by an even count 2k so the table index stays small. It then
        // shifts the table entry so the result is scaled by 2^k. For x 10000 the index is 10000 >>
        // 6 = 156, and the entry is shifted right by 5. Negative input returns -1.
        if (x >= 65536) {
            if (x >= 16777216) {
                if (x >= 268435456) {
                    if (x >= 1073741824) {
                        return sqrtTable[x >> 24] << 4;
                    }
                    return sqrtTable[x >> 22] << 3;
                }
                if (x >= 67108864) {
                    return sqrtTable[x >> 20] << 2;
                }
                return sqrtTable[x >> 18] << 1;
            }
            if (x >= 1048576) {
                if (x >= 4194304) {
                    return sqrtTable[x >> 16];
                }
                return sqrtTable[x >> 14] >> 1;
            }
            if (x >= 262144) {
                return sqrtTable[x >> 12] >> 2;
            }
            return sqrtTable[x >> 10] >> 3;
        }
        if (x >= 256) {
            if (x >= 4096) {
                if (x >= 16384) {
                    return sqrtTable[x >> 8] >> 4;
                }
                return sqrtTable[x >> 6] >> 5;
            }
            if (x >= 1024) {
                return sqrtTable[x >> 4] >> 6;
            }
            return sqrtTable[x >> 2] >> 7;
        }
        if (x >= 0) {
            return sqrtTable[x] >> 8;
        }
        return -1;
    }

    /**
     * Reads record 0 in exactly the order save writes it. An empty locale string stands for no
     * locale. Any failure returns false, and fields read before the failure keep their new values.
     */
    private boolean loadSave() {
        boolean success = false;
        byte[] bytes;

        if ((bytes = loadRecord(0)) != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);

            try {
                localeCode = dis.readUTF();
                if (localeCode.equals("")) {
                    localeCode = null;
                }
                soundVolume = dis.readInt();
                vibrationEnabled = dis.readBoolean();

                level = dis.readInt();
                stage = dis.readInt();

                difficulty = dis.readInt();
                score = dis.readInt();
                lives = dis.readInt();
                maxLives = dis.readInt();

                // Both loops run from the highest index down, the same as in save, so each value
                // returns to its own slot.
                int i = 4;
                while (--i >= 0) {
                    ammo[i] = dis.readInt();
                    shopBought[i] = dis.readBoolean();
                }

                totalHunted = dis.readInt();
                totalEscaped = dis.readInt();
                totalRescued = dis.readInt();

                int j = 5;
                while (--j >= 0) {
                    highScores[j] = dis.readInt();
                    highStages[j] = dis.readInt();
                }

                success = true;
            } catch (Exception e) {
            }
        }

        return success;
    }

    /**
     * Writes options, game progress, statistics and the high scores to record 0, in the order
     * loadSave reads them. With noSave set nothing is written. A null locale is written as an
     * empty string.
     */
    private boolean save() {
        if (noSave) {
            return false;
        }

        byte[] data = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            if (localeCode == null) {
                dos.writeUTF("");
            } else {
                dos.writeUTF(localeCode);
            }
            dos.writeInt(soundVolume);
            dos.writeBoolean(vibrationEnabled);

            dos.writeInt(level);
            dos.writeInt(stage);

            dos.writeInt(difficulty);
            dos.writeInt(score);
            dos.writeInt(lives);
            dos.writeInt(maxLives);

            int i = 4;
            while (--i >= 0) {
                dos.writeInt(ammo[i]);
                dos.writeBoolean(shopBought[i]);
            }

            dos.writeInt(totalHunted);
            dos.writeInt(totalEscaped);
            dos.writeInt(totalRescued);

            int j = 5;
            while (--j >= 0) {
                dos.writeInt(highScores[j]);
                dos.writeInt(highStages[j]);
            }

            data = baos.toByteArray();
            dos.close();
        } catch (Exception e) {
        }

        return saveRecord(0, data);
    }

    /**
     * Places a monster, taking a new one of the type when none is passed, on a lane (negative
     * means pickLane chooses). Its start depth, baseline and the map's lane settings come from the
     * stage tables. Boss placement also adds company: type 3 brings a second boss once per stage,
     * and type 6 adds one or two more type 6 on other lanes and a size 1 type 5 on each lane.
     */
    private Monster spawnItem(Monster monster, int type, int lane, int size, boolean boss) {
        if (lane < 0) {
            lane = Monster.pickLane(type, size, -1, true);
        }

        if (monster == null) {
            monster = Monster.obtain(type);
        }

        if (boss) {
            monster.boosted = true;
        }

        monster.place(lane, LANE_DISTANCES[lane], rowOffsets[lane], MapData.LANE_PARAMS[mapIdx][lane], size);

        if (boss) {
            // The twin is placed after bossSpawned is set, so its own call adds no further twin.
            if (type == 3 && !bossSpawned) {
                bossSpawned = true;
                spawnItem(null, type, -1, size, true);
            }

            if (type == 6) {
                monster.delay = 30;

                Monster second = spawnItem(null, 6, (lane + 1) % 3, 0, false);
                second.delay = 30;

                if (random(3) != 0) {
                    Monster third = spawnItem(null, 6, (lane + 2) % 3, 0, false);
                    third.delay = 30;
                }

                int i = 3;
                while (--i >= 0) {
                    Monster escort = spawnItem(null, 5, i, 1, false);
                    escort.delay = 0;
                }
            }

            bossSpawned = true;
        }

        return monster;
    }

    /**
     * Plays the spawn list. After the first 15 ticks it plays one entry every spawnGap ticks. In a
     * boss stage the first entry also places the boss. At the end, forced-map and boss stages loop
     * the list; other stages stop and start the end-of-stage clock.
     */
    private void updateSpawns() {
        spawnTimer--;

        if (spawnTimer <= 0 && spawnPos < spawnCount) {
            if (stage == 3 && !bossSpawned) {
                int bossType;
                int bossLane = (bossType = bossTypes[level]) == 3 ? -1 : 0;
                spawnItem(null, bossType, bossLane, 0, true);
            }

            int type;
            // A kind of -1 is an empty tick. A monster whose lane cannot be found is skipped.
            if ((type = spawnKinds[spawnPos]) >= 0) {
                int laneHint = -1;
                if (type == 7) {
                    laneHint = zombieBlockedLanes[mapIdx];
                }
                int size = spawnSlots[spawnPos];
                int lane;
                if ((lane = Monster.pickLane(type, size, laneHint, false)) >= 0) {
                    spawnItem(null, type, lane, size, false);
                }
            }

            spawnPos++;
            spawnTimer += spawnGap;

            if (spawnPos >= spawnCount) {
                if (forcedMap >= 0 || stage == 3) {
                    spawnPos = 0;
                    return;
                }
                timeStopped = true;
            }
        }
    }

    // spreads monster sizes, types and pauses evenly over the stage
    private void buildSpawnList() {
        // Fills spawnKinds and spawnSlots for the stage. Sizes and types are spread by error
        // diffusion. Each has a running score that grows by its share, the largest score is
        // picked, and the pick pays back the total. Empty ticks are mixed in the same way.
        spawnTimer = 15;
        spawnGap = spawnIntervals[difficulty];
        spawnPos = 0;

        int[] sizeCounts = null;
        int[] weights = null;

        int sizeTotal = 0;
        int countTotal = 0;

        int[] sizeProgress = new int[3];
        int[] typeProgress = new int[9];

        int weightTotal = 0;

        // Boss stages use a 100-entry list of size 0 minions of one type per level.
        if (stage == 3) {
            spawnCount = 100;
            sizeTotal = countTotal = minionCounts[level];
        } else {
            spawnCount = stageCounts[level];
            if (forcedMap >= 0) {
                sizeCounts = fallbackItems;
                weights = fallbackWeights;
            } else {
                sizeCounts = stageItemCounts[level * 3 + stage];
                weights = stageItemWeights[level * 3 + stage];
            }

            // sizeTotal counts ticks, because a size s monster fills itemWeights[s] consecutive
            // entries.
            int i = 3;
            while (--i >= 0) {
                countTotal += sizeCounts[i];
                sizeTotal += sizeCounts[i] * itemWeights[i];
            }

            // Random starting scores vary which size comes first from one play to the next.
            int j = 3;
            while (--j >= 0) {
                sizeProgress[j] = BaseCanvas.random(sizeCounts[j]);
            }

            int k = 9;
            while (--k >= 0) {
                weightTotal += weights[k];
            }
        }

        int remaining = sizeTotal;
        int gaps;
        // gaps is the number of empty ticks, and cycle is gaps plus the number of monsters. At
        // level 0 stage 0, 16 monsters in 100 entries give gaps 84 and cycle 100. The accumulator
        // goes 84 (monster), 168 (gap, 68), 152 (gap, 52) and so on, roughly one monster to five
        // gaps.
        int cycle = (gaps = spawnCount - sizeTotal) + countTotal;
        int gapAcc = 0;
        int bestTypeScore = 0;
        int bestSizeScore = 0;
        int size = 0;
        int sizeLeft = 0;
        for (int n = 0; n < spawnCount; n++) {
            // Gaps and new sizes are chosen only between monsters, so a multi-entry monster is
            // never split by a gap.
            if (sizeLeft == 0) {
                if ((gapAcc += gaps) >= cycle) {
                    spawnKinds[n] = -1;
                    gapAcc -= cycle;
                    continue;
                }

                size = -1;
                if (stage == 3) {
                    size = 0;
                } else {
                    // The size with the largest score wins, and on a tie the lower size wins. The
                    // winner's score drops by the monster total.
                    int s = 3;
                    while (--s >= 0) {
                        int progress = sizeProgress[s] += sizeCounts[s];
                        if (size >= 0 && progress < bestSizeScore) {
                            continue;
                        }
                        size = s;
                        bestSizeScore = progress;
                    }
                    sizeProgress[size] -= countTotal;
                }
                sizeLeft = itemWeights[size];
            }

            int type = -1;
            if (stage == 3) {
                type = minionTypes[level];
            } else {
                // Each entry picks the weighted type with the largest score, ties going to the
                // lower type. Types limited to size 0 are skipped for larger sizes, and types
                // marked in Monster.IS_SPECIAL are skipped for the last entry.
                int t = 9;
                while (--t >= 0) {
                    if (weights[t] == 0) {
                        continue;
                    }
                    int progress = typeProgress[t] += weights[t];
                    if (Monster.IS_FRIENDLY[t] && size != 0 || remaining <= 1 && Monster.IS_SPECIAL[t]
                            || type >= 0 && progress < bestTypeScore) {
                        continue;
                    }
                    type = t;
                    bestTypeScore = progress;
                }
                typeProgress[type] -= weightTotal;
            }

            spawnKinds[n] = type;
            spawnSlots[n] = itemIndexes[size];
            remaining--;
            sizeLeft--;
        }
    }

    /**
     * Loads a string table, taking the localized copy when a locale is set. loadTexts uses it. The
     * locale lists themselves go through the base loader, which adds no prefix.
     */
    public final String[] loadStrings(String name) throws IOException {
        // localized resources carry the locale as a file name prefix
        if (localeCode != null) {
            // With locale code L, "/menu.bin" becomes "/L_menu.bin": the leading slash is kept and
            // the code and an underscore go in front of the rest.
            name = new StringBuffer()
                    .append("/")
                    .append(localeCode)
                    .append("_")
                    .append(name.substring(1))
                    .toString();
        }
        return super.loadStrings(name);
    }
}
