import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames cut from one image and the animations that play them, read from a .dat file:
 * a short frame count, then per frame six shorts (source x, y, width, height, and the x, y offset
 * of its top left from the draw point); a byte animation count, then per animation a byte frame
 * count and per frame two shorts (frame id, duration in ticks).
 */
public final class SpriteFrames {
    public Image image;
    public byte[] frameCounts;
    /** Per animation: frame id and duration in turn, so odd entries are durations. */
    public short[][] frameData;
    private short[][] frames;

    public void load(DataInputStream in) throws IOException {
        frames = new short[in.readShort()][6];
        for (int i = 0; i < frames.length; i++) {
            for (int j = 0; j < 6; j++) {
                frames[i][j] = in.readShort();
            }
        }
        frameCounts = new byte[in.readByte()];
        frameData = new short[frameCounts.length][];
        for (int a = 0; a < frameCounts.length; a++) {
            frameCounts[a] = in.readByte();
            frameData[a] = new short[frameCounts[a] * 2];
            for (int j = 0; j < frameData[a].length; j++) {
                frameData[a][j] = in.readShort();
            }
        }
    }

    /** The frame id of animation anim's i-th frame. */
    public int frameAt(int anim, int i) {
        return frameData[anim][i << 1];
    }

    /** A frame's left and right edges relative to the draw point. */
    public int[] frameBoundsAt(int id) {
        return new int[]{frames[id][4], frames[id][4] + frames[id][2]};
    }

    /** Draws frame id with its offset from x, y, mirrored about the draw point if asked. */
    public void draw(Graphics g, int x, int y, boolean flipX, boolean flipY, int id) {
        short[] f = frames[id];
        int dx = flipX ? -f[4] - f[2] : f[4];
        int dy = flipY ? -f[5] - f[3] : f[5];
        int transform = flipX ? (flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                : (flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        g.drawRegion(image, f[0], f[1], f[2], f[3], transform, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
    }
}
