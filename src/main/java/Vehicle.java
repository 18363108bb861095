/**
 * Moves a game object inside a fixed rectangle and runs a small state machine: -1 idle, 1 landing,
 * 0 resting, 2 leaving and 3 dropping, each stepping once per update call. While moving, it either
 * glides linearly to a target over a set number of updates or chases the live position of an
 * attached Bubble. On arrival it notifies the attached Driver, releases the Bubble and launches;
 * leaving the bounds, or ending a glide with no driver, only detaches. Links to a Driver or Bubble
 * are kept on both sides, and detach clears both. Each update also derives draw offsets from the
 * jump, drop and bounce tables, and a height that follows horizontal position.
 */
public final class Vehicle {

    /**
     * Base height for each facing value, used by computeHeight.
     */
    private static final int[] sideWeights = {75, 25};
    /**
     * Rows are indexed by animIndex and columns by facing, giving a pose; directionSteps then maps
     * that pose to poseOffset.
     */
    private static final int[][] stateSteps = {
            {0, 1},
            {2, 2},
            {0, 1},
            {3, 3}
    };
    private static final int[] directionSteps = {0, 1, 2, -1};
    /**
     * Per-mode speed; a tracked Bubble is chased at this speed plus 20 units per update.
     */
    private static final int[] speedByMode = {55, 70, 65, 0};

    private static final int[] bounceOffsets = {0, 6, 8, 10};
    /**
     * jumpStep indexes jumpFrames (0 to 4), dropStep indexes both slideFrames and dropFrames (0 to
     * 3), and bounceStep indexes bounceOffsets.
     */
    private static final int[] jumpFrames = {0, 6, 20, 40, 60};
    private static final int[] slideFrames = {0, 36, 60, 66};
    private static final int[] dropFrames = {0, 2, 10, 40};

    public static final int[][] spriteSets = {Game.defaultLaunchPattern, Game.altLaunchPattern, Game.defaultLaunchPattern};
    /**
     * Shared by all vehicles; launch plays a pattern only while this is zero or below, and raises
     * a negative value to 0.
     */
    public static int activeCount;
    private Game owner;
    public int facing;
    private int minX;

    private int minY;

    private int maxX;

    private int maxY;

    public int state;

    public int animIndex;

    public int posX;

    public int posY;

    public int targetSpeed;


    public boolean started;

    private boolean moving;

    private Driver attachedDriver;

    private Bubble attachedTrack;

    private int targetX;
    private int targetY;
    private int startX;
    private int startY;
    private int elapsed;
    private int duration;
    public int offsetX;
    public int offsetY;
    private int jumpStep;
    private int dropStep;
    private int bounceStep;
    /**
     * Both timers count down once per update; launch sets flashTimer to 2 and, on request,
     * recoverTimer to 6.
     */
    public int recoverTimer;
    public int flashTimer;
    public int heightNow;
    public int deltaHeight;
    public int pose;
    public int poseOffset;

    /**
     * Bounds are half-open, x in [minX, minX + width); width must be nonzero because computeHeight
     * divides by it.
     */
    public Vehicle(Game owner, int minX, int minY, int width, int height) {
        this.owner = owner;
        this.minX = minX;
        this.minY = minY;
        this.maxX = minX + width;
        this.maxY = minY + height;
    }

    public final boolean isActive() {
        return state != 2 && state != -1;
    }

    public final boolean isAttached() {
        return attachedDriver != null || attachedTrack != null;
    }

