import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An item launched along an arc, drawn from a fixed pool of three. pool entries 0..count-1 are
 * active.
 */
public final class Effect
{
  // Draw offset of the tagged item for each frame index
  private static final int[] spriteOffX = {22, 25, 28, 33, 36};
  /**
   * Indexed by frameIndex for both image sets, so five entries cover 0..4.
   */
  private static final int[] spriteOffY = {3, 4, 4, 5, 6};

  // Static references
  public static TileMap map;
  public static int count;
  private static Effect[] pool = new Effect[3];

  // Separate image sets for outgoing and returning animations
  private static Image[] outgoingImages = new Image[5];
  private static Image[] returningImages = new Image[4];

  // Launch parameters
  public int startX, endX;
  public int distance;
  public int travelTime;
  public int halfTime;
  public int halfTimeSq;

  // Position data
  public int fromX, fromY;
  public int toX, toY;

  // Computed position (with arc elevation)
  public int curX, curY;

  // Base arc position (without elevation)
  public int baseX, baseY;

  // Animation progress
  public int elapsed;

  // State
  public boolean done = true;

  // Tag of the drawn item, -1 if none
  public int tag;

  // Owning sprite
  public Sprite owner;

  // Direction vector for elevation calculation
  private int dirX, dirY;

  // Animation frame index
  private int frameIndex;

  // Whether returning animation has started
  private boolean returning;

  // Wait timer before removal
  private int waitTicks;

  /**
   * Initializes the animation for a new launch.
   */
  private void init(int startX, int endX)
  {
    this.startX = startX;
    this.endX = endX;

    returning = false;
    waitTicks = 3;

    // Calculate travel time based on distance
    if (endX > startX)
    {
      distance = endX - startX;
      travelTime = 15 + distance * 5;
    }
    else if (endX < startX)
    {
      distance = startX - endX;
      travelTime = 6;
    }

    // Precompute heights
    halfTime = travelTime >> 1;
    halfTimeSq = halfTime * halfTime;

    tag = -1;
  }

  /**
   * Updates the effect each frame.
   */
  private void update()
  {
    // Checked first, so the landing branch below runs only once. After that the effect only counts
    // down to removal.
    if (returning)
    {
      // Wait for delay before removing
      waitTicks--;
      return;
    }

    if (!done)
    {
      elapsed++;

      if (elapsed >= travelTime)
      {
        // Reached destination
        curX = baseX = toX;
        curY = baseY = toY;
        done = true;
      }
      else
      {
        // Linear interpolation for base position
        baseX = fromX + (toX - fromX) * elapsed / travelTime;
        baseY = fromY + (toY - fromY) * elapsed / travelTime;

        // Parabolic arc calculation
        int hdiff = (elapsed < halfTime) ? (halfTime - elapsed) : (elapsed - halfTime);
        int arcHeight = halfTimeSq - hdiff * hdiff;

        // Apply arc elevation to render position
        curX = baseX + arcHeight * dirX / halfTimeSq;
        curY = baseY + arcHeight * dirY / halfTimeSq;
      }
    }

    if (done)
    {
      // Landing settles the item with result 2; release settles with 1.
      map.settlePickup(owner, tag, 2);
      tag = -1;
      map.onKillEvent(this);
      startReturn();
    }
    else
    {
      updateFrame();
    }
  }

  /**
   * Settles the tag with result 1 and starts returning.
   */
  public final void release()
  {
    map.settlePickup(owner, tag, 1);
    tag = -1;
    startReturn();
  }

  /**
   * Updates the animation frame based on progress.
   */
  private void updateFrame()
  {
    if (returning)
    {
      // Returning frames must stay in 0..3 for returningImages.
      if (endX > startX)
      {
        frameIndex = startX + (elapsed * distance / travelTime);
      }
      else
      {
        frameIndex = endX;
      }
    }
    else
    {
      // elapsed stays below travelTime here, so the offset is at most distance + 1. Results must
      // stay in 0..4 for outgoingImages.
      int frames = distance + 2;
      frameIndex = elapsed * frames / travelTime;

      if (endX > startX)
      {
        frameIndex = startX + frameIndex;
      }
      else
      {
        frameIndex = startX + 2 - (frameIndex + 1);
      }
    }
  }

  /**
   * Transitions from outgoing to returning animation.
   */
  public final void startReturn()
  {
    if (endX == 3 && done)
    {
    }

    map.playMenuSound(5);

    // Set before updateFrame so the returning rules apply. waitTicks then reaches 0 after three
    // more updates.
    returning = true;
    updateFrame();
  }

