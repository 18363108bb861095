/**
 * Moves a piece inside the rectangle given to the constructor and clamps every step to it. The
 * piece either glides between two points over a set number of frames or chases a Marker's current
 * tile. A small state machine in update() drives counters for settling, finishing and falling, and
 * their table lookups become frameOffsetX and frameOffsetY, while height follows posX across the
 * rectangle. Links to a MoveListener or Marker are kept two-way through attachTo, attachPath,
 * clearTarget and copyFrom. Arrival notifies the listener, removes the marker and calls the board.
 */
public final class Mover
{
  private Board board;
  public int facing;
  private int minX;
  private int minY;
  private int maxX;
  private int maxY;
  /**
   * -1 means stopped, 0 and 1 accept new moves (1 while stepCounter counts down), 2 means
   * finishing and 3 means falling. isActive counts 0, 1 and 3.
   */
  public int state;
  public int action;
  public int posX;
  public int posY;
  public int targetSpeed;
  private Marker path;
  public boolean initialized;
  private boolean moving;
  private MoveListener pendingTarget;
  private int targetX;
  private int targetY;
  private int startX;
  private int startY;
  private int elapsed;
  private int duration;
  public int frameOffsetX;
  public int frameOffsetY;
  private int stepCounter;
  private int jumpFrame;
  private int poseStep;
  public int flashTimer;
  public int blockTimer;
  public int height;
  public int heightDelta;
  public int pose;
  public int poseFrame;

  private static final int[] baseHeights = {75, 25};
  private static final int[][] poseTable = {
    {0, 1}, {2, 2}, {0, 1}, {3, 3}};
  private static final int[] poseFrameTable = {0, 1, 2, -1};
  private static final int[] speedByAction = {55, 70, 65, 0};
  private static final int[] shotOffsets = {0, 6, 8, 10};
  private static final int[] stepOffsets = {0, 6, 20, 40, 60};
  private static final int[] jumpOffsets = {0, 36, 60, 66};
  private static final int[] fallOffsets = {0, 2, 10, 40};
  public static final int[][] bounceSources = {Board.BOUNCE_FIRST, Board.BOUNCE_SECOND, Board.BOUNCE_FIRST};
  public static int lockCount;

  public Mover(Board board, int minX, int minY, int width, int height)
  {
    this.board = board;
    this.minX = minX;
    this.minY = minY;
    this.maxX = minX + width;
    this.maxY = minY + height;
  }

  public final boolean isActive()
  {
    return state != 2 && state != -1;
  }

  public final boolean hasTarget()
  {
    return pendingTarget != null || path != null;
  }

