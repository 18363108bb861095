/*
 * Runs a fixed pool of three flying markers, each travelling from a start to an end point along a
 * straight line plus a parabolic side offset, choosing an animation frame from its progress and
 * drawing itself in one of two layers. obtain hands out the next free slot, and setup, then
 * optionally setOffset, set its path. tickAll advances every active bubble each frame, and drawAll
 * draws them. When a flight ends or release is called, the shared Game is told through
 * onBubbleDone and the bubble hides; three ticks later tickAll moves its slot back past count. A
 * Vehicle can chase a bubble's live on-screen position through column and row.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bubble {

    /**
     * Offsets from a drawn image's top-left corner at which its tag is drawn, indexed by
     * frameIndex.
     */
    private static final int[] xOffsets = {22, 25, 28, 33, 36};
    private static final int[] yOffsets = {3, 4, 4, 5, 6};
    public static Game world;
    public static int count;

    /**
     * Slots below count are in use; tickAll swaps retired bubbles past count, so the array keeps
     * all three instances.
     */
    private static Bubble[] pool = new Bubble[3];
    private static Image[] frameImages = new Image[5];
    private static Image[] accentImages = new Image[2];

    public int fromValue;
    public int toValue;
    public int distance;
    public int duration;
    public int halfDuration;
    public int halfDurationSq;
    public int startPx;
    public int startPy;
    public int endPx;
    public int endPy;
    private int curveX;
    private int curveY;
    public int currentX;
    public int currentY;
    public int drawX;
    public int drawY;
    public int progress;
    /**
     * Starts true, so a bubble ticked before setup reports itself done at once.
     */
    public boolean finished = true;
    private int frameIndex;
    private boolean hidden;
    /**
     * Ticks left after hiding before tickAll frees the slot.
     */
    private int countdown;
    public int tag;
    public Vehicle owner;

    /**
     * Rising example: from 1 to 3 gives distance 2, duration 25, halfDuration 12 and
     * halfDurationSq 144; a falling flight always lasts 6 ticks.
     */
    private void init(int from, int to) {

        fromValue = from;
        toValue = to;
        hidden = false;
        countdown = 3;

        if (to > from) {

            distance = to - from;
            duration = 15 + distance * 5;

        } else if (to < from) {

            distance = from - to;
            duration = 6;
        }

        halfDuration = duration >> 1;
        halfDurationSq = halfDuration * halfDuration;

        tag = -1;
    }

    private void tick() {

        // While hidden only the countdown runs; tickAll watches it reach 0.
        if (hidden) {
            countdown--;
            return;
        }

        if (!finished) {

            progress++;

            if (progress >= duration) {

                currentX = drawX = endPx;
                currentY = drawY = endPy;

                finished = true;

            } else {

                drawX = startPx + (endPx - startPx) * progress / duration;
                drawY = startPy + (endPy - startPy) * progress / duration;

                // With duration 25 (half 12), progress 6 gives dist 144 - 36 = 108, so the bubble
                // sits 108/144, three quarters of the curve offset, away from the straight line;
                // at progress 0 and 24 the offset is 0.
                int dist;

                if (progress < halfDuration) {
                    dist = halfDuration - progress;
                } else {
                    dist = progress - halfDuration;
                }

                // parabolic arc peaking at the middle of the flight
                dist = halfDurationSq - dist * dist;

                currentX = drawX + dist * curveX / halfDurationSq;
                currentY = drawY + dist * curveY / halfDurationSq;
            }
        }

        if (finished) {

            // Reports a landing with code 2 (release uses 1) before clearing the tag, so the
            // callback still receives it.
            world.onBubbleDone(owner, tag, 2);

            tag = -1;

            world.onBubbleLanded(this);

            hide();

        } else {
            updateFrame();
        }
    }

    public final void release() {
        world.onBubbleDone(owner, tag, 1);
        tag = -1;
        hide();
    }

    private void updateFrame() {

        if (hidden) {
            // Accent image 1 shows only after a completed rising flight, accent 0 otherwise.
            frameIndex = (toValue > fromValue && progress == duration) ? 1 : 0;
        } else {
            int span = 2 + distance;
            // From 1 to 3 with duration 25: span is 4, and progress 12 gives 48 / 25 = 1, so frame
            // 2.
            frameIndex = progress * span / duration;
            if (toValue > fromValue) {
                frameIndex = fromValue + frameIndex;
            } else {
                frameIndex = fromValue + 2 - (frameIndex + 1);
            }
        }
    }

    public final void hide() {

        if (toValue == 3 && finished) {
        }

        world.notifyEvent(6);
        hidden = true;
        updateFrame();
    }

    private void draw(Graphics g, boolean ghost) {

        // Each call draws one layer only: ghost false draws visible bubbles in frames 0 to 3,
        // ghost true draws hidden ones and frame 4.
        if (ghost != (hidden || frameIndex == 4)) {
            return;
        }

        g.setClip(0, 18, 176, 186);

        Image img = (hidden ? accentImages : frameImages)[frameIndex];

        int left = drawXPos() - (img.getWidth() >> 1);
        int top = (18 + drawYPos()) - (img.getHeight() >> 1);

        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so left and top place the image centred on
        // the bubble.
        g.drawImage(img, left, top, 20);

        if (tag >= 0) {
            world.drawTag(g, tag, left + xOffsets[frameIndex], top + yOffsets[frameIndex], true, false);
        }
    }

    private int drawXPos() {
        // The arc offset is added after conversion, so it applies in screen units.
        return Game.worldToScreenX(drawX) + (currentX - drawX);
    }

    private int drawYPos() {
        return world.worldToScreenY(drawY) + (currentY - drawY);
    }

    public final int column() {
        // Converts the on-screen position, arc included, back to world coordinates.
        return Game.screenToWorldX(drawXPos());
    }

    public final int row() {
        return world.screenToWorldY(drawYPos());
    }

    public final int distanceTo(Vehicle vehicle) {
        return Game.distance(currentX, currentY, vehicle.posX, vehicle.posY);
    }

    public static void createPool() {

        pool = new Bubble[3];

        for (int i = 3; --i >= 0; ) {
            pool[i] = new Bubble();
        }
    }

    public static void resetPool() {
        count = 0;
    }

    public static Bubble obtain(int from, int to) {

        // Returns null when all three slots are active.
        if (count >= 3) {
            return null;
        }

        Bubble bubble = pool[count++];

        bubble.init(from, to);

        return bubble;
    }

    public static void tickAll() {

        for (int i = count; --i >= 0; ) {

            Bubble bubble = pool[i];

            bubble.tick();

            if (bubble.countdown == 0) {

                // Swaps the retired bubble with the last active one; because the loop runs
                // downward, the bubble swapped in has already been ticked in this pass.
                pool[i] = pool[--count];
                pool[count] = bubble;
            }
        }
    }

    public static void drawAll(Graphics g, boolean ghost) {

        for (int i = count; --i >= 0; ) {
            pool[i].draw(g, ghost);
        }
    }

    public static Bubble findByTag(int tag) {

        Bubble found = null;

        // Scans from the top slot down; a tag of -1 matches any untagged bubble.
        for (int i = count; --i >= 0; ) {

            if ((found = pool[i]).tag == tag) {
                break;
            }

            found = null;
        }

        return found;
    }

    public static void loadImages(Game world) throws IOException {

        // The nth loadImage result fills the nth slot, so the five frames are read before the two
        // accents.
        for (int i = 0; i < 5; i++) {
            frameImages[i] = world.loadImage();
        }

        for (int i = 0; i < 2; i++) {
            accentImages[i] = world.loadImage();
        }
    }

    public final void setup(int sx, int sy, int ex, int ey) {

        startPx = sx;
        startPy = sy;
        endPx = ex;
        endPy = ey;

        // Clears the arc, so setOffset must come after setup.
        curveX = curveY = 0;

        currentX = drawX = sx;
        currentY = drawY = sy;

        progress = 0;

        finished = false;
    }

    public final void setOffset(int x, int y) {

        curveX = x;
        curveY = y;
    }
}
