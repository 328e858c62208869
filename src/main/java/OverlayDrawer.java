import javax.microedition.lcdui.Graphics;

/**
 * Helpers for drawing over the whole 240x320 page.
 */
public final class OverlayDrawer {
    /** Restores the full-page clip after a clipped draw. */
    public static void resetClip(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }
}