    public final void update() {

        int prevX = posX;

        switch (state) {
            case 1: {
                // Landing counts jumpStep down to 0, then rests in state 0.
                if (--jumpStep <= 0) {
                    state = 0;
                }
                break;
            }
            case 2: {
                // Leaving counts up through all five jump frames, then resets to idle.
                if (++jumpStep >= jumpFrames.length) {
                    reset();
                }
                break;
            }
            case 3: {
                // After the last drop frame the vehicle resets and Game is told.
                if (++dropStep >= dropFrames.length) {
                    reset();
                    owner.onVehicleDropped(this);
                }
                break;
            }
        }

        boolean arrived = false;
        boolean clamped = false;
        boolean finished = false;

        if (moving) {

            elapsed++;

            if (attachedTrack != null) {

                int speed = targetSpeed + 20;

                int rx = attachedTrack.column();

                int ry = attachedTrack.row();

                int dist = Game.distance(posX, posY, rx, ry);

                // Snaps to the target when it is within one step, so the step never overshoots.
                if (dist < speed) {

                    posX = rx;
                    posY = ry;

                    arrived = true;

                } else {

                    int stepX = rx - posX;
                    int stepY = ry - posY;

                    // Moves exactly speed units along the straight line to the track; speed is
                    // targetSpeed + 20, e.g. 75 for mode 0.
                    posX += stepX * speed / dist;
                    posY += stepY * speed / dist;
                }

            } else {

                if (elapsed < duration) {

                    // Example: start 0, target 50, duration 5: elapsed 2 gives 20, and at elapsed
                    // 5 the vehicle sits on 50.
                    posX = startX + (targetX - startX) * elapsed / duration;
                    posY = startY + (targetY - startY) * elapsed / duration;

                } else {

                    posX = targetX;
                    posY = targetY;

                    // A glide with a driver counts as an arrival; without a driver it simply ends.
                    if (attachedDriver != null) {
                        arrived = true;
                    } else {
                        finished = true;
                    }
                }
            }

            // Clamping to the bounds cancels any arrival and detaches instead.
            if (posX < minX) {
                posX = minX;
                clamped = true;
            } else if (posX >= maxX) {
                posX = maxX - 1;
                clamped = true;
            }

            if (posY < minY) {
                posY = minY;
                clamped = true;
            } else if (posY >= maxY) {
                posY = maxY - 1;
                clamped = true;
            }

            if (arrived && !clamped) {

                if (attachedDriver != null) {
                    attachedDriver.onVehicleArrived(this);
                }

                if (attachedTrack != null) {
                    attachedTrack.release();
                }

                // launch acts only in states 0 and 1, and detaches the vehicle itself.
                launch(false);
            }

            if (clamped || finished) {
                detach();
            }
        }

        if (flashTimer > 0) {
            flashTimer--;
        }

        if (recoverTimer > 0) {
            recoverTimer--;
        }

        if (bounceStep > 0) {
            bounceStep--;
        }

        // Index safety relies on reset() zeroing jumpStep and dropStep as soon as they reach their
        // table lengths, and on bounceStep being decremented from 4 before use.
        offsetX = slideFrames[dropStep];

        // After launch, bounceStep goes from 4 to 3 before this line, giving 10, then 8, 6 and 0
        // on later updates.
        offsetY = jumpFrames[jumpStep] + dropFrames[dropStep] + bounceOffsets[bounceStep];

        // Height is recomputed only when posX changed; a purely vertical move leaves it as it is
        // and zeroes deltaHeight.
        if (prevX == posX) {
            deltaHeight = 0;
            return;
        }

        int prevHeight = heightNow;
        heightNow = computeHeight();

        deltaHeight = heightNow - prevHeight;

        // height may change by at most 8 per update
        if (-deltaHeight > 8) {
            deltaHeight = -8;
            heightNow = prevHeight + deltaHeight;
        } else if (deltaHeight > 8) {
            deltaHeight = 8;
            heightNow = prevHeight + deltaHeight;
        }
    }

    public final void reset() {
        // -1 makes isActive false and makes setMode restart the landing; clearing started makes
        // the next moveTo snap instead of glide.
        state = -1;
        bounceStep = 0;
        dropStep = 0;
        jumpStep = 0;
        flashTimer = 0;
        moving = false;
        started = false;
    }

    public final void setMode(int mode) {
        animIndex = mode;
        targetSpeed = speedByMode[mode];

        int oldPose = pose;
        updatePose();

        // A pose change or an idle vehicle restarts the landing animation from the last jump frame
        // (jumpStep 4, offsetY 60), which state 1 then counts back down to 0.
        if (oldPose != pose || state == -1) {
            state = 1;
            jumpStep = jumpFrames.length;

            offsetX = 0;
            offsetY = jumpFrames[--jumpStep];
        } else if (oldPose == pose && state == 2) {
            // The same pose while leaving cancels the leave: it lands back down from the current
            // jumpStep, or rests if that is 0.
            state = jumpStep > 0 ? 1 : 0;
        }
    }

    public final void stop(boolean immediate) {
        if (immediate) {
            reset();
        } else {
            // State 2 plays the leaving animation, and update resets the vehicle when it ends.
            state = 2;
        }
        detach();
    }