  /**
   * Draws the sprite at the computed position with arc elevation.
   */
  private void paintSprite(Graphics g, boolean returnPass)
  {
    // Filter by returning state and frame index
    if (returnPass != returning && returnPass != (frameIndex == 4))
    {
      return;
    }

    // setClip replaces any clip left by earlier drawing.
    g.setClip(0, 0, 176, 202);

    // Select image from appropriate array
    Image img = returning ? returningImages[frameIndex] : outgoingImages[frameIndex];

    int imgX = screenX() - (img.getWidth() >> 1);
    int imgY = screenY() - (img.getHeight() >> 1);

    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so with the half-size shifts the image is centred
    // on the point.
    g.drawImage(img, imgX, imgY, 20);

    // Draw the tagged item on top
    if (tag >= 0)
    {
      map.drawPickup(g, tag,
          imgX + spriteOffX[frameIndex],
          imgY + spriteOffY[frameIndex],
          true, false);
    }
  }

  private int screenX()
  {
    // Only the base position is converted; the arc offset is added in screen units.
    return TileMap.toScreenY(baseX) + (curX - baseX);
  }

  private int screenY()
  {
    return map.sumStageBarLeft(baseY) + (curY - baseY);
  }

  public final int getTileX()
  {
    // Includes the arc offset, so the tile follows the drawn image rather than the base path.
    return TileMap.fromScreenY(screenX());
  }

  public final int getTileY()
  {
    return map.stageBarPosition(screenY());
  }

  public final int distanceTo(Sprite sprite)
  {
    return TileMap.distance(curX, curY, sprite.x, sprite.y);
  }

  // ========== Static pool management methods ==========

  /**
   * Initializes the pool with pooled instances.
   */
  public static void initPool()
  {
    pool = new Effect[3];
    for (int i = 3; --i >= 0;)
    {
      pool[i] = new Effect();
    }
  }

  /**
   * Marks all pooled instances as free.
   */
  public static void resetPool()
  {
    // Instances keep their fields until acquire calls init again.
    count = 0;
  }

  /**
   * Gets an available animation instance from the pool.
   * @return A new animation, or null if pool is full.
   */
  public static Effect acquire(int startX, int endX)
  {
    // Returns null when all three are active.
    if (count >= 3)
    {
      return null;
    }
    Effect anim = pool[count++];
    anim.init(startX, endX);
    return anim;
  }

  /**
   * Updates all active animations in the pool.
   */
  public static void updatePool()
  {
    // Walking down lets a removed slot take the last active entry, which this pass has already
    // updated. The removed instance moves to slot count, ready for acquire.
    for (int i = count; --i >= 0;)
    {
      Effect anim = pool[i];
      anim.update();

      // Remove completed animations
      if (anim.waitTicks == 0)
      {
        count--;
        pool[i] = pool[count];
        pool[count] = anim;
      }
    }
  }

  /**
   * Paints all active animations for the given layer.
   * @param g Graphics context
   * @param returnPass layer selector, compared against the returning state
   */
  public static void paintPool(Graphics g, boolean returnPass)
  {
    for (int i = count; --i >= 0;)
    {
      pool[i].paintSprite(g, returnPass);
    }
  }

  /**
   * Finds an active animation with matching tag.
   * @param targetTag The tag to find
   * @return The animation, or null if not found
   */
  public static Effect findByTag(int targetTag)
  {
    // Searches active entries only. Asking for -1 finds an effect carrying no item.
    Effect result = null;
    int i = count;
    while (--i >= 0)
    {
      result = pool[i];
      if (result.tag == targetTag)
      {
        break;
      }
      result = null;
    }
    return result;
  }

  /**
   * Loads images for all animations.
   */
  public static void loadImages(TileMap tileMap) throws IOException
  {
    // Five outgoing images are read, then four returning ones; the read order must match.
    for (int i = 0; i < 5; i++)
    {
      outgoingImages[i] = tileMap.readImage();
    }
    for (int i = 0; i < 4; i++)
    {
      returningImages[i] = tileMap.readImage();
    }
  }

  /**
   * Sets up animation start and end positions.
   */
  public final void setup(int fromX, int fromY, int toX, int toY)
  {
    this.fromX = fromX;
    this.fromY = fromY;
    this.toX = toX;
    this.toY = toY;

    // No arc elevation until setOffset is called
    dirY = 0;
    dirX = 0;

    baseX = fromX;
    baseY = fromY;
    curX = fromX;
    curY = fromY;

    elapsed = 0;
    done = false;
  }

  public final void setOffset(int newDirX, int newDirY)
  {
    dirX = newDirX;
    dirY = newDirY;
  }
}
