/*
 * Base for a full-screen MIDP canvas that combines text layout, a scrolling menu and page UI, key
 * tracking, sound playback, resource reading and record storage. Key callbacks set bit masks, and
 * each tick updateTimers reads them. It moves the menu selection or page scroll and then reports
 * one event through onMenuEvent. wrapText builds a line table that drawWrappedText and drawPage
 * paint through the shared BitmapFont. openResource sets resourceStream, which readBytes,
 * readImage, readIntArray and initSounds all read in order until closeResource. The sound methods
 * share one current Player, created from byte arrays loaded by initSounds.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class BaseCanvas extends Canvas
        implements
        KeyCodes, CommandListener, PlayerListener {

    private Display display;
    public long lastTickTime;
    public BitmapFont font;
    /**
     * UI mode used by updateTimers: 0 after closeMenu, 1 after setMenu, 2 after setPage.
     */
    public int state;
    public int menuId;
    public String[] items;
    private int maxItemWidth;
    public int totalHeight;
    public int menuIndex;
    private int[] itemWidths;
    public int pageId;
    private int boxWidth;
    public int boxHeight;
    private int contentHeight;
    private String text;
    private int[] lineInfo;
    private int scrollOffset;
    private int scrollDelay;
    /**
     * Pixel offset added to the page's y when drawing; scroll steps push it away from 0 and
     * updateTimers pulls it back by 6 per call, so the text slides rather than jumps.
     */
    private int bounce;
    /**
     * Progress through each entry of KeyCodes.keySequences; only entry 0 is checked.
     */
    private int[] sequenceSteps = new int[1];
    /**
     * Keys currently down; cleared bit by bit in keyReleased.
     */
    private int heldKeys;
    /**
     * Presses waiting for nextAction, which takes them one bit at a time.
     */
    private int pressedKeys;
    /**
     * Presses not yet handled by updateTimers, which clears each bit once it acts on it.
     */
    private int newlyPressed;
    /**
     * Maps a command type from KeyCodes.commandTypes to softkey slot 0 or 1.
     */
    private static final int[] softkeyByType = {0, 0, 1, 1, 0, 1,
        1, 1, 0};
    /**
     * Key mask bit for each softkey slot, tested against newlyPressed.
     */
    private static final int[] softkeyMasks = {32768, 65536};
    private int activeKey = -1;
    /**
     * One bit per registered command index, kept by setSoftkeys.
     */
    private int heldMask;
    private static final String[] audioMimeTypes = {"audio/midi",
        "audio/amr", "audio/x-wav"};
    private int soundCount;
    private int[] soundTypes;
    private byte[][] soundData;
    private Player[] cachedPlayers;
    private Player currentPlayer;
    private int currentSound;
    private int currentLoops;
    private boolean soundPlaying;
    public int soundVolume;
    public boolean vibrationEnabled;
    /**
     * Set to 1 by playSound and decremented once per updateTimers call, so at most one sound
     * starts per tick.
     */
    private int soundGap;
    /**
     * Stream shared by all read helpers; each read consumes the next item, so callers must read
     * items in file order.
     */
    public DataInputStream resourceStream;
    private static Random random;

    public BaseCanvas(MIDlet midlet) {
        // -1 means no sound loaded yet.
        currentSound = -1;
        soundVolume = 100;
        vibrationEnabled = true;
        display = Display.getDisplay(midlet);
        // Full-screen mode lets the canvas draw over the whole display, so softkey labels must be
        // drawn by the subclass.
        setFullScreenMode(true);
    }

    public void paint(Graphics graphics) {
        paintScreen(graphics);
    }

    /**
     * serviceRepaints blocks until the pending paint finishes, so the frame is on screen when this
     * returns.
     */
    public final void repaintNow() {
        Thread.yield();
        repaint();
        serviceRepaints();
    }

    public abstract void paintScreen(Graphics graphics);

    /**
     * Clearing keys on hide and show keeps a key held across a focus change from staying set.
     */
    public void hideNotify() {
        clearKeys();
        onHide();
    }

    public void showNotify() {
        clearKeys();
        onShow();
    }

    public abstract void onHide();

    public abstract void onShow();

    public final void closeMenu() {
        state = 0;
    }

    /**
     * Ignores x and the trailing arguments: centers every line on x 120 at the given y and draws
     * only lines that fit wholly inside the clip.
     */
    public final void drawWrappedText(Graphics graphics, String text, int lineInfo[], int unused, int y, int extra) {
        drawWrappedText(graphics, text, lineInfo, 0, 120, y, 1, false);
    }

    /**
     * Walks the 4-int entries of a wrapText table and returns the table index of the first line
     * that falls below the clip, or -1 if all visible lines were drawn; noClip allows lines cut by
     * the clip edges.
     */
    private int drawWrappedText(Graphics graphics, String text, int lineInfo[], int unused, int x, int y, int align, boolean noClip) {
        int clipY = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();
        int result = -1;
        int clipBottom = clipY + clipHeight;
        int index = 0;
        while (index < lineInfo.length) {
            // Entries start after the two header ints, so index 0 jumps to 2.
            if (index <= 0) {
                index = 2;
            }
            int width = lineInfo[index++];
            int lineY = y + lineInfo[index++];
            if (width < 0) {
                break;
            }
            int start = lineInfo[index++];
            int length = lineInfo[index++];
            int lineBottom;
            // Lines above the clip are skipped; without noClip a line that is only partly visible
            // at the top is skipped too.
            if ((lineBottom = lineY + font.lineHeight) < clipY || !noClip && lineY < clipY) {
                continue;
            }
            // Once a line reaches the clip bottom, later lines lie lower still, so the loop stops
            // and reports where drawing halted.
            if (lineY >= clipBottom || !noClip && lineBottom >= clipBottom) {
                result = index - 4;
                break;
            }
            int alignOffset = x;
            // Align 1 centers on x, 8 right-aligns on x, any other value left-aligns at x.
            switch (align) {
                case 1:
                    alignOffset -= width >> 1;
                    break;
                case 8:
                    alignOffset -= width;
                    break;
                default:
                    break;
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, because alignOffset is already the left
            // edge.
            font.drawChars(graphics, text.substring(start, start + length).toCharArray(), alignOffset, lineY, 20);
        }
        return result;
    }

    // Fills lineInfo with [0] widest line, [1] total height, then width, y, start and length
    // for each line, terminated by -1.
    public final int[] wrapText(String text, int maxWidth, int lineInfo[]) {
        // text must be non-empty, and lineInfo needs room for 2 + 4 per line + 1 ints. Lines
        // advance by font.ascent, and total height is the last line's y plus lineHeight; for
        // example, with ascent 10 and lineHeight 12, three lines sit at y 0, 10 and 20, and
        // lineInfo[1] is 32.
        int pos = 2;
        char[] chars = text.toCharArray();
        int emit = 0;
        int finished = 0;
        int newLine = 0;
        int lineStart = 0;
        int nextStart = 0;
        int breakPos = 0;
        int lastChar = 0;
        int breakWidth = 0;
        int lineWidth = 0;
        int maxLineWidth = 0;
        int totalHeight = 0;
        int lineY = 0;
        int cursor = 0;
        while (true) {
            if (emit != 0) {
                emit = 0;
                // With no space on the line to break at, the line ends just before the character
                // that overflowed.
                if (breakPos <= lineStart) {
                    breakPos = cursor - 1;
                    nextStart = cursor;
                }
                lineInfo[pos++] = breakWidth;
                lineInfo[pos++] = lineY;
                lineInfo[pos++] = lineStart;
                lineInfo[pos++] = breakPos + 1 - lineStart;
                lineStart = nextStart;
                if (breakWidth > maxLineWidth) {
                    maxLineWidth = breakWidth;
                }
                totalHeight = lineY + font.lineHeight;
                lineY += font.ascent;
                newLine = 1;
                continue;
            }
            if (newLine != 0) {
                newLine = 0;
                cursor = lineStart;
                lineWidth = 0;
                breakWidth = 0;
            }
            if (finished != 0) {
                lineInfo[0] = maxLineWidth;
                lineInfo[1] = totalHeight;
                lineInfo[pos] = -1;
                return lineInfo;
            }
            // Reads at lineStart again after each emitted line, so the text of the next line is
            // measured from its first character.
            char c1 = chars[cursor];
            if (lineStart != cursor) {
                lineWidth += font.letterSpacing;
            }
            // A tag first ends any text already on the line, then is skipped up to '>', so tags
            // are never drawn; a tag whose first three characters after '<' are brk adds one extra
            // ascent of vertical space.
            if (c1 == '<') {
                if (lineStart < cursor) {
                    emit = 1;
                    nextStart = cursor;
                    breakPos = lastChar;
                    breakWidth = lineWidth;
                    continue;
                }
                if (new String(chars, cursor + 1, 3).equals("brk")) {
                    lineY += font.ascent;
                }
                while (chars[cursor] != '>') {
                    cursor++;
                }
                lineStart = cursor + 1;
            } else if (c1 == ' ') {
                if (breakPos != lastChar) {
                    breakPos = lastChar;
                    breakWidth = lineWidth - font.letterSpacing;
                }
                // Spaces at the start of a line are dropped instead of measured.
                if (lineStart == cursor) {
                    lineStart++;
                    breakPos = lineStart;
                } else {
                    lineWidth += font.spaceWidth;
                }
            } else {
                lastChar = cursor;
                int charWidth = font.charWidth(c1);
                // On overflow the line ends at the last break point and the next line starts just
                // after it; if there was none, the width before this character is used.
                if ((lineWidth += charWidth) > maxWidth) {
                    emit = 1;
                    nextStart = breakPos + 1;
                    if (breakPos <= lineStart) {
                        breakWidth = lineWidth - charWidth;
                    }
                    continue;
                }
            }
            cursor++;
            // The end of the text emits the final line, then the finished flag writes the header
            // and the -1 terminator.
            if (cursor >= chars.length) {
                emit = 1;
                finished = 1;
                breakPos = lastChar;
                breakWidth = lineWidth;
            }
        }
    }

    /**
     * Caches each item's width and the widest one, resets the selection to the first item and
     * switches to menu mode.
     */
    public final void setMenu(int id, String[] newItems) {
        menuId = id;
        items = newItems;
        itemWidths = new int[newItems.length];
        maxItemWidth = 0;
        int length = newItems.length;
        while (--length >= 0) {
            int width;
            if ((width = font.stringWidth(newItems[length])) > maxItemWidth) {
                maxItemWidth = width;
            }
            itemWidths[length] = width;
        }
        // Items are 3 pixels apart; for example, 4 items at lineHeight 12 give 48 + 9 = 57.
        totalHeight = newItems.length * font.lineHeight + (newItems.length - 1) * 3;
        menuIndex = 0;
        state = 1;
    }

    /**
     * Ignores x and centers every item on x 120 (anchor 17 is TOP | HCENTER).
     */
    public final void drawMenu(Graphics graphics, int x, int y) {
        int index = 0;
        while (index < items.length) {
            font.drawString(graphics, items[index], 120, y, 17);
            index++;
            y += 3 + font.lineHeight;
        }
    }

    /**
     * Compares references, not contents, so item must be the same String object as in items; with
     * no match the loop stops at 0 and selects the first item.
     */
    public final void selectMenuItem(String item) {
        menuIndex = items.length;
        while (--menuIndex > 0 && item != items[menuIndex]) {
        }
    }

    /**
     * Wraps text to 224 pixels into the caller's lineInfo array, which must be large enough, and
     * switches to page mode scrolled to the top.
     */
    public final void setPage(int id, String text, int[] lineInfo, int x, int y) {
        pageId = id;
        this.text = text;
        this.lineInfo = wrapText(text, 224, lineInfo);
        boxWidth = 224;
        // The box shows 12 lines: 11 ascent steps plus the height of the last line.
        boxHeight = 11 * font.ascent + font.lineHeight;
        scrollOffset = 0;
        contentHeight = lineInfo[1];
        bounce = 0;
        state = 2;
    }

    /**
     * Leaves the clip set to the page box, so the caller must reset it before drawing elsewhere;
     * the text centers on 8 + 112 = 120.
     */
    public final void drawPage(Graphics graphics, int x, int y, int extra) {
        graphics.setClip(8, y, boxWidth, boxHeight);
        int centerX = 8 + (boxWidth >> 1);
        drawWrappedText(graphics, text, lineInfo, 0, centerX, y + bounce - scrollOffset, 1, true);
    }

    /**
     * Bit 1 means the page can scroll back and bit 2 means content remains below; for example,
     * boxHeight 132, contentHeight 200 and scrollOffset 60 give 3.
     */
    public final int getScrollState() {
        int flags = 0;
        if (scrollOffset > 0) {
            flags = 1;
        }
        if (scrollOffset + boxHeight < contentHeight) {
            flags |= 2;
        }
        return flags;
    }

    /**
     * Runs once per tick with the elapsed milliseconds. It handles softkeys, the key sequence, new
     * presses, held-key scrolling and the bounce, in that order. Each step may overwrite the
     * pending action, and only the last one is passed to onMenuEvent.
     */
    public final void updateTimers(int delta) {
        if (soundGap > 0) {
            soundGap--;
        }
        if (scrollDelay >= 0) {
            scrollDelay -= delta;
        }
        int action = -1;
        int actionArg = 0;
        int bit = 1;
        int index = 0;
        // Scans bits 0 to 30 (the bit turns negative at 1 << 31) for a registered command whose
        // softkey was just pressed; the lowest index wins.
        while (bit >= 0) {
            if ((heldMask & bit) > 0) {
                int softkey = softkeyByType[KeyCodes.commandTypes[index]];
                if ((newlyPressed & softkeyMasks[softkey]) > 0) {
                    activeKey = index;
                    break;
                }
            }
            bit <<= 1;
            index++;
        }
        // In menu mode command 0 selects the current item (action 2) and commands 2 or 3 give
        // action 3; in page mode commands 2 or 3 give action 6.
        if (activeKey >= 0) {
            int gBit = 1 << activeKey;
            if (state == 1) {
                if ((gBit & 1) > 0) {
                    action = 2;
                    actionArg = menuIndex;
                } else if ((gBit & 0xc) > 0) {
                    action = 3;
                }
            } else if (state == 2 && (gBit & 0xc) > 0) {
                action = 6;
            }
            // Clearing all new presses stops a softkey press from also counting as a navigation
            // key below.
            newlyPressed = 0;
            onSoftkey(activeKey);
            activeKey = -1;
        }
        // Only sequence 0 is checked. Each new press that matches the expected mask advances one
        // step, and completing the sequence gives action 7 with the sequence index.
        int p = 1;
        while (--p >= 0) {
            int[] sequence = KeyCodes.keySequences[p];
            int step = sequenceSteps[p];
            if ((newlyPressed & sequence[step]) > 0) {
                if (++step == sequence.length) {
                    action = 7;
                    actionArg = p;
                    sequenceSteps[p] = 0;
                    continue;
                }
                sequenceSteps[p]++;
                continue;
            }
            // Any other press starts the sequence over at step 0, and that press is not counted as
            // its first step.
            if (newlyPressed != 0) {
                sequenceSteps[p] = 0;
            }
        }
        // Handles each newly pressed bit from 0 to 30 once, then clears it; bit 1024 moves back
        // and bit 2048 moves forward, wrapping around the menu or scrolling the page by one
        // ascent.
        for (int flag = 1; flag > 0; flag <<= 1) {
            if ((newlyPressed & flag) != 0) {
                if ((flag & 1024) > 0) {
                    if (state == 1) {
                        menuIndex--;
                        action = 0;
                        if (menuIndex < 0) {
                            menuIndex = items.length - 1;
                        }
                    } else if (state == 2 && (getScrollState() & 1) > 0 && bounce == 0) {
                        scrollOffset -= font.ascent;
                        // Delays held-key auto-scroll by 500 ms after a single step.
                        scrollDelay = 500;
                        action = 4;
                    }
                } else if ((flag & 2048) > 0) {
                    if (state == 1) {
                        menuIndex++;
                        action = 1;
                        if (menuIndex >= items.length) {
                            menuIndex = 0;
                        }
                    } else if (state == 2 && (getScrollState() & 2) > 0) {
                        if (bounce == 0) {
                            scrollOffset += font.ascent;
                            scrollDelay = 500;
                        }
                        action = 5;
                    }
                } else if ((flag & 16384) > 0 && state == 1) {
                    action = 2;
                    actionArg = menuIndex;
                }
                newlyPressed &= ~flag;
            }
        }
        // In page mode, held keys scroll one ascent per tick once scrollDelay has run out. bounce
        // must be within 6 of zero before each step, which limits how far the drawing lags behind
        // scrollOffset.
        for (int flag = 1; flag > 0; flag <<= 1) {
            if ((heldKeys & flag) != 0 && state == 2) {
                if ((flag & 1024) > 0 && scrollDelay <= 0 && (getScrollState() & 1) > 0 && bounce >= -6) {
                    scrollOffset -= font.ascent;
                    bounce -= font.ascent;
                }
                if ((flag & 2048) > 0 && scrollDelay <= 0 && (getScrollState() & 2) > 0 && bounce <= 6) {
                    scrollOffset += font.ascent;
                    bounce += font.ascent;
                }
            }
        }
        // Moves bounce 6 pixels toward 0 per tick and reports the direction; for example, with
        // ascent 10 one step leaves bounce 4 after this tick and 0 after the next.
        if (bounce > 0) {
            if ((bounce -= 6) < 0) {
                bounce = 0;
            }
            action = 5;
        }
        if (bounce < 0) {
            if ((bounce += 6) > 0) {
                bounce = 0;
            }
            action = 4;
        }
        if (action >= 0) {
            onMenuEvent(action, actionArg);
        }
    }

    public abstract void onMenuEvent(int event, int index);

    /**
     * Tries the code and then its negation, so a table entry matches whichever sign the platform
     * reports.
     */
    public void keyPressed(int keyCode) {
        int mask;
        if ((mask = mapKey(keyCode)) == 0) {
            mask = mapKey(-keyCode);
        }
        heldKeys |= mask;
        pressedKeys |= mask;
        newlyPressed |= mask;
    }

    public void keyReleased(int keyCode) {
        int mask;
        if ((mask = mapKey(keyCode)) == 0) {
            mask = mapKey(-keyCode);
        }
        heldKeys &= ~mask;
    }

    /**
     * Scans all 17 table entries downward without stopping, so when codes repeat the lowest
     * matching index wins; returns 0 for unknown keys.
     */
    private static int mapKey(int keyCode) {
        int result = 0;
        int index = 17;
        while (--index >= 0) {
            if (keyCode == KeyCodes.buildCodes[index]) {
                result = KeyCodes.masks[index];
            }
        }
        return result;
    }

    /**
     * Takes the lowest pending press and clears it; for example, pressedKeys 0b1010 returns 2 and
     * leaves 8; returns 0 when none is pending.
     */
    public final int nextAction() {
        int key = 0;
        int bit = 1;
        while (pressedKeys != 0) {
            if ((pressedKeys & bit) > 0) {
                key = bit;
                pressedKeys &= ~bit;
                break;
            }
            bit <<= 1;
        }
        return key;
    }

    public final void clearKeys() {
        newlyPressed = 0;
        pressedKeys = 0;
        heldKeys = 0;
        activeKey = -1;
    }

    /**
     * First drops registered commands missing from keys, then registers every non-negative entry;
     * for example, keys {0, 3} leave heldMask 0b1001, and negative entries are ignored.
     */
    public final void setSoftkeys(int[] keys) {
        int bit = 1;
        int index = 0;
        int length;
        while (bit >= 0) {
            if ((heldMask & bit) > 0) {
                int found = 0;
                length = keys.length;
                while (--length >= 0) {
                    if (keys[length] == index) {
                        found = 1;
                        break;
                    }
                }
                if (found == 0) {
                    heldMask &= ~(1 << index);
                }
            }
            bit <<= 1;
            index++;
        }
        length = keys.length;
        while (--length >= 0) {
            int key;
            if ((key = keys[length]) >= 0) {
                heldMask |= 1 << key;
            }
        }
    }

    public void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Returns the lowest registered command index whose type maps to softkey slot code, or -1.
     */
    public final int getSoftkeyIcon(int code) {
        int result = -1;
        int bit = 1;
        int index = 0;
        while (bit >= 0) {
            if ((heldMask & bit) > 0 && code == softkeyByType[KeyCodes.commandTypes[index]]) {
                result = index;
                break;
            }
            bit <<= 1;
            index++;
        }
        return result;
    }

    public abstract void onSoftkey(int softkey);

    /**
     * The arrays are sized by the first call's array length and reused afterwards. Each call reads
     * exactly one length-prefixed sound from resourceStream into slot start. mimeTypes entries
     * index audioMimeTypes, so they must lie from 0 to 2.
     */
    public final void initSounds(int mimeTypes[], int start, int unused) {
        soundCount = mimeTypes.length;
        if (cachedPlayers == null) {
            cachedPlayers = new Player[soundCount];
        }
        if (soundTypes == null) {
            soundTypes = new int[soundCount];
        }
        if (soundData == null) {
            soundData = new byte[soundCount][];
        }
        int index = start;
        for (int count = 1; --count >= 0; index++) {
            soundTypes[index] = mimeTypes[index];
            soundData[index] = readBytes();
        }
    }

    public final void playSound(int sound, int loops) {
        if (soundGap > 0) {
            return;
        }
        // A request to loop the sound that is already looping is ignored rather than restarted.
        if (soundPlaying && loops <= 0 && currentSound == sound && currentLoops <= 0) {
            return;
        }
        if (sound >= 0 && sound < soundCount) {
            loadSound(sound, loops);
            if (currentPlayer == null) {
                return;
            }
            // With volume 0 the sound is still loaded but not started.
            if (soundVolume != 0) {
                if (currentPlayer == null) {
                    loadSound(currentSound, currentLoops);
                }
                if (currentPlayer != null && currentPlayer.getState() != Player.STARTED) {
                    if (currentPlayer.getState() != Player.PREFETCHED) {
                        loadSound(currentSound, currentLoops);
                    }
                    try {
                        currentPlayer.start();
                        soundPlaying = true;
                    } catch (IllegalStateException ex) {
                    } catch (MediaException ex) {
                    }
                }
            }
            soundGap = 1;
            return;
        }
    }

    /**
     * Does nothing until initSounds has run or for an index outside the loaded range. It reuses
     * the current player when it is the same sound and already prefetched. Otherwise it stops the
     * old sound and creates a player from the stored bytes, or takes a cached one, then realizes
     * and prefetches it.
     */
    public final void loadSound(int sound, int loops) {
        if (soundData == null) {
            return;
        }
        if (sound >= 0 && sound < soundCount) {
            // Player.setLoopCount rejects 0 and treats -1 as looping forever, so loops 0 is played
            // as endless.
            if (loops == 0) {
                loops--;
            }
            if (currentPlayer != null && sound == currentSound && currentPlayer.getState() == Player.PREFETCHED) {
                return;
            }
            try {
                if (currentPlayer != null && currentSound == sound) {
                    stopPlayer();
                } else {
                    stopSound();
                    if (cachedPlayers[sound] == null) {
                        currentPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), audioMimeTypes[soundTypes[sound]]);
                    } else {
                        currentPlayer = cachedPlayers[sound];
                    }
                }
                if (currentPlayer == null) {
                    return;
                }
                currentSound = sound;
                if (currentPlayer.getState() == Player.UNREALIZED) {
                    currentPlayer.realize();
                }
                if (currentPlayer.getState() == Player.REALIZED) {
                    currentPlayer.prefetch();
                }
                // Loop count is set while the player is prefetched, because Player rejects it once
                // started.
                currentPlayer.setLoopCount(loops);
                currentLoops = loops;
                return;
            } catch (IOException ex) {
                return;
            } catch (IllegalStateException ex) {
                return;
            } catch (MediaException ex) {
                return;
            }
        }
    }

    /**
     * currentSound must index the arrays whenever a player exists.
     */
    public final void stopSound() {
        if (currentPlayer == null) {
            return;
        }
        // Cached players are only deallocated so they can be started again; others are also
        // closed.
        int closeIt = cachedPlayers[currentSound] == null ? 1 : 0;
        stopPlayer();
        try {
            currentPlayer.deallocate();
            if (closeIt != 0) {
                currentPlayer.close();
            }
        } catch (IllegalStateException ex) {
        }
        currentPlayer = null;
    }

    private void stopPlayer() {
        if (currentPlayer == null) {
            return;
        }
        try {
            soundPlaying = false;
            currentPlayer.stop();
            return;
        } catch (IllegalStateException ex) {
            return;
        } catch (MediaException ex) {
            return;
        }
    }

    public void playerUpdate(Player player, String event, Object data) {
    }

    /**
     * Display.vibrate throws IllegalArgumentException for a negative duration; that case is
     * ignored.
     */
    public final void vibrate(int ms) {
        if (vibrationEnabled) {
            try {
                display.vibrate(ms);
                return;
            } catch (IllegalArgumentException ex) {
                return;
            }
        }
    }

    /**
     * Replaces resourceStream; the lookup runs through the String class's getResourceAsStream.
     */
    public final DataInputStream openResource(String name) {
        InputStream stream;
        stream = name.getClass().getResourceAsStream(name);
        resourceStream = new DataInputStream(stream);
        return resourceStream;
    }

    /**
     * Must follow the last read, since every read helper uses resourceStream.
     */
    public final void closeResource() {
        try {
            resourceStream.close();
        } catch (IOException ex) {
        }
        resourceStream = null;
        System.gc();
    }

    /**
     * Reads an int length and that many bytes, then decodes them as an image.
     */
    public final Image readImage() {
        byte[] data;
        data = readBytes();
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Reads an int count followed by that many UTF strings through its own stream, not
     * resourceStream; returns null if the resource is not found.
     */
    public String[] loadStrings(String name) throws IOException {
        try {
            String[] ss = null;
            InputStream resourceAsStream;
            if ((resourceAsStream = name.getClass().getResourceAsStream(name)) != null) {
                DataInputStream stream;
                int count;
                ss = new String[count = (stream = new DataInputStream(resourceAsStream)).readInt()];
                for (int i = 0; i < count; i++) {
                    ss[i] = stream.readUTF();
                }
                stream.close();
            }
            return ss;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * Reads an int count followed by that many ints.
     */
    public final int[] readIntArray() {
        try {
            int count;
            int[] values = new int[count = resourceStream.readInt()];
            for (int i = 0; i < count; i++) {
                values[i] = resourceStream.readInt();
            }
            return values;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * Reads an int length followed by that many bytes; readFully fails if the stream ends early.
     */
    private byte[] readBytes() {
        try {
            byte[] data = new byte[resourceStream.readInt()];
            resourceStream.readFully(data);
            return data;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * Applies the pairs from last to first; values must have at least as many entries as keys.
     */
    public static String replaceNumbers(String text, String[] keys, int[] values) {
        int length = keys.length;
        while (--length >= 0) {
            text = replaceNumber(text, keys[length], values[length]);
        }
        return text;
    }

    public static String replaceNumber(String text, String key, int value) {
        return replace(text, key, Integer.toString(value));
    }

    /**
     * Rescans from the start after every replacement, so value must not contain key or the loop
     * never ends; for example, replace("a#b#", "#", "1") gives "a1b1".
     */
    public static String replace(String text, String key, String value) {
        int indexOf;
        StringBuffer buffer;
        while ((indexOf = text.indexOf(key)) >= 0) {
            (buffer = new StringBuffer()).append(text.substring(0, indexOf));
            buffer.append(value);
            buffer.append(text.substring(indexOf + key.length()));
            text = buffer.toString();
        }
        return text;
    }

    /**
     * Reads record 1 of store "RS", creating the store if needed; returns null when it is empty or
     * any step throws, and closes the store either way.
     */
    public static byte[] loadRecord(int recordId) {
        byte[] record = null;
        RecordStore store = null;
        String storeName = "RS";
        try {
            if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() > 0) {
                record = store.getRecord(1);
            }
        } catch (Exception ex) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        System.gc();
        return record;
    }

    /**
     * Overwrites record 1 if it exists, otherwise adds it when space allows; returns false on any
     * failure.
     */
    public static boolean saveRecord(int recordId, byte[] data) {
        boolean saved = false;
        RecordStore store = null;
        String storeName = "RS";
        try {
            if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
                saved = true;
            }
            if (!saved && store.getSizeAvailable() >= data.length) {
                store.addRecord(data, 0, data.length);
                saved = true;
            }
        } catch (Exception ex) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        System.gc();
        return saved;
    }

    /**
     * Result lies in 0 to max - 1 for positive max; for example, nextInt -17 with max 5 gives 17 %
     * 5 = 2.
     */
    public static int random(int max) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        if (max == 0) {
            return 0;
        }
        int nextInt;
        if ((nextInt = random.nextInt()) < 0) {
            nextInt = -nextInt;
        }
        return nextInt % max;
    }

    /**
     * Makes 64 random pair swaps rather than a full permutation; for length 0 or 1 both picks are
     * 0, so nothing is swapped.
     */
    public static void shuffle(int[] array, int unused) {
        int length = array.length;
        int rounds = 64;
        while (--rounds >= 0) {
            int first = random(length);
            int second = random(length);
            if (first != second) {
                int temp = array[first];
                array[first] = array[second];
                array[second] = temp;
            }
        }
    }

    public static void freeMemory() {
        System.gc();
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        throw (T) error;
    }
}
