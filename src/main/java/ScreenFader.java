import javax.microedition.lcdui.Graphics;

/**
 * Fades a coloured layer over the screen. fadeAlpha is the layer's opacity (0 clear, 255 solid).
 * After setFade, the first drawFade picks the way: from an alpha above the low end it fades in
 * (down to clear at the low end), else it fades out (up to the colour at the high end). A new
 * fader fades out once, from clear to solid.
 */
public final class ScreenFader {
    public int fadeAlpha;
    private int color;
    private final int width;
    private final int height;
    private int step = 25;
    private int low = 0;
    private int high = 255;
    private boolean started;
    private boolean fadingIn;
    private boolean finished;
    private int[] layer;
    private int layerArgb;

    public ScreenFader(int color, int width, int height) {
        this.color = color;
        this.width = width;
        this.height = height;
    }

    /** Starts a fade of step alpha a frame between low and high. */
    public void setFade(int step, int low, int high) {
        this.step = step;
        this.low = low;
        this.high = high;
        started = false;
        finished = false;
    }

    public void setFadeColor(int color, int alpha) {
        this.color = color;
        fadeAlpha = alpha;
    }

    /** Draws the layer at x, y and moves the fade one step on; anchor 0 (top left) is the only one. */
    public void drawFade(Graphics g, int x, int y, int anchor) {
        if (!started) {
            started = true;
            fadingIn = fadeAlpha > low;
        }
        if (!finished) {
            fadeAlpha += fadingIn ? -step : step;
            if (fadingIn ? fadeAlpha <= low : fadeAlpha >= high) {
                fadeAlpha = fadingIn ? low : high;
                finished = true;
            }
        }
        if (fadeAlpha <= 0) {
            return;
        }
        int argb = Math.min(fadeAlpha, 255) << 24 | (color & 0xffffff);
        if (layer == null || layerArgb != argb) {
            if (layer == null) {
                layer = new int[width * height];
            }
            for (int i = 0; i < layer.length; i++) {
                layer[i] = argb;
            }
            layerArgb = argb;
        }
        g.drawRGB(layer, 0, width, x, y, width, height, true);
    }

    /** True once a fade in has reached clear. */
    public boolean isFadeIn() {
        return finished && fadingIn;
    }

    /** True once a fade out has reached the colour. */
    public boolean isFadeOut() {
        return finished && !fadingIn;
    }

    public boolean isFadeFinished() {
        return finished;
    }

    public void release() {
        layer = null;
    }
}
