/**
 * Moves one hunter across the field and steps its weapon animation. update runs the state machine
 * (-1 after reset, 0 ready, 1 raising, 2 lowering, 3 firing), then advances any movement toward a
 * Monster or a Projectile, and counts down the timers that feed the frame offsets. attack, shoot,
 * fire and swing do nothing unless the state is 0 or 1. Links are kept on both sides:
 * follower.target and path.anchor point back here, and clearTargets unlinks both, so every change
 * of target passes through it.
 */
public final class Hunter {
    /**
     * Weapon offset at minX for lanes 0 and 1; computeOffset adds up to 139 across the field, so
     * lane 0 spans 75 to 214.
     */
    private static final int[] laneBaseX = {75, 25};
    /**
     * One row per weapon kind and one column per lane, giving imageIndex, which in turn indexes
     * offsetTable to give effectIndex.
     */
    private static final int[][] laneTable = {{0, 1}, {2, 2}, {0, 1}, {3, 3}};
    private static final int[] offsetTable = {0, 1, 2, -1};
    private static final int[] speedByWeapon = {55, 70, 65, 0};
    /**
     * pauseSteps is read by pauseTimer, stepTable by animStep, and poseTable and offsetSteps by
     * poseStep; update reads each table with its counter, so every counter must be inside its
     * table's length at that point.
     */
    private static final int[] pauseSteps = {0, 6, 8, 10};
    private static final int[] stepTable = {0, 6, 20, 40, 60};
    private static final int[] poseTable = {0, 36, 60, 66};
    private static final int[] offsetSteps = {0, 2, 10, 40};
    public static final int[][] swingSounds = {Game.IMPACT_SOUNDS, Game.KILL_SOUNDS, Game.IMPACT_SOUNDS};
    /**
     * Shared by all hunters: swing plays its sound only while this is zero or less, then lifts a
     * negative value back to zero.
     */
    public static int inputDelay;
    private Game owner;
    public int state;
    private int kind;
    public int speed;
    public boolean started;
    private boolean tracking;
    /**
     * attack and shoot each clear both links before setting one of them, so through them only one
     * of follower and path is set at a time.
     */
    private Monster follower;
    private Projectile path;
    public int x;
    public int y;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    private int targetX;
    private int targetY;
    private int startX;
    private int startY;
    private int elapsed;
    private int duration;
    private int lane;
    public int weaponX;
    public int imageIndex;
    public int effectIndex;
    public int weaponDx;
    public int cooldown;
    private int animStep;
    private int poseStep;
    public int frameOffsetX;
    public int frameOffset;
    public int delayTimer;
    private int pauseTimer;

    /**
     * Fixed bounds: during tracking x is clamped to 150..1049 and y to 0..1199, and computeOffset
     * scales x over the 900-wide span.
     */
    public Hunter(Game owner, int x1, int y1, int x2, int y2) {
        this.owner = owner;
        this.minX = 150;
        this.minY = 0;
        this.maxX = 1050;
        this.maxY = 1200;
    }

    public final boolean isArmed() {
        return this.state != 2 && this.state != -1;
    }

    public final boolean isBusy() {
        return this.follower != null || this.path != null;
    }

