/*
 * Keeps a fixed pool of three markers. A marker is taken with obtain, routed with setRoute and
 * then setOffset, advanced by tickAll and painted by drawAll. Each tick moves it in a straight
 * line from origin to target, pushes it sideways along a parabola, and picks an image frame from
 * startX and endX. On arrival or remove it reports its tag to the shared static board, then enters
 * a three-tick returning pause. After that pause tickAll swaps it out of the active range at the
 * front of the pool.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Pooled marker that travels along an arc from an origin to a target point.
public final class Marker
{
  private static final int[] drawXOffsets = {22, 25, 28, 33, 36};
  private static final int[] drawYOffsets = {3, 4, 4, 5, 6};

  public static Board board;
  public static int poolSize;
  /**
   * Entries below poolSize are in use; those from poolSize up are free and are reused by obtain.
   */
  private static Marker[] pool = new Marker[3];

  private static Image[] frontImages = new Image[5];
  private static Image[] backImages = new Image[4];

  public int startX;
  public int endX;
  public int deltaX;
  public int travelFrames;
  public int halfTravel;
  public int halfTravelSq;
  public int originX;
  public int originY;
  public int targetX;
  public int targetY;
  private int offsetX;
  private int offsetY;
  public int currentX;
  public int currentY;
  public int baseX;
  public int baseY;
  public int elapsed;
  public boolean arrived = true;
  private int frame;
  private boolean returning;
  private int pauseTicks;
  public int tag;
  public Mover owner;

  private void init(int startX, int endX)
  {
    this.startX = startX;
    this.endX = endX;
    returning = false;
    pauseTicks = 3;
    if (endX > startX)
    {
      deltaX = endX - startX;
      // Forward travel takes longer as the frame span grows: startX 0 and endX 2 give deltaX 2 and
      // 25 travel frames. Backward travel always takes 6.
      travelFrames = 15 + deltaX * 5;
    }
    else if (endX < startX)
    {
      deltaX = startX - endX;
      travelFrames = 6;
    }
    halfTravel = travelFrames >> 1;
    // With 25 travel frames, halfTravel is 12 and halfTravelSq is 144.
    halfTravelSq = halfTravel * halfTravel;
    tag = -1;
  }

  private void tick()
  {
    // A returning marker only counts down its pause. tickAll frees it when pauseTicks reaches
    // zero, three ticks after finishMove.
    if (returning)
    {
      pauseTicks--;
      return;
    }

    if (!arrived)
    {
      elapsed++;
      if (elapsed >= travelFrames)
      {
        currentX = baseX = targetX;
        currentY = baseY = targetY;
        arrived = true;
      }
      else
      {
        baseX = originX + (targetX - originX) * elapsed / travelFrames;
        baseY = originY + (targetY - originY) * elapsed / travelFrames;
        // arcHeight is zero at the start and peaks at halfTravelSq at the midpoint. With
        // halfTravel 12 and elapsed 6, fromMid is 6 and arcHeight is 108. An offsetX of 10 then
        // shifts currentX by 108*10/144 = 7.
        int fromMid = elapsed < halfTravel ? halfTravel - elapsed : elapsed - halfTravel;
        int arcHeight = halfTravelSq - fromMid * fromMid;
        currentX = baseX + arcHeight * offsetX / halfTravelSq;
        currentY = baseY + arcHeight * offsetY / halfTravelSq;
      }
    }

    if (arrived)
    {
      // Arrival resolves the tag with code 2, while remove() uses code 1. Either way the tag is
      // then cleared, so it is never resolved twice.
      board.resolveTag(owner, tag, 2);
      tag = -1;
      board.onMarkerArrived(this);
      finishMove();
    }
    else
    {
      updateFrame();
    }
  }

  public final void remove()
  {
    board.resolveTag(owner, tag, 1);
    tag = -1;
    finishMove();
  }

  private void updateFrame()
  {
    int span;
    if (returning)
    {
      if (endX > startX)
      {
        // While returning, frame comes from startX, elapsed, deltaX and travelFrames for forward
        // moves, or is fixed at endX otherwise. It indexes backImages, which holds four images.
        frame = startX + elapsed * deltaX / travelFrames;
        return;
      }
      frame = endX;
    }
    else
    {
      // The outbound frame covers deltaX + 2 images across the trip. With startX 0, deltaX 2 and
      // 25 travel frames, elapsed 12 gives 48/25 = 1, so frame is 1. Backward moves count down
      // from startX + 1.
      span = 2 + deltaX;
      frame = elapsed * span / travelFrames;
      if (endX > startX)
        frame = startX + frame;
      else
        frame = startX + 2 - (frame + 1);
    }
  }

  public final void finishMove()
  {
    if (endX == 3 && arrived)
    {
    }
    // Switching to returning before updateFrame makes the frame index backImages from now on.
    board.playSound(6);
    returning = true;
    updateFrame();
  }

  private void draw(Graphics g, boolean returnPass)
  {
    // A marker is skipped only when returnPass differs from both its returning flag and whether it
    // shows frame 4. drawAll is therefore called once per pass, and one marker can be painted in
    // both passes.
    if (returnPass != returning && returnPass != (frame == 4))
      return;
    g.setClip(0, 18, 240, 302);
    Image img = returning ? backImages[frame] : frontImages[frame];
    int sx = screenX() - (img.getWidth() >> 1);
    int sy = 18 + screenY() - (img.getHeight() >> 1);
    // Anchor 20 is TOP|LEFT, and sx and sy are shifted by half the image size, so the image is
    // centred on the marker's screen point.
    g.drawImage(img, sx, sy, 20);
    if (tag >= 0)
    {
      // The tag is placed at a per-frame offset from the image corner, read from drawXOffsets and
      // drawYOffsets.
      board.drawTag(g, tag, sx + drawXOffsets[frame], sy + drawYOffsets[frame], true, false);
    }
  }

  private int screenX()
  {
    // Only the straight-line base point is converted to screen space. The arc displacement
    // (currentX - baseX) is added unchanged.
    return Board.toScreenX(baseX) + (currentX - baseX);
  }

  private int screenY()
  {
    return board.toScreenY(baseY) + (currentY - baseY);
  }

  public final int tileX()
  {
    // Converts the drawn point, arc included, back to world space. This is the point a Mover with
    // this marker as its path chases.
    return Board.toWorldX(screenX());
  }

  public final int tileY()
  {
    return board.toWorldY(screenY());
  }

  public final int distanceTo(Mover other)
  {
    return Board.distance(currentX, currentY, other.posX, other.posY);
  }

  public static void initPool()
  {
    pool = new Marker[3];
    int index = 3;
    // Fills all three slots but leaves poolSize alone. resetPool is what empties the active range.
    while (--index >= 0)
    {
      pool[index] = new Marker();
    }
  }

  public static void resetPool()
  {
    poolSize = 0;
  }

  public static Marker obtain(int startX, int endX)
  {
    // Returns null when all three markers are in use, so callers must handle a failed obtain.
    if (poolSize >= 3)
      return null;
    Marker marker = pool[poolSize++];
    marker.init(startX, endX);
    return marker;
  }

  public static void tickAll()
  {
    int count = poolSize;
    // The loop walks down, and a finished marker is swapped with the last active one, which has
    // already been ticked. As a result no marker is ticked twice or skipped in one pass.
    while (--count >= 0)
    {
      Marker marker = pool[count];
      marker.tick();
      if (marker.pauseTicks == 0)
      {
        poolSize--;
        pool[count] = pool[poolSize];
        pool[poolSize] = marker;
      }
    }
  }

  public static void drawAll(Graphics g, boolean returnPass)
  {
    int count = poolSize;
    while (--count >= 0)
    {
      pool[count].draw(g, returnPass);
    }
  }

  public static Marker findByTag(int tag)
  {
    Marker match = null;
    int count = poolSize;
    // match is cleared inside the loop, so it is non-null only when a marker with this tag was
    // found. The search runs from the highest active index down.
    while (--count >= 0 && (match = pool[count]).tag != tag)
    {
      match = null;
    }
    return match;
  }

  /**
   * The order matters: the five front images are read first, then the four back images, from the
   * board's stream.
   */
  public static void loadImages(Board board) throws IOException
  {
    for (int i = 0; i < 5; i++) {
      frontImages[i] = board.readImage();
    }
    for (int i = 0; i < 4; i++) {
      backImages[i] = board.readImage();
    }
  }

  public final void setRoute(int originX, int originY, int targetX, int targetY)
  {
    this.originX = originX;
    this.originY = originY;
    this.targetX = targetX;
    this.targetY = targetY;
    // setRoute zeroes the arc offsets, so setOffset must be called after it for a curved path.
    offsetY = 0;
    offsetX = 0;
    baseX = originX;
    currentX = originX;
    baseY = originY;
    currentY = originY;
    elapsed = 0;
    arrived = false;
  }

  public final void setOffset(int offsetX, int offsetY)
  {
    this.offsetX = offsetX;
    this.offsetY = offsetY;
  }
}