  public final void update()
  {
    int oldX = this.posX;

    switch (state)
    {
      case 1:
        // State 1 counts stepCounter down and settles into state 0 when it reaches zero.
        if (--stepCounter <= 0)
          state = 0;
        break;
      case 2:
        // stop() resets stepCounter to zero before it is used as an index below, so it never
        // reaches stepOffsets.length there.
        if (++stepCounter >= stepOffsets.length)
          stop();
        break;
      case 3:
        // startFalling sets jumpFrame to -1, so this increment makes it 0 before it indexes
        // jumpOffsets and fallOffsets. After four updates the mover stops and the board is told.
        if (++jumpFrame >= fallOffsets.length)
        {
          stop();
          board.onMoverFallen(this);
        }
        break;
    }

    if (moving)
    {
      boolean reached = false;
      boolean clamped = false;
      boolean stopped = false;
      elapsed++;
      if (path != null)
      {
        // When following a marker, the speed is the action's speed plus 20, so action 0 moves 75
        // units per update.
        int speed = targetSpeed + 20;
        int pathX = path.tileX();
        int pathY = path.tileY();
        int dist;
        if ((dist = Board.distance(this.posX, posY, pathX, pathY)) < speed)
        {
          this.posX = pathX;
          posY = pathY;
          reached = true;
        }
        else
        {
          int dx = pathX - this.posX;
          int dy = pathY - posY;
          // Each axis gets its share of the speed: with speed 75, a distance of 500 and dx 300,
          // the x step is 45.
          int step = speed * dx / dist;
          int stepY = speed * dy / dist;
          this.posX += step;
          posY += stepY;
        }
      }
      else if (elapsed < duration)
      {
        this.posX = startX + (targetX - startX) * elapsed / duration;
        posY = startY + (targetY - startY) * elapsed / duration;
      }
      else
      {
        this.posX = targetX;
        posY = targetY;
        // A timed move that ends with a listener counts as reached. One with no listener just
        // stops.
        if (pendingTarget != null)
          reached = true;
        else
          stopped = true;
      }

      // Positions stay in [min, max). Any move that hits an edge is treated as clamped and loses
      // its target instead of arriving.
      if (this.posX < minX)
      {
        this.posX = minX;
        clamped = true;
      }
      else if (this.posX >= maxX)
      {
        this.posX = maxX - 1;
        clamped = true;
      }

      if (posY < minY)
      {
        posY = minY;
        clamped = true;
      }
      else if (posY >= maxY)
      {
        posY = maxY - 1;
        clamped = true;
      }

      // Only an unclamped arrival notifies the listener, removes the marker and triggers the
      // release.
      if (reached && !clamped)
      {
        if (pendingTarget != null)
          pendingTarget.onMoverArrived(this);
        if (path != null)
          path.remove();
        requestRelease(false);
      }

      if (clamped || stopped)
        clearTarget();
    }

    if (blockTimer > 0)
      blockTimer--;
    if (flashTimer > 0)
      flashTimer--;
    // poseStep is decremented before shotOffsets is indexed. This turns the value 4 set by
    // requestRelease into 3 and keeps it in range.
    if (poseStep > 0)
      poseStep--;

    frameOffsetX = jumpOffsets[jumpFrame];
    frameOffsetY = stepOffsets[stepCounter] + fallOffsets[jumpFrame] + shotOffsets[poseStep];

    // Height is recomputed only when posX changes, so vertical moves keep it as it is.
    if (oldX == this.posX)
    {
      heightDelta = 0;
      return;
    }

    int oldHeight = this.height;
    this.height = computeHeight();
    heightDelta = this.height - oldHeight;

    // Height may change by at most 8 per update: from 100 with a target of 120 it becomes 108, and
    // heightDelta becomes 8.
    if (-heightDelta > 8)
    {
      heightDelta = -8;
      this.height = oldHeight + heightDelta;
    }
    else if (heightDelta > 8)
    {
      heightDelta = 8;
      this.height = oldHeight + heightDelta;
    }
  }

  public final void stop()
  {
    state = -1;
    poseStep = 0;
    jumpFrame = 0;
    stepCounter = 0;
    blockTimer = 0;
    moving = false;
    initialized = false;
  }

  public final void setDirection(int direction)
  {
    this.action = direction;
    targetSpeed = speedByAction[direction];
    int oldPose = this.pose;
    updatePose();

    // A pose change, or a stopped mover, restarts the settling count. stepCounter becomes 4, so
    // frameOffsetY is stepOffsets[4] = 60 and falls over the next updates.
    if (oldPose != this.pose || state == -1)
    {
      state = 1;
      stepCounter = stepOffsets.length;
      frameOffsetX = 0;
      frameOffsetY = stepOffsets[--stepCounter];
      return;
    }

    if (oldPose == this.pose && state == 2)
    {
      // Keeping the same pose while finishing cancels the finish. The mover goes back to settling
      // if stepCounter is still above zero.
      state = stepCounter > 0 ? 1 : 0;
    }
  }

  public final void finish(boolean immediate)
  {
    if (immediate)
      stop();
    else
      state = 2;
    clearTarget();
  }

  public final void attachTo(MoveListener listener, int x, int y, int frames)
  {
    if (state != 0 && state != 1)
      return;
    startMove(x, y, frames);
    // The listener is stored after startMove, because startMove's clearTarget would otherwise drop
    // it.
    pendingTarget = listener;
    pendingTarget.attachedMover = this;
  }