    public final void update() {
        // Kept to detect horizontal movement, which decides whether the weapon offset is
        // recomputed at the end.
        int prevX = this.x;
        switch (this.state) {
        case 1:
            // Raising: animStep counts down from the last stepTable index set by setWeapon, and at
            // zero the hunter is ready.
            if (--this.animStep <= 0) {
                this.state = 0;
            }
            break;
        case 2:
            // Lowering: animStep climbs, and when it would index past stepTable the hunter resets
            // to -1.
            if (++this.animStep >= stepTable.length) {
                this.reset();
            }
            break;
        case 3:
            // Firing: fire leaves poseStep at -1, so the first increment lands on 0; after the
            // last pose the hunter resets and the owner is asked to fire.
            if (++this.poseStep >= offsetSteps.length) {
                this.reset();
                this.owner.autoFire(this);
            }
            break;
        }
        if (this.tracking) {
            boolean arrived = false;
            boolean onEdge = false;
            boolean collect = false;
            this.elapsed++;
            if (this.path != null) {
                // Moves speed+20 per update straight toward the projectile's field position and
                // snaps onto it when closer than one step. For example, at a step of 90, a
                // projectile 30 away is reached now, and one 300 away along x brings the hunter 90
                // closer.
                int step = this.speed+20;
                int goalX = this.path.getFieldX();
                int goalY = this.path.getFieldY();
                int distance = Game.distance(this.x , this.y, goalX, goalY);
                if (distance < step) {
                    this.x = goalX;
                    this.y = goalY;
                    arrived = true;
                } else {
                    int deltaX = goalX-this.x;
                    int deltaY = goalY-this.y;
                    this.x += deltaX *step / distance;
                    this.y += deltaY *step / distance;
                }
            } else if (this.elapsed < this.duration) {
                // Linear interpolation over duration updates. From 100 to 400 over 5 updates gives
                // 160, 220, 280, 340, then the target itself on the fifth update.
                this.x =  startX + (this.targetX-this.startX)*this.elapsed / this.duration;
                this.y =  startY + (this.targetY-this.startY) *this.elapsed / this.duration;
            } else {
                this.x = this.targetX;
                this.y = this.targetY;
                if (this.follower != null) {
                    arrived = true;
                } else {
                    collect = true;
                }
            }
            // Being clamped to a bound counts as reaching an edge, which cancels the strike and
            // drops the targets.
            if (this.x < this.minX) {
                this.x = this.minX;
                onEdge = true;
            } else if (this.x >= this.maxX) {
                this.x = this.maxX-1;
                onEdge = true;
            }
            if (this.y < this.minY) {
                this.y = this.minY;
                onEdge = true;
            } else if (this.y >= this.maxY) {
                this.y = this.maxY-1;
                onEdge = true;
            }
            // Only an arrival inside the bounds strikes: the monster is hit, the projectile
            // released, and swing plays the sound, spends ammo and clears the targets.
            if (arrived && !onEdge) {
                if (this.follower != null) {
                    this.follower.hit(this);
                }
                if (this.path != null) {
                    this.path.release();
                }
                swing(false);
            } 
            if (onEdge || collect) {
                clearTargets();
            }
        }
        if (this.cooldown > 0) {
            cooldown--;
        }
        if (this.delayTimer > 0) {
            delayTimer--;
        } 
        if (this.pauseTimer > 0) {
            this.pauseTimer--;
        }
        // Counters are decremented above before being used as indexes here, so swing can set
        // pauseTimer to pauseSteps.length and the first read is the last entry.
        this.frameOffsetX = poseTable[this.poseStep];  
        this.frameOffset = stepTable[this.animStep]+offsetSteps[poseStep]+pauseSteps[this.pauseTimer];
        // With no horizontal movement the weapon holds still and reports a zero delta.
        if (prevX == this.x) {
            this.weaponDx = 0;
        } else {
            // follow the new offset, at most 8 per update
            int prevWeaponX = this.weaponX;  
            this.weaponX = this.computeOffset();
            this.weaponDx = this.weaponX - prevWeaponX;
            // Example: a weaponX of 100 and a new offset of 130 give 108 now. The offset is
            // recomputed only in updates where x changes, so the weapon closes the gap only while
            // the hunter keeps moving.
            if (-this.weaponDx > 8) {
                this.weaponDx = -8;
                this.weaponX = prevWeaponX + this.weaponDx;
            } else if (this.weaponDx > 8) {
                this.weaponDx = 8;
                this.weaponX = prevWeaponX + this.weaponDx;
            }
        }
    }

    /**
     * Returns to state -1 with every animation counter at index 0 and tracking off. The follower
     * and path links are left as they are; lowerWeapon clears them after calling this.
     */
    public final void reset() {
        this.state = -1;
        this.pauseTimer = 0;
        this.poseStep = 0;
        this.animStep = 0;
        this.cooldown = 0;
        this.tracking = false;
        this.started = false;
    }

    /**
     * A new image, or a hunter in state -1, restarts the raise from the last stepTable entry
     * (frameOffset 60). With the same image, a lowering is undone: the hunter goes back to raising
     * if animStep is above 0, or straight to ready.
     */
    public final void setWeapon(int weapon) {
        this.kind = weapon;
        this.speed = speedByWeapon[weapon];
        int previousImageIndex = this.imageIndex;
        this.updateImageIndex();
        if (previousImageIndex != this.imageIndex || this.state == -1) {
            this.state = 1;
            this.animStep = stepTable.length;
            this.frameOffsetX = 0;
            this.frameOffset = stepTable[--this.animStep];
        } else if (previousImageIndex == this.imageIndex && this.state == 2) {
            this.state = this.animStep > 0 ? 1 : 0;
        }
    }

    /**
     * Either resets to -1 at once or starts the lowering animation; in both cases the targets are
     * cleared.
     */
    public final void lowerWeapon(boolean immediately) {
        if (immediately) {
            this.reset();
        } else {
            this.state = 2;
        }
        clearTargets();
    }

