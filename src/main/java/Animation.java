/*
 * Plays frame animations from sprite data loaded by resource path into a static 50-slot cache,
 * which instances with the same path share. The constructor loads or reuses the SpriteFrames,
 * attaches the given image and computes each animation's horizontal extent. startAnimation must
 * choose an animation before drawFrame is used. drawFrame is called once per tick: it draws the
 * current frame, advances it when the frame's duration runs out, counts loops and stops once
 * remainingLoops is used up. The static paused flag freezes timing for every instance, and
 * clearSpriteCache empties the cache.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation
{
  /**
   * Comes from the static cache, so every Animation built from the same resource path shares it,
   * and image changes on it reach all of them.
   */
  public SpriteFrames frameSet;
  public short[] frameBounds;
  /**
   * Starts at -1 until the first startAnimation, so any real index counts as a change.
   */
  public int animIndex = -1;
  /**
   * A negative value never reaches 0 in drawFrame, so the animation repeats without end.
   */
  public int remainingLoops = -1;

  public int frameIndex;

  public byte frameTick;
  public int frameHandle;
  public int loopCount;
  public boolean finished;
  /**
   * Shared by all animations: while it is set, drawFrame still draws but no frame advances.
   */
  public static boolean paused = false;
  /**
   * Parallel to spriteCacheKeys. Once all 50 paths are cached, loadSpriteFrames returns null for
   * any new path.
   */
  public static SpriteFrames[] spriteCache = new SpriteFrames[50];
  public static String[] spriteCacheKeys = new String[50];

  public Animation(String resourcePath, Image image)
  {
    try {
      this.frameSet = loadSpriteFrames(resourcePath);
      // A null from loadSpriteFrames (cache full or load failure) fails here and is rethrown as a
      // RuntimeException.
      this.frameSet.image = image;
      this.frameSet.image.getWidth();
      this.frameSet.image.getHeight();
      computeBounds();
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e.toString());
    }
  }

  private static SpriteFrames loadSpriteFrames(String resourcePath)
  {
    try {
      // Keys fill from the front, so the scan either finds the path or stops at the first empty
      // slot and loads into it.
      for (int i = 0; i < spriteCacheKeys.length; i++) {
        if ((spriteCacheKeys[i] != null) && (spriteCacheKeys[i].equals(resourcePath))) {
          return spriteCache[i];
        }
        if (spriteCacheKeys[i] == null) {
          spriteCache[i] = new SpriteFrames();
          DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(resourcePath));
          spriteCache[i].load(stream);
          stream.close();
          // The key is set only once the entry has loaded, so a failed path is loaded again.
          spriteCacheKeys[i] = resourcePath;

          return spriteCache[i];
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }

    return null;
  }

  private void computeBounds()
  {
    int offset = 0;

    this.frameBounds = new short[this.frameSet.frameCounts.length * 3];

    int minX = 0;
    int maxX = 0;
    // Example: frame bounds [-10, 6] and [-4, 12] give minX -10 and maxX 12, stored as -10, 22,
    // 11. An animation with no frames keeps the previous animation's values.
    for (int anim = 0; anim < this.frameSet.frameCounts.length; anim++) {
      for (int frame = 0; frame < this.frameSet.frameCounts[anim]; frame++) {
        int frameId = this.frameSet.frameAt(anim, frame);
        int[] bounds = this.frameSet.frameBoundsAt(frameId);
        if (frame == 0) {
          minX = bounds[0];
          maxX = bounds[1];
        } else {
          if (minX > bounds[0]) {
            minX = bounds[0];
          }
          if (maxX < bounds[1]) {
            maxX = bounds[1];
          }
        }
      }
      // per animation: left edge, width and half width
      this.frameBounds[offset] = (short)minX;
      this.frameBounds[offset + 1] = (short)(maxX - minX);
      this.frameBounds[offset + 2] = (short)(this.frameBounds[offset + 1] >> 1);
      offset += 3;
    }
  }

  public final void releaseImage()
  {
    // Clears the image on the shared cached entry, so every Animation using the same resource path
    // loses it.
    this.frameSet.image = null;
  }

  public final void startAnimation(int anim, int loops)
  {
    // Restarting the running animation is ignored and its counters are not reset;
    // setRemainingLoops re-arms it.
    if (anim == this.animIndex) {
      return;
    }
    this.remainingLoops = loops;
    this.loopCount = 0;
    this.finished = false;
    this.animIndex = anim;
    this.frameIndex = 0;
    this.frameTick = 0;
    this.frameHandle = this.frameSet.frameAt(this.animIndex, this.frameIndex);
  }

  public final void startAnimation(int anim)
  {
    startAnimation(anim, -1);
  }

  public final void setRemainingLoops(int loops) {
    this.remainingLoops = loops;
    this.finished = false;
  }

  public final boolean drawFrame(Graphics graphics, int x, int y) {
    if (this.finished) {
      return true;
    }
    boolean looped = false;

    // Counts one play at the start of each pass. With loops 2, the first pass takes it to 1 and
    // the second to 0, so playback stops after the second pass; 0 and 1 both give one pass.
    if ((this.frameIndex == 0) && (this.frameTick == 0) && (this.remainingLoops > 0)) {
      this.remainingLoops -= 1;
    }

    this.frameSet.draw(graphics, x, y, false, false, this.frameHandle);

    if (!paused) {
      this.frameTick++;
      // frameData[anim] holds each frame's duration at index frameIndex * 2 + 1. Until frameTick
      // reaches it, the call returns false without advancing.
      if (this.frameTick < this.frameSet.frameData[this.animIndex][(this.frameIndex << 1 | 0x1)])
        return false;
      this.frameIndex += 1;
      if (this.frameIndex > this.frameSet.frameCounts[this.animIndex] - 1) {
        looped = true;
        if (this.remainingLoops == 0) {
          this.finished = true;
          // Keeps frameIndex on the last frame so the frameAt call below stays in range.
          this.frameIndex -= 1;
        } else {
          this.frameIndex = 0;
          this.loopCount += 1;
        }
      }
      this.frameHandle = this.frameSet.frameAt(this.animIndex, this.frameIndex);
      this.frameTick = 0;
    }
    // True only on the call that passes the last frame.
    return looped;
  }

  public static void clearSpriteCache()
  {
    // Animations created earlier keep their own frameSet reference; only the cache forgets it.
    for (int i = 0; i < spriteCache.length; i++)
      if (spriteCache[i] != null) {
        spriteCache[i].image = null;
        spriteCache[i] = null;
        spriteCacheKeys[i] = null;
      }
  }
}