  private void startMove(int x, int y, int frames)
  {
    if (state != 0 && state != 1)
      return;
    clearTarget();
    startX = posX;
    startY = posY;
    targetX = x;
    targetY = y;
    elapsed = 0;
    this.duration = frames;
    moving = true;
  }

  public final void attachPath(Marker marker)
  {
    if (state != 0 && state != 1)
      return;
    clearTarget();
    // A zero duration makes remainingFrames zero or negative while a marker is followed, since the
    // marker sets the arrival.
    duration = 0;
    elapsed = 0;
    path = marker;
    path.owner = this;
    moving = true;
  }

  public final void clearTarget()
  {
    if (pendingTarget != null)
    {
      // Both back-links are broken so the listener and marker no longer point to this mover.
      pendingTarget.attachedMover = null;
      pendingTarget = null;
    }
    if (path != null)
    {
      path.owner = null;
      path = null;
    }
    moving = false;
  }

  public final void startFalling()
  {
    if (state != 0 && state != 1)
      return;
    clearTarget();
    poseStep = 0;
    stepCounter = 0;
    jumpFrame = -1;
    state = 3;
  }

  public final void placeAt(int x, int y)
  {
    // The first placement snaps and sets height directly. Later ones glide over 5 frames, but only
    // when no target is set and the state accepts moves.
    if (!initialized)
    {
      this.posX = x;
      posY = y;
      height = computeHeight();
      heightDelta = 0;
    }
    else if (pendingTarget == null && path == null)
    {
      moveTo(x, y);
    }
    initialized = true;
  }

  public final void requestRelease(boolean flash)
  {
    if (state != 0 && state != 1)
      return;
    // The effect plays only when lockCount is not positive, and a negative count is brought back
    // to zero.
    if (lockCount <= 0)
    {
      board.playEffect(bounceSources[action]);
      if (lockCount < 0)
        lockCount = 0;
    }
    clearTarget();
    // poseStep starts at 4 and counts down in update, giving the shotOffsets 10, 8, 6, 0 over four
    // updates.
    poseStep = shotOffsets.length;
    board.onMoverReleased(this);
    blockTimer = 2;
    if (flash)
      flashTimer = 6;
  }

  private void moveTo(int x, int y)
  {
    startMove(x, y, 5);
  }

  /**
   * Copies position and, when the other is moving, its endpoints, timing and target links. The
   * other mover ends with no target and not moving.
   */
  public final void copyFrom(Mover other)
  {
    posX = other.posX;
    posY = other.posY;
    initialized = true;
    if (other.moving)
    {
      startX = other.startX;
      startY = other.startY;
      targetX = other.targetX;
      targetY = other.targetY;
      elapsed = other.elapsed;
      duration = other.duration;
      moving = true;
      // The links are moved and nulled on the other mover first. Otherwise other.clearTarget()
      // below would detach the listener and marker that now belong to this mover.
      pendingTarget = other.pendingTarget;
      other.pendingTarget = null;
      if (pendingTarget != null)
        pendingTarget.attachedMover = this;
      path = other.path;
      other.path = null;
      if (path != null)
        path.owner = this;
    }
    other.clearTarget();
  }

  public final int remainingFrames()
  {
    // This goes negative once elapsed passes duration.
    return duration - elapsed;
  }

  public final int screenX()
  {
    return Board.toScreenX(posX);
  }

  public final int screenY()
  {
    return board.toScreenY(posY);
  }

  public final void flip(int height)
  {
    // facing toggles between 0 and 1 and selects baseHeights and the poseTable column.
    facing = 1 - facing;
    this.height = height;
    heightDelta = 0;
    updatePose();
  }

  private int computeHeight()
  {
    // Height rises linearly from baseHeights[facing] at minX toward that base plus 140 at maxX.
    return baseHeights[facing] + 140 * (posX - minX) / (maxX - minX);
  }

  private void updatePose()
  {
    pose = poseTable[action][facing];
    // Pose 3 maps to frame -1.
    poseFrame = poseFrameTable[pose];
  }
}