    /**
     * The first call places the hunter at once at y 500, with the weapon at its computed offset.
     * Later calls start a 5-update move to (x, 500), unless a monster or projectile is being
     * tracked.
     */
    public final void moveTo(int x, int spinner) {
        if (!this.started) {
            this.y = 500;
            this.x = x;
            this.weaponX = this.computeOffset();
            this.weaponDx = 0;
        } else if (this.follower == null && this.path == null) {
            this.startMove(x, 500, 5);
        }
        this.started = true;
    }

    /**
     * Sets cooldown to 2 and pauseTimer to pauseSteps.length, which update feeds into frameOffset;
     * delay adds a 6-update delayTimer.
     */
    public final void swing(boolean delay) {
        if ((this.state == 0 || this.state == 1)) {
            if (inputDelay <= 0) {
                this.owner.playRandomEffect(swingSounds[this.kind]);
                if (inputDelay < 0) {
                    inputDelay = 0;
                }
            }
            this.clearTargets();
            this.pauseTimer = pauseSteps.length;
            this.owner.useAmmo(this);
            this.cooldown = 2;
            if (delay) {
                this.delayTimer = 6;
            }
        }
    }

    public final void clearTargets() {
        if (this.follower != null) {
            this.follower.target = null;
            this.follower = null;
        }
        if (this.path != null) {
            this.path.anchor = null;
            this.path = null;
        }
        this.tracking = false;
    }

    /**
     * startMove clears the old targets, so the follower has to be linked after it, or it would be
     * unlinked at once.
     */
    public final void attack(Monster follower, int targetX, int targetY, int duration) {
        if (this.state == 0 || this.state == 1) {
            this.startMove(targetX, targetY, duration);
            this.follower = follower;
            this.follower.target = this;
        }
    }

    private void startMove(int targetX, int targetY, int duration) {
        if (this.state == 0 || this.state == 1) {
            this.clearTargets();
            this.startX = this.x;
            this.startY = this.y;
            this.targetX = targetX;
            this.targetY = targetY;
            this.elapsed = 0;
            this.duration = duration;
            this.tracking = true;
        }
    }

    /**
     * A duration of 0 makes getWaitTime negative from the first update, since movement here
     * follows the projectile's position.
     */
    public final void shoot(Projectile path) {
        if (this.state == 0 || this.state == 1) {
            this.clearTargets();
            this.duration = 0;
            this.elapsed = 0;
            this.path = path;
            this.path.anchor = this;
            this.tracking = true;
        }
    }

    /**
     * Enters state 3 with poseStep at -1 (see update), after stopping any tracking.
     */
    public final void fire() {
        if (this.state == 0 || this.state == 1) {
            this.clearTargets();
            this.pauseTimer = 0;
            this.animStep = 0;
            this.poseStep = -1;
            this.state = 3;
        }
    }

    /**
     * Takes over position and, if other was moving, its whole movement. other's follower and path
     * are nulled before other.clearTargets runs, so the back links that now point at this hunter
     * are not wiped.
     */
    public final void takeOver(Hunter other) {
        this.x = other.x;
        this.y = other.y;
        this.started = true;
        if (other.tracking) {
            this.startX = other.startX;
            this.startY = other.startY;
            this.targetX = other.targetX;
            this.targetY = other.targetY;
            this.elapsed = other.elapsed;
            this.duration = other.duration;
            this.tracking = true;
            this.follower = other.follower;
            other.follower = null;
            if (this.follower != null) {
                this.follower.target = this;
            }
            this.path = other.path;
            other.path = null;
            if (this.path != null) {
                this.path.anchor = this;
            }
        }
        other.clearTargets();
    }

    /**
     * Updates left in a timed move; negative once elapsed passes duration.
     */
    public final int getWaitTime() {
        return this.duration-this.elapsed;
    }

    public final int getScreenX() {
        return Game.depthToY(this.x);
    }

    public final int getScreenY() {
        return this.owner.laneYAt(this.y);
    }

    public final void setLane(int lane) {
        this.lane = lane;
    }

    /**
     * Toggles lane between 0 and 1 and takes the given weapon offset as it is, with no easing.
     */
    public final void switchSide(int weaponX) {
        this.lane = 1-this.lane;
        this.weaponX = weaponX;
        this.weaponDx = 0;
        this.updateImageIndex();
    }

    /**
     * Example: lane 1 at x 600 gives 25 + 140*450/900 = 95.
     */
    private int computeOffset() {
        return laneBaseX[this.lane]+140*(this.x-this.minX) / (this.maxX-this.minX);
    }

    private void updateImageIndex() {
        this.imageIndex = laneTable[this.kind][this.lane];
        this.effectIndex = offsetTable[this.imageIndex];
    }
}