    public final void moveTo(int x, int y) {
        // The first call snaps and computes height; later calls glide over 5 updates and are
        // ignored while attached.
        if (!started) {
            posX = x;
            posY = y;
            heightNow = computeHeight();
            deltaHeight = 0;
        } else if (attachedDriver == null && attachedTrack == null) {
            glideTo(x, y);
        }
        started = true;
    }

    public final void launch(boolean withRecover) {

        if (state != 0 && state != 1) {
            return;
        }

        if (activeCount <= 0) {

            // The pattern is chosen by the mode set in setMode.
            owner.playPattern(spriteSets[animIndex]);

            if (activeCount < 0) {
                activeCount = 0;
            }
        }

        detach();

        // Set to 4 so that the first decrement in update yields index 3.
        bounceStep = bounceOffsets.length;

        owner.onVehicleLaunched(this);

        flashTimer = 2;

        if (withRecover) {
            recoverTimer = 6;
        }
    }

    public final void detach() {

        if (attachedDriver != null) {
            // Clears the back-link as well, so the driver no longer refers to this vehicle.
            attachedDriver.vehicle = null;
            attachedDriver = null;
        }

        if (attachedTrack != null) {
            attachedTrack.owner = null;
            attachedTrack = null;
        }

        moving = false;
    }

    private void glideTo(int x, int y) {
        startGlide(x, y, 5);
    }

    public final void attachDriver(Driver driver, int x, int y, int dur) {

        if (state != 0 && state != 1) {
            return;
        }

        // startGlide detaches first, so the driver must be linked after it, or the link would be
        // cleared.
        startGlide(x, y, dur);

        attachedDriver = driver;
        attachedDriver.vehicle = this;
    }

    private void startGlide(int x, int y, int dur) {

        if (state != 0 && state != 1) {
            return;
        }

        detach();

        startX = posX;
        startY = posY;

        targetX = x;
        targetY = y;

        elapsed = 0;
        duration = dur;

        moving = true;
    }

    public final void attachTrack(Bubble track) {

        if (state != 0 && state != 1) {
            return;
        }

        detach();

        // A zero duration makes remainingTime return -elapsed while chasing a track.
        duration = 0;
        elapsed = 0;

        attachedTrack = track;
        attachedTrack.owner = this;

        moving = true;
    }

    public final void beginDrop() {

        if (state != 0 && state != 1) {
            return;
        }

        detach();

        bounceStep = 0;
        jumpStep = 0;

        // Starts at -1 because update increments dropStep before dropFrames and slideFrames are
        // indexed, so the first drop frame shown is index 0.
        dropStep = -1;

        state = 3;
    }

    public final void copyFrom(Vehicle src) {

        posX = src.posX;
        posY = src.posY;

        started = true;

        // The motion and both attachments move over, with back-links pointed at this vehicle;
        // src's links are nulled first, so src.detach below only stops its motion. If src was not
        // moving, only its position is copied.
        if (src.moving) {

            startX = src.startX;
            startY = src.startY;

            targetX = src.targetX;
            targetY = src.targetY;

            elapsed = src.elapsed;
            duration = src.duration;

            moving = true;

            attachedDriver = src.attachedDriver;
            src.attachedDriver = null;
            if (attachedDriver != null) {
                attachedDriver.vehicle = this;
            }

            attachedTrack = src.attachedTrack;
            src.attachedTrack = null;
            if (attachedTrack != null) {
                attachedTrack.owner = this;
            }
        }

        src.detach();
    }

    public final int remainingTime() {
        return duration - elapsed;
    }

    public final int screenX() {
        return Game.worldToScreenX(posX);
    }

    public final int screenY() {
        return owner.worldToScreenY(posY);
    }

    public final void setHeight(int height) {
        // Each call flips facing between 0 and 1 and sets the height directly, without
        // computeHeight.
        facing = 1 - facing;
        heightNow = height;
        deltaHeight = 0;
        updatePose();
    }

    // height grows linearly with the horizontal position inside the bounds
    private int computeHeight() {
        // Example: bounds 0 to 100 and posX 50 give 75 + 38 = 113 for facing 0, or 25 + 38 = 63
        // for facing 1.
        return sideWeights[facing] + 76 * (posX - minX) / (maxX - minX);
    }

    private void updatePose() {
        // Example: mode 0 with facing 1 gives pose 1 and offset 1; mode 3 gives pose 3 and offset
        // -1.
        pose = stateSteps[animIndex][facing];
        poseOffset = directionSteps[pose];
    }
}
