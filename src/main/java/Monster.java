/*
 * Pools the runners of a three-lane field and drives each one every update. pickLane chooses a
 * lane beforehand. place (or setPosition for an entry run) then sets a runner's lane, speed and
 * delay, matching a hostile runner's speed to a friendly runner it can chase and holding it back
 * behind other runners. update advances a per-runner state machine: 0 and 1 run along the lane, 2
 * to 5 are the drop, wait, attack and reversed drop of type 7, 6 and 7 are the knock-back from a
 * hit or a tackle, and 8 falls out of the frame. Keys come from Game.assignKey and go back through
 * releaseKey, and static counters share hits, escapes and the boost pool with Game.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Monster
implements MapData
{
  /**
   * The static block turns these end gaps into LANE_LENGTH = 1200 - 2*inset. Lanes 0, 1 and 2 are
   * 1060, 1130 and 1200 long, with halves of 530, 565 and 600, and the squares of those halves are
   * used by the type 5 arc.
   */
  private static final int[] LANE_INSET = { 70, 35, 0 };
  private static final int[] LANE_LENGTH = new int[3];
  private static final int[] LANE_HALF = new int[3];
  private static final int[] LANE_HALF_SQ = new int[3];
  
  static
  {
    int i = 3;
    while (--i >= 0)
    {
      LANE_LENGTH[i] = 1200 - (LANE_INSET[i] << 1);
      LANE_HALF[i] = LANE_LENGTH[i] >> 1;
      LANE_HALF_SQ[i] = LANE_HALF[i] * LANE_HALF[i];
    }
  }
  
  /**
   * How far a chaser stays behind its prey on each lane. A catch happens once the chaser's
   * remaining distance is less than the prey's distance plus this gap.
   */
  private static int[] FOLLOW_GAP = { 80, 115, 150 };
  /**
   * Per-type tables are indexed by type 0..8. DRAW_LAYER puts type 7 over ordinary runners and
   * type 8 over both (see drawLane).
   */
  private static final int[] DRAW_LAYER = { 0, 0, 0, 0, 0, 0, 0, 1, 2 };
  private static final int[] SPEED = { 28, 30, 26, 30, 26, 36, 22, 0, 12 };
  private static final int[] ENTRY_SPEED = { 4, 5, 4, 5, 4, 8, 3, 0, 3 };
  private static final int[] BOOST_SPEED = { 20, 20, 26, 30, 0, 0, 18, 0, 0 };
  private static final int[] POINTS = { 10, 20, 5, 15, 5, 50, 10, 40, 0 };
  private static final int[] CHASE_MIN = { 10, 12, 14 };
  private static final int[] CHASE_MAX = { 22, 26, 30 };
  private static final int[] LEAD_MIN = { 6, 7, 8 };
  private static final int[] BOOST_CAP = { 32, 34, 36 };
  private static final int[] HIT_OFFSET_X = { 12, 15, 18 };
  private static final int[] HIT_OFFSET_Y = { 17, 23, 27 };
  private static final int[] FALL_ACCEL = { 4, 5, 6 };
  private static final int[] FALL_ACCEL_SLOW = { 1, 2, 3 };
  private static final byte[][] HIT_BOUNCE = {
    { -9, -13, -16, -18 },
    { -12, -18, -22, -24 },
    { -15, -22, -27, -30 }
  };
  private static final byte[][] HIT_BOUNCE_HIGH = {
    { -11, -16, -20, -23, -24 },
    { -13, -20, -25, -29, -30 },
    { -15, -24, -30, -34, -36 }
  };
  private static final byte[][] KNOCK_BOUNCE = {
    { -10, -15, -18, -20 },
    { -12, -18, -21, -23 },
    { -14, -21, -23, -26 }
  };
  private static final byte[][] HOP = {
    { 0, -3, -5, -7, -8, -9, -9, -7, -5, -3 },
    { 0, -4, -7, -9, -11, -12, -12, -11, -7, -4 },
    { 0, -5, -9, -12, -14, -15, -14, -12, -9, -5 }
  };
  private static final byte[][] WAVE = {
    { 3, 5, 6, 7, 6, 5, 3, 0, -3, -5, -6, -7, -6, -5, -3, 0 },
    { 4, 7, 9, 10, 9, 7, 4, 0, -4, -7, -9, -10, -9, -7, -4, 0 },
    { 5, 9, 11, 12, 11, 9, 5, 0, -5, -9, -11, -12, -11, -9, -5, 0 }
  };
  private static final byte[] ARC_HEIGHT = { 20, 30, 40 };
  private static final byte[] HOVER_HEIGHT = { -15, -20, -30 };
  private static final byte[][] DROP = {
    { 40, 32, 24, 16, 8, 0 },
    { 50, 40, 30, 20, 10, 0 },
    { 60, 48, 36, 24, 12, 0 }
  };
  private static final int[] MARK_W = { 35, 53, 70 };
  private static final int[] MARK_H = { 35, 53, 70 };
  /**
   * DIRECTION turns direction 0 or 1 into the sign of velocityX. LANE_DIRECTION gives lane 1
   * direction 0, starting at 1165 with x decreasing, and gives lanes 0 and 2 direction 1.
   */
  private static int[] DIRECTION = { -1, 1 };
  private static int[] LANE_DIRECTION = { 1, 0, 1 };
  private static final byte[][] ANIM_RUN = { { 2, 1 }, { 0, 1 } };
  private static final byte[][] ANIM_FALL = { { 0 }, { 2 } };
  private static final byte[][] ANIM_TACKLED = ANIM_FALL;
  private static final byte[][] ANIM_RUN_ALT = { { 1 }, { 0 } };
  private static final byte[][] ANIM_HIT_ALT = { { 0 }, { 1 } };
  private static final byte[] ANIM_HIT_SPECIAL = { 2 };
  private static final byte[] ANIM_RUN_SPECIAL = { 0 };
  private static final byte[] ANIM_ATTACK = { 1, 1, 2, 2, 2 };
  private static final byte[] ANIM_MARK = { 0, 1, 2, 3 };
  private static final byte[] STILL = { 0 };
  /**
   * Indexed [difficulty][speedLevel][lane]; speedFor uses it as a multiplier over 32.
   */
  private static int[][][] SPEED_SCALE = {
    {
      { 20, 24, 28 },
      { 18, 22, 26 },
      { 16, 20, 24 }
    },
    {
      { 24, 28, 32 },
      { 20, 25, 30 },
      { 16, 20, 28 }
    },
    {
      { 28, 30, 32 },
      { 24, 28, 32 },
      { 20, 26, 30 }
    }
  };
  private static final int[] WAIT_TIME = { 10, 8, 8 };
  private static final int ATTACK_LENGTH = ANIM_ATTACK.length;
  /**
   * 6 + 5 attack frames + 6 = 17. Together with WAIT_TIME, it is the length of a type 7 visit.
   */
  private static final int ATTACK_TIME = 6 + ATTACK_LENGTH + 6;
  public static final boolean[] IS_FRIENDLY = {
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    true
  };
  public static final boolean[] IS_SPECIAL = {
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    true,
    true
  };
  private static SpriteSheet[][] runnerSheets = new SpriteSheet[9][3];
  private static SpriteSheet[] markSheets = new SpriteSheet[3];
  /**
   * pool[0..count) hold the active runners; finished ones are swapped past count and reused by
   * obtain.
   */
  private static Monster[] pool;
  public static int count = 0;
  public static Game game;
  public static int clearedCount;
  /**
   * While this is positive, runners in state 0 move at half pace (see update).
   */
  public static int pendingShots;
  private static int difficulty;
  public static int hitCount;
  public static int escapedCount;
  public static int friendlyEscapedCount;
  private static int boostTotal;
  /**
   * Lives left in the shared boost pool. Each hit on a boosted runner takes one, and at 0 boosted
   * runners no longer get up.
   */
  public static int boostLeft;
  public int type;
  public int points;
  public int state;
  private SpriteSheet sheet;
  private Animation bodyAnim = new Animation();
  private Animation markAnim = new Animation();
  private Animation bounceAnim = new Animation();
  public int lane;
  private int sizeIndex;
  private int direction;
  public int x;
  private int row;
  /**
   * Remaining distance along the lane, counted down by speed each update; at 0 or below the runner
   * has escaped.
   */
  private int distance;
  private int speed;
  private int velocityX;
  private int halfDistance;
  private int halfDistanceSq;
  private int baseY;
  private int fallSpeed;
  /**
   * Added to baseY when drawing, so negative values lift the runner and falling raises it toward
   * frameHeight.
   */
  private int height;
  private int startHeight;
  private int frameHeight;
  private int markOffsetY;
  private int layer;
  public boolean friendly;
  public boolean finished;
  public int delay;
  /**
   * Number of updates the runner stands still.
   */
  private int pause;
  private int ticks;
  private Monster chased;
  private boolean beingChased;
  public boolean targetable;
  public boolean boosted;
  /**
   * Key given by Game, or -1 for none; while it is set, drawLaneFront draws its label.
   */
  public int targetIndex;
  public Hunter target;
  /**
   * Set only by place. While it is false, the runner raises no events and is never given a key.
   */
  private boolean active;
  
  // Distance left on the lane at which a chaser is meant to catch its prey.
  private static final int chaseLimit(int lane, boolean boosted)
  {
    // Share of the lane in 32nds. On lane 2 this leaves 1200 - 900 = 300 normally and 1200 - 750 =
    // 450 when boosted.
    int share = boosted ? 20 : 24;
    return LANE_LENGTH[lane] - (share * LANE_LENGTH[lane] >> 5);
  }
  
  /**
   * Readies a pooled runner for a new type; place or setPosition must follow to give it a lane,
   * speed and sheet.
   */
  public final void init(int type)
  {
    this.type = type;
    this.points = POINTS[type];
    this.bounceAnim.play(STILL, 1, 0);
    this.layer = DRAW_LAYER[type];
    this.friendly = IS_FRIENDLY[type];
    this.finished = false;
    this.targetIndex = -1;
    this.target = null;
    this.ticks = 0;
    this.pause = 0;
    this.delay = 0;
    this.chased = null;
    this.beingChased = false;
    this.boosted = false;
    this.markAnim.done = true;
    this.active = false;
  }
  
  /**
   * Sets up an entry run on lane 2 at baseY 205. Type 7 starts at x 120; others start left of 0 by
   * their largest cell plus pivot offset, with distance set to the largest cell plus 240. active
   * stays false, and a delay of 5 holds the runner still first.
   */
  public final void setPosition(int posX, int posY)
  {
    this.sheet = runnerSheets[this.type][2];
    this.lane = 2;
    this.sizeIndex = 2;
    this.direction = 1;
    this.distance = 0;
    if (this.type == 7)
    {
      this.x = 120;
    }
    else
    {
      this.x = 0;
      int n = this.sheet.cellSizes.length;
      while (--n >= 0)
      {
        int cell = this.sheet.cellSizes[n];
        if (cell > this.distance) {
          this.distance = cell;
        }
        int left = -(cell + this.sheet.pivotOffsets[n]);
        if (left < this.x) {
          this.x = left;
        }
      }
    }
    this.speed = ENTRY_SPEED[this.type];
    this.distance += 240;
    this.halfDistance = (this.distance >> 1);
    this.halfDistanceSq = (this.halfDistance * this.halfDistance);
    this.frameHeight = MapData.HEIGHTS[this.type][this.sizeIndex];
    this.startHeight = 0;
    this.row = 0;
    this.baseY = 205;
    this.markOffsetY = (-(this.frameHeight >> 1));
    this.resetMotion();
    this.delay = 5;
  }
  
  /**
   * speedLevel indexes SPEED_SCALE; boosted must already be set, because it changes both the speed
   * and the delay pass.
   */
  public final void place(int lane, int row, int baseY, int startHeight, int speedLevel)
  {
    this.lane = lane;
    this.sizeIndex = lane;
    this.direction = LANE_DIRECTION[lane];
    if (this.type == 7)
    {
      // Type 7 does not travel: it appears at a random x and its distance stays 0.
      this.x = (350 + BaseCanvas.random(500));
      this.speed = 0;
      this.distance = 0;
    }
    else
    {
      if (this.direction == 1) {
        this.x = LANE_INSET[lane];
      } else {
        this.x = (1200 - LANE_INSET[lane]);
      }
      this.speed = speedFor(this.type, lane, speedLevel, this.boosted);
      this.distance = LANE_LENGTH[lane];
    }
    this.halfDistance = LANE_HALF[lane];
    this.halfDistanceSq = LANE_HALF_SQ[lane];
    this.frameHeight = MapData.HEIGHTS[this.type][this.sizeIndex];
    this.row = row;
    this.baseY = baseY;
    this.startHeight = startHeight;
    this.markOffsetY = (game.laneYAt(row) - baseY);
    this.sheet = runnerSheets[this.type][lane];
    this.targetable = (!this.friendly);
    // A hostile runner compares itself with each friendly runner in state 0 on this lane.
    if (!this.friendly && this.type != 7)
    {
      int maxSpeed = CHASE_MAX[lane];
      int limit = chaseLimit(lane, this.boosted);
      int room = this.distance - (limit + FOLLOW_GAP[lane]);
      int m = count;
      while (--m >= 0)
      {
        Monster other = pool[m];
        if ((other.lane == lane) && (other.friendly) && (other.state == 0))
        {
          boolean chasing = false;
          int newSpeed = this.speed;
          int steps;
          // Try to chase a friendly runner that nobody is chasing yet
          if (!other.beingChased && (steps = (other.distance - limit) / other.speed) > 0)
          {
            // Speed that brings this runner to the gap behind the prey just as the prey reaches
            // limit. On lane 2, room is 1200 - 300 - 150 = 750; a prey at 1000 moving 10 needs 70
            // steps, giving 750/70 = 10.
            newSpeed = room / steps;
            chasing = true;
            if (newSpeed < this.speed)
            {
              // Faster than needed, so it waits instead. With its own speed at 20, the delay is 70
              // - 750/20 = 33; that is over 12, so the wait is capped at 12 and the speed becomes
              // 750/58 = 12.
              this.delay = (steps - room / this.speed);
              if (this.delay > 12)
              {
                this.delay = 12;
                newSpeed = room / (steps - 12);
              }
              else
              {
                newSpeed = this.speed;
              }
            }
            else if (newSpeed > maxSpeed)
            {
              // Too slow even at CHASE_MAX, so the prey is slowed to need as many steps as the
              // chaser at full speed. If that would drop the prey below LEAD_MIN, there is no
              // chase.
              int maxSteps = room / maxSpeed;
              int leadSpeed;
              if ((leadSpeed = (other.distance - limit) / maxSteps) >= LEAD_MIN[lane])
              {
                newSpeed = maxSpeed;
                other.speed = leadSpeed;
                other.velocityX = (DIRECTION[this.direction] * leadSpeed);
              }
              else
              {
                chasing = false;
              }
            }
          }
          if (chasing)
          {
            this.speed = newSpeed;
            this.chased = other;
            other.beingChased = true;
            continue;
          }
          // Otherwise stay behind the friendly runner
          int otherSteps = other.distance / other.speed;
          int cappedSpeed;
          // Caps the speed so this runner's distance minus the gap lasts no fewer steps than the
          // prey has left. For example, 1200 - 150 = 1050 over 50 prey steps allows 21.
          if (otherSteps > 0 && (cappedSpeed = (this.distance - FOLLOW_GAP[lane]) / otherSteps) < this.speed) {
            this.speed = cappedSpeed;
          }
        }
      }
    }
    this.resetMotion();
    // Without a chase delay, the runner waits when it or another hostile runner on the lane is
    // boosted. Behind a type 7, it waits for the rest of that visit. Behind another runner, it
    // waits until that runner's distance falls to three quarters of the lane. For example, on lane
    // 2 a runner at 1100 moving 20 gives (1100 - 900)/20 = 10.
    if (this.delay == 0)
    {
      int maxDelay = 0;
      int limit = LANE_LENGTH[lane] - (LANE_LENGTH[lane] << 3 >> 5);
      int m = count;
      while (--m >= 0)
      {
        Monster other = pool[m];
        if ((other != this) && (other.lane == lane) && (!other.friendly))
        {
          int wait = 0;
          if ((this.boosted) && (other.type == 7)) {
            wait = ATTACK_TIME + WAIT_TIME[difficulty] - other.ticks;
          } else if ((this.boosted) || (other.boosted)) {
            wait = (other.distance - limit) / other.speed + other.delay;
          }
          if (wait > maxDelay) {
            maxDelay = wait;
          }
        }
      }
      this.delay = maxDelay;
    }
    this.active = true;
  }
  
  /**
   * Restarts running after place, setPosition, or landing from a boosted fall, setting height,
   * animations and velocity by type. Type 7 begins its drop in state 2; the others start in state
   * 0.
   */
  private void resetMotion()
  {
    if (this.type == 5) {
      this.height = HOVER_HEIGHT[this.sizeIndex];
    } else if (this.type == 7) {
      this.height = 0;
    } else {
      this.height = this.startHeight;
    }
    this.fallSpeed = 0;
    this.bodyAnim.play(ANIM_RUN[this.direction], 5, 0);
    switch (this.type)
    {
    case 4: 
      this.bounceAnim.play(HOP[this.sizeIndex], 1, 0);
      break;
    case 5: 
      this.bodyAnim.play(ANIM_RUN_ALT[this.direction], 5, 0);
      break;
    case 6: 
      this.bodyAnim.play(ANIM_RUN_ALT[this.direction], 5, 0);
      this.bounceAnim.play(WAVE[this.sizeIndex], 1, 0);
      break;
    case 7: 
      this.bodyAnim.play(ANIM_RUN_SPECIAL, 5, 0);
      this.bounceAnim.play(DROP[this.sizeIndex], 1, 1);
      break;
    default: 
      break;
    }
    if (this.type == 7) {
      this.velocityX = 0;
    } else {
      this.velocityX = (DIRECTION[this.direction] * this.speed);
    }
    if (this.type == 7)
    {
      this.state = 2;
      return;
    }
    this.state = 0;
  }
  
  public final void update(Game owner)
  {
    // A delayed runner is frozen, animations included, until the delay runs out.
    if (this.delay > 0)
    {
      this.delay -= 1;
      return;
    }
    this.ticks += 1;
    this.bodyAnim.update();
    this.bounceAnim.update();
    this.markAnim.update();
    this.x += this.velocityX;
    switch (this.state)
    {
    case 0: 
      // With shots pending, half of the step is undone and half the speed is given back to
      // distance, so the runner advances at half pace; state 1 skips this.
      if (pendingShots > 0)
      {
        this.x -= this.velocityX >> 1;
        this.distance += this.speed >> 1;
      }
      // falls through
    case 1: 
      // While paused, the velocity step is undone and the rest of the update, including the
      // distance countdown, is skipped.
      if (this.pause > 0)
      {
        this.pause -= 1;
        this.x -= this.velocityX;
        return;
      }
      // With the boost pool empty, a boosted runner is knocked down without a mark and updated
      // once more in its new state.
      if ((this.boosted) && (boostLeft == 0))
      {
        hit(null, false);
        update(owner);
        return;
      }
      this.distance -= this.speed;
      if (this.chased != null)
      {
        int chasedX;
        // The chase goes on only while Game.depthToY of the prey's x is between 1 and 239;
        // otherwise the prey is freed for another chaser.
        if (((chasedX = Game.depthToY(this.chased.x)) > 0) && (chasedX < 240))
        {
          // Caught: event 2 is raised and the prey is knocked back into state 7 and stopped. The
          // chaser gives up its key and can no longer be targeted.
          if (this.chased.distance + FOLLOW_GAP[this.lane] > this.distance)
          {
            notifyEvent(2, this);
            Monster caught = this.chased;
            caught.height = caught.currentHeight();
            caught.bounceAnim.play(KNOCK_BOUNCE[caught.sizeIndex], 1, 1);
            caught.bodyAnim.play(ANIM_TACKLED[caught.direction], 0, 0);
            caught.state = 7;
            caught.velocityX = 0;
            this.chased = null;
            this.targetable = false;
            owner.releaseKey(this.target, this.targetIndex, 2);
            this.targetIndex = -1;
          }
        }
        else
        {
          this.chased.beingChased = false;
          this.chased = null;
        }
      }
      // Once distance reaches 0, event 1 is raised on each update the runner stays in this state.
      // Only a runner that is not boosted is counted and finished here.
      if (this.distance <= 0)
      {
        notifyEvent(1, this);
        if (!this.boosted)
        {
          if (this.friendly) {
            friendlyEscapedCount += 1;
          } else {
            escapedCount += 1;
          }
          this.finished = true;
        }
      }
      // Past the far edge (x 150 heading down, 1050 heading up) the key is given back. Inside the
      // field, an active and targetable runner without a key asks Game for one.
      if (((this.x <= 150) && (this.direction == 0)) || ((this.x >= 1050) && (this.direction == 1)))
      {
        if (this.targetIndex >= 0)
        {
          owner.releaseKey(this.target, this.targetIndex, 2);
          this.targetIndex = -1;
        }
      }
      else if ((((this.x <= 1050) && (this.direction == 0)) || ((this.x >= 150) && (this.direction == 1))) && (this.targetIndex < 0) && (this.targetable) && (this.active)) {
        owner.assignKey(this);
      }
      // A boosted type 6 holding a key gives it back and asks again on every update while more
      // than one runner is in state 0.
      if ((this.boosted) && (this.type == 6))
      {
        int running = 0;
        int j = count;
        while (--j >= 0) {
          if (pool[j].state == 0) {
            running++;
          }
        }
        if ((running > 1) && (this.targetIndex >= 0))
        {
          owner.releaseKey(this.target, this.targetIndex, 0);
          owner.assignKey(this);
          return;
        }
      }
      break;
    // A type 7 can be given a key while dropping; once the drop animation ends, it waits
    // WAIT_TIME[difficulty] updates.
    case 2: 
      if ((this.targetIndex < 0) && (this.active)) {
        owner.assignKey(this);
      }
      if (this.bounceAnim.done)
      {
        this.pause = WAIT_TIME[difficulty];
        this.state = 3;
        return;
      }
      break;
    case 3: 
      if (--this.pause <= 0)
      {
        this.bodyAnim.play(ANIM_ATTACK, 3, 1);
        this.state = 4;
        return;
      }
      break;
    case 4: 
      // The attack lands when the attack animation shows frame 2 while the key is still held.
      // Event 3 is raised only once, because the key is dropped with it.
      if ((this.bodyAnim.value == 2) && (this.targetIndex >= 0))
      {
        notifyEvent(3, this);
        this.targetIndex = -1;
        return;
      }
      if (this.bodyAnim.done)
      {
        // Plays the drop in reverse to leave; state 5 finishes the runner when that animation
        // ends.
        this.bounceAnim.play(DROP[this.sizeIndex], 1, 1);
        this.bounceAnim.playReversed();
        this.state = 5;
        return;
      }
      break;
    case 5: 
      this.finished = this.bounceAnim.done;
      return;
    case 6: 
    // After the knock-back bounce, the height is frozen and the fall starts.
    case 7: 
      if (this.bounceAnim.done)
      {
        this.height = currentHeight();
        this.bounceAnim.play(STILL, 1, 0);
        this.state = 8;
        return;
      }
      break;
    case 8: 
      // Fall speed grows by a fixed step each update, smaller for type 7. At size 2 the speeds are
      // 6, 12 and 18, so the height grows by 6, 18 and 36 in total.
      if (this.type == 7) {
        this.fallSpeed += FALL_ACCEL_SLOW[this.sizeIndex];
      } else {
        this.fallSpeed += FALL_ACCEL[this.sizeIndex];
      }
      this.height += this.fallSpeed;
      if ((this.boosted) && (boostLeft > 0))
      {
        // A boosted runner gets up again once it lands
        if (this.height >= 0)
        {
          // Gets up after a one-update pause. If it is chasing, its speed becomes the prey's speed
          // plus a fifteenth of the gap, so a gap of 60 adds 4.
          this.pause = 1;
          if (this.chased != null)
          {
            int gap = this.distance - (this.chased.distance + FOLLOW_GAP[this.lane]);
            this.speed = (this.chased.speed + gap / 15);
          }
          resetMotion();
          return;
        }
        break;
      }
      // Otherwise the runner is done once it has fallen its own frame height below baseY.
      if (this.height >= this.frameHeight) {
        this.finished = true;
      }
      break;
    default: 
      break;
    }
  }
  
  private void notifyEvent(int event, Monster monster)
  {
    if (this.active) {
      game.onMonsterEvent(event, monster);
    }
  }
  
  public final void draw(Graphics g, int screenX, boolean inField)
  {
    // The 18 matches the top of the clip set by drawLane. The mark is centred markOffsetY below
    // this point; place sets that offset to the row's lane y minus baseY.
    int y = this.baseY + currentHeight();
    if (inField) {
      y += 18;
    }
    this.sheet.drawFrameClipped(g, screenX, y, this.bodyAnim.value, true);
    if (!this.markAnim.done)
    {
      markSheets[this.sizeIndex].drawFrameClipped(g, screenX, y + this.markOffsetY, this.markAnim.value, true);
    }
  }
  
  public final void hit(Hunter hunter)
  {
    hit(hunter, true);
  }
  
  /**
   * Runners already in state 6 or above ignore further hits. The height is frozen first, so the
   * type 5 arc offset, which applies only in state 0, is kept.
   */
  private void hit(Hunter hunter, boolean showMark)
  {
    if (this.state >= 6) {
      return;
    }
    game.releaseKey(this.target, this.targetIndex, 1);
    this.targetIndex = -1;
    this.height = currentHeight();
    if (this.type != 7) {
      this.bounceAnim.play(HIT_BOUNCE[this.sizeIndex], 1, 1);
    }
    if ((this.type != 5) && (this.type != 6))
    {
      if (this.type == 7) {
        this.bodyAnim.play(ANIM_HIT_SPECIAL, 0, 0);
      } else {
        this.bodyAnim.play(ANIM_FALL[this.direction], 0, 0);
      }
    }
    else {
      this.bodyAnim.play(ANIM_HIT_ALT[this.direction], 0, 0);
    }
    if (showMark) {
      this.markAnim.play(ANIM_MARK, 1, 1);
    }
    if (this.type == 7) {
      this.state = 8;
    } else {
      this.state = 6;
    }
    // Type 5 keeps its horizontal speed while knocked back; every other type stops.
    if (this.type != 5) {
      this.velocityX = 0;
    }
    // A hit type 7 spawns a Projectile effect that is launched and exits at the hunter's position.
    if ((this.type == 7) && (hunter != null))
    {
      Projectile effect = Projectile.create(this.lane, this.lane);
      effect.launch(hunter.x, hunter.y, hunter.x, hunter.y);
      effect.startExit();
    }
    // A boosted runner spends one life from the shared pool and bounces higher. Event 4 and
    // hitCount count any hit on a runner that is not boosted, but for boosted runners only the hit
    // that empties the pool.
    if (this.boosted)
    {
      boostLeft -= 1;
      this.bounceAnim.play(HIT_BOUNCE_HIGH[this.sizeIndex], 1, 1);
    }
    if ((!this.boosted) || (boostLeft == 0))
    {
      notifyEvent(4, this);
      hitCount += 1;
    }
    if (this.chased != null) {
      this.chased.beingChased = false;
    }
  }
  
  private int currentHeight()
  {
    int result = this.height + this.bounceAnim.value;
    // Type 5 moves along an arc peaking at the middle of the lane
    if ((this.type == 5) && (this.state == 0))
    {
      // Example for type 5 on lane 2 (half 600, arc 40): distance 300 gives an offset of 300 and
      // (360000 - 90000) * 40 / 360000 = 30; distance 600 gives 40, and distance 1200 gives 0.
      int offset;
      if (this.distance >= this.halfDistance) {
        offset = this.distance - this.halfDistance;
      } else if (this.distance > 0) {
        offset = this.halfDistance - this.distance;
      } else {
        offset = 0;
      }
      result += (this.halfDistanceSq - offset * offset) * ARC_HEIGHT[this.sizeIndex] / this.halfDistanceSq;
    }
    return result;
  }
  
  /**
   * Maps x through Game.depthToY, adds the current frame's pivot and a per-size hit offset, and
   * maps the result back with Game.yToDepth.
   */
  public final int getX()
  {
    return Game.yToDepth(this.sheet.pivotOffsets[this.bodyAnim.value] + Game.depthToY(this.x) + HIT_OFFSET_X[this.sizeIndex]);
  }
  
  /**
   * Starts at the frame top (offsetY is -frameHeight), adds a per-size offset, and converts the
   * result with game.distanceAt.
   */
  public final int getY()
  {
    int y = this.sheet.offsetY + this.baseY + currentHeight() + HIT_OFFSET_Y[this.sizeIndex];
    return game.distanceAt(y);
  }
  
  // Solves the quadratic for the time at which the hunter meets this runner.
  public final int evaluate(Game owner, Hunter hunter)
  {
    // The runner is at (x, row) moving vx per update and the hunter is at (hx, hy) moving speed s.
    // Then a = vx² - s² and b = 2 vx (x - hx), and c = (x - hx)² + (row - hy)² is expanded inline.
    int coefA = this.velocityX * this.velocityX - hunter.speed * hunter.speed;
    int coefB = this.velocityX * (this.x - hunter.x) << 1;
    // The discriminant is taken as b²/16 - (a/2)(c/2) = (b² - 4ac)/16, which keeps the products
    // smaller; shifting the root left by 2 gives back √(b² - 4ac).
    int root = owner.sqrt((coefB * coefB >> 4)
        - (coefA >> 1) * (this.x * this.x + this.row * this.row + hunter.x * hunter.x + hunter.y * hunter.y - (this.x * hunter.x + this.row * hunter.y << 1) >> 1)) << 2;
    int first = (-coefB + root) / (coefA << 1);
    int second = (-coefB - root) / (coefA << 1);
    int time;
    // Picks the smaller root that is not negative. If the first root is negative, the second is
    // returned as it is, even if it is negative too.
    if (first >= 0)
    {
      if (second < 0) {
        time = first;
      } else if (first < second) {
        time = first;
      } else {
        time = second;
      }
    }
    else {
      time = second;
    }
    return time;
  }
  
  /**
   * Runner's x after time updates at its current velocity.
   */
  public final int aimAt(int time)
  {
    return this.x + this.velocityX * time;
  }
  
  public final int getRow()
  {
    return this.row;
  }
  
  /**
   * Fixed pool of 20 runners, reused across rounds.
   */
  public static void init()
  {
    pool = new Monster[20];
    int i = 20;
    while (--i >= 0) {
      pool[i] = new Monster();
    }
  }
  
  /**
   * Takes the next unused runner and grows count by one.
   */
  public static Monster obtain(int type)
  {
    Monster runner = pool[(count++)];
    runner.init(type);
    return runner;
  }
  
  /**
   * Updating from the top down lets a finished runner be swapped with the last active one, which
   * has already been updated, so each runner is updated once per call.
   */
  public static void updateAll(boolean spawningOver)
  {
    int friendlyLeft = 0;
    boolean boostedDone = false;
    int j = count;
    while (--j >= 0)
    {
      Monster runner = pool[j];
      runner.update(game);
      if (runner.finished)
      {
        count -= 1;
        pool[j] = pool[count];
        pool[count] = runner;
        // If any boosted runner finished, the second pass knocks down every hostile runner that is
        // left.
        boostedDone |= runner.boosted;
        continue;
      }
      if (runner.friendly) {
        friendlyLeft++;
      }
    }
    j = count;
    while (--j >= 0)
    {
      Monster runner = pool[j];
      // Only friendly runners are left: let them hurry off the lane
      if ((spawningOver) && (friendlyLeft == count) && (runner.state == 0))
      {
        int fastSpeed;
        // Speed rises to a tenth of the remaining distance if that is faster, so 500 left at speed
        // 12 becomes 50. State 1 also escapes the slowdown from pendingShots.
        if ((fastSpeed = runner.distance / 10) > runner.speed)
        {
          runner.speed = fastSpeed;
          runner.velocityX = (DIRECTION[runner.direction] * runner.speed);
        }
        runner.state = 1;
      }
      if ((boostedDone) && (!runner.friendly)) {
        runner.hit(null, false);
      }
    }
  }
  
  /**
   * Starts a round: it empties the pool and zeroes the counters. difficulty selects the entries
   * used in WAIT_TIME, BOOST_CAP and SPEED_SCALE.
   */
  public static void setDifficulty(int newDifficulty)
  {
    count = 0;
    clearedCount = 0;
    pendingShots = 0;
    hitCount = 0;
    escapedCount = 0;
    friendlyEscapedCount = 0;
    difficulty = newDifficulty;
  }
  
  /**
   * Three passes by draw layer, so type 7 draws over ordinary runners and type 8 over both. The
   * clip from y 18, clipHeight tall, is set before each pass.
   */
  public static void drawLane(Graphics g, int lane, int clipHeight)
  {
    for (int drawLayer = 0; drawLayer < 3; drawLayer++)
    {
      g.setClip(0, 18, 240, clipHeight);
      int m = count;
      while (--m >= 0)
      {
        Monster runner = pool[m];
        if ((runner.lane == lane) && (runner.layer == drawLayer)) {
          runner.draw(g, Game.depthToY(runner.x), true);
        }
      }
    }
  }
  
  /**
   * Draws a key label at the frame top of each runner holding a key, passing whether it is chasing
   * and whether it is boosted.
   */
  public static void drawLaneFront(Graphics g, int lane)
  {
    int j = count;
    while (--j >= 0)
    {
      Monster runner = pool[j];
      if (runner.lane == lane)
      {
        int screenX = Game.depthToY(runner.x);
        int y = 18 + runner.baseY + runner.currentHeight();
        if (runner.targetIndex >= 0) {
          game.drawKey(g, runner.targetIndex, screenX, y - runner.frameHeight, runner.chased != null, runner.boosted);
        }
      }
    }
  }
  
  /**
   * Scores every hostile runner holding a key. Its points are added once and zeroed, it is knocked
   * down without a mark, and clearedCount ends up with how many were scored.
   */
  public static int scoreHits(int mode)
  {
    int total = 0;
    clearedCount = 0;
    int i = count;
    while (--i >= 0)
    {
      Monster runner = pool[i];
      if ((runner.targetIndex >= 0) && (!runner.friendly))
      {
        total += runner.points;
        runner.points = 0;
        runner.hit(null, false);
        clearedCount += 1;
      }
    }
    return total;
  }
  
  /**
   * Builds the sheet for one type and lane. Lane 1 (direction 0) is mirrored for all types except
   * 7: frame order is reversed and each pivot becomes offset - width. For example, width 30 and
   * offset 10 give -10 plain and -20 mirrored.
   */
  public static void setSprite(Image image, int type, int lane)
  {
    SpriteSheet tileSheet = new SpriteSheet();
    boolean mirrored = (LANE_DIRECTION[lane] == 0) && (type != 7);
    int length = MapData.FRAME_WIDTHS[type][0].length;
    int[] widths = new int[length];
    int[] offsets = new int[length];
    for (int i = 0; i < length; i++)
    {
      int width = MapData.FRAME_WIDTHS[type][lane][i];
      int offset = MapData.FRAME_OFFSETS[type][lane][i];
      if (mirrored)
      {
        widths[(length - (i + 1))] = width;
        offsets[(length - (i + 1))] = (-offset);
      }
      else
      {
        widths[i] = width;
        offsets[i] = (-offset);
      }
    }
    for (int i = 0; (mirrored) && (i < length); i++) {
      offsets[i] = (-(offsets[i] + widths[i]));
    }
    int frameHeight = MapData.HEIGHTS[type][lane];
    tileSheet.setVerticalStrips(image, widths, frameHeight);
    tileSheet.pivotOffsets = offsets;
    tileSheet.offsetY = (-frameHeight);
    runnerSheets[type][lane] = tileSheet;
  }
  
  /**
   * Mark frames are centred on the point they are drawn at.
   */
  public static void setResourceImage(Image image, int size)
  {
    int width = MARK_W[size];
    int markHeight = MARK_H[size];
    SpriteSheet tileSheet = new SpriteSheet(image, width, markHeight, 0);
    tileSheet.offsetX = (-(width >> 1));
    tileSheet.offsetY = (-(markHeight >> 1));
    markSheets[size] = tileSheet;
  }
  
  /**
   * Returns the runner holding key, or null. runner is cleared after each miss, so a scan that
   * runs out ends with null.
   */
  public static Monster findByKey(int key)
  {
    Monster runner = null;
    int i = count;
    for (; (--i >= 0) && ((runner = pool[i]).targetIndex != key); runner = null) {}
    return runner;
  }
  
  // Picks the least crowded lane for a new runner, starting the scan at a random lane.
  public static int pickLane(int type, int speedLevel, int excludedLane, boolean boosted)
  {
    boolean friendlyType = IS_FRIENDLY[type];
    int[] load = new int[3];
    boolean[] allowed = new boolean[3];
    int j = 3;
    while (--j >= 0) {
      allowed[j] = (j != excludedLane);
    }
    j = count;
    while (--j >= 0)
    {
      Monster runner = pool[j];
      int lane = runner.lane;
      // Only runners not yet knocked down add load, each using the new type's speed on that
      // runner's lane.
      if (runner.state < 6)
      {
        int laneSpeed;
        if (type == 7) {
          laneSpeed = LANE_LENGTH[lane] / (ATTACK_TIME + WAIT_TIME[difficulty]);
        } else {
          laneSpeed = speedFor(type, lane, speedLevel, boosted);
        }
        int n = 0;
        if (runner.type == 7)
        {
          // Only one type 7 per lane: a lane that has one is barred for another.
          if (type == 7)
          {
            allowed[lane] = false;
            continue;
          }
          // Load is twice the inset plus the distance the new runner would cover while the type 7
          // stays.
          n = (LANE_INSET[lane] << 1) + laneSpeed * (ATTACK_TIME + WAIT_TIME[difficulty] - runner.ticks);
        }
        else
        {
          boolean chaseable = false;
          // A friendly runner that nobody is chasing favours the lane for a hostile type: the load
          // is minus the chase speed needed. On lane 2, a prey with 800 left at speed 12 needs 750
          // * 12 / 500 = 18, which is within 14..30, so the load is -18. Outside that range, the
          // plain load is used at 7/8.
          if ((runner.friendly) && (!friendlyType) && (!runner.beingChased))
          {
            if (type == 7)
            {
              n = 1200;
            }
            else
            {
              int chaseSpeed = 0;
              int limit = chaseLimit(runner.lane, boosted);
              int room = LANE_LENGTH[runner.lane] - (limit + FOLLOW_GAP[runner.lane]);
              int left;
              if (((left = runner.distance - limit) > 0) && (((chaseSpeed = room * runner.speed / left) < CHASE_MIN[runner.lane]) || (chaseSpeed > CHASE_MAX[runner.lane]))) {
                chaseSpeed = 0;
              }
              n = -chaseSpeed;
              chaseable = true;
            }
          }
          if (n == 0)
          {
            // Plain load: twice the inset plus the distance the new runner would cover while this
            // runner stays on the lane.
            n = (LANE_INSET[lane] << 1) + laneSpeed * (runner.distance / runner.speed + runner.delay);
            if (chaseable) {
              n = n * 7 >> 3;
            }
          }
        }
        // A lane keeps its largest load. A negative chase load is taken only while the lane is
        // still at 0, and any larger value replaces it later.
        if (((n < 0) && (load[lane] == 0)) || (n > load[lane])) {
          load[lane] = n;
        }
      }
    }
    // The scan starts at a random lane and wraps around, keeping the first allowed lane with the
    // lowest load, so ties go to the start of the scan; it returns -1 if no lane is allowed.
    j = BaseCanvas.random(3);
    int best = -1;
    int i = 3;
    while (--i >= 0)
    {
      if (--j < 0) {
        j = 2;
      }
      if ((allowed[j]) && ((best < 0) || (load[j] < load[best]))) {
        best = j;
      }
    }
    return best;
  }
  
  /**
   * Fills the shared boost pool; boostTotal keeps the starting value for speedFor.
   */
  public static void setBossHealth(int health)
  {
    boostLeft = health;
    boostTotal = health;
  }
  
  /**
   * Speed is base * scale / 32. For type 0 at difficulty 0, level 0, lane 2, that is 28 * 28 >> 5
   * = 24. A boosted type 1 gains 2 for each life lost from the pool, up to BOOST_CAP[difficulty].
   */
  private static int speedFor(int type, int lane, int speedLevel, boolean boosted)
  {
    int base;
    if (boosted)
    {
      base = BOOST_SPEED[type];
      if ((type == 1) && ((base += boostTotal - boostLeft << 1) > BOOST_CAP[difficulty])) {
        base = BOOST_CAP[difficulty];
      }
    }
    else
    {
      base = SPEED[type];
    }
    return base * SPEED_SCALE[difficulty][speedLevel][lane] >> 5;
  }
}
