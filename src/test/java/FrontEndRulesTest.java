/*
 * Checks, apart from the menus, the helpers the front end rests on: TextUtil wrapping and paging,
 * ScreenFader alpha steps, Preferences in RMS, and Animation bounds and timing from a SpriteFrames
 * stream built in memory. setUp boots a fresh game, which deletes every record store, and gives
 * each test its own off-screen 240x320 Graphics to draw into.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the front end rests on: text paging, fades, RMS values, animation timing and bounds.
 */
public class FrontEndRulesTest {
    private Graphics g;

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        g = Image.createImage(240, 320).getGraphics();
    }

    @Test
    public void textWrapsAtWidthAndNewlineAndPagesBothWays() {
        // The width holds exactly three of the first character, so wrap cuts before the fourth,
        // and the '\n' then closes the second run of three without adding an empty line.
        Object[] lines = TextUtil.wrapText("\u4e00\u4e00\u4e00\u4e00\u4e00\u4e00\n\u4e8c", TextUtil.textWidth("\u4e00\u4e00\u4e00"));
        assertArrayEquals(new Object[]{"\u4e00\u4e00\u4e00", "\u4e00\u4e00\u4e00", "\u4e8c"}, lines);
        TextUtil text = IMidlet.getFontInstance();
        int line = TextUtil.lineHeight() + TextUtil.lineGap;
        // With line = lineHeight + lineGap, showText fits (2 * line + lineGap) / line = 2 lines a
        // page, so the five lines make (5 + 1) / 2 = 3 pages.
        text.showText("a\nb\nc\nd\ne", 200, line * 2, 1);
        assertEquals(3, TextUtil.pageCount());
        assertTrue(text.advanceText());
        assertTrue(text.advanceText());
        assertFalse(TextUtil.hasMoreText());
        assertFalse(text.advanceText());
        assertEquals(2, TextUtil.pageIndex());
        // Three rewinds from page 2 show rewind stopping at 0 instead of going below it.
        text.rewind();
        text.rewind();
        text.rewind();
        assertEquals(0, TextUtil.pageIndex());
    }

    @Test
    public void faderFadesOutOnceWhenNewAndInAfterSetFadeFromOpaque() {
        ScreenFader fader = new ScreenFader(0, 240, 320);
        // A new fader fades out by itself: ten frames leave it unfinished, and the eleventh
        // reaches fade out at alpha 255.
        for (int i = 0; i < 10; i++) {
            fader.drawFade(g, 0, 0, 0);
        }
        assertFalse(fader.isFadeFinished());
        fader.drawFade(g, 0, 0, 0);
        assertTrue(fader.isFadeOut());
        assertFalse(fader.isFadeIn());
        assertEquals(255, fader.fadeAlpha);
        fader.setFade(25, 0, 225);
        // Alpha is forced to 255 after setFade so the fade in starts opaque; eleven frames bring
        // it down to 0.
        fader.fadeAlpha = 255;
        for (int i = 0; i < 11; i++) {
            fader.drawFade(g, 0, 0, 0);
        }
        assertTrue(fader.isFadeIn());
        assertEquals(0, fader.fadeAlpha);
        fader.setFade(25, 0, 225);
        // From 0, nine steps of 25 reach the upper bound 225.
        for (int i = 0; i < 9; i++) {
            fader.drawFade(g, 0, 0, 0);
        }
        assertTrue(fader.isFadeOut());
        assertEquals(225, fader.fadeAlpha);
    }

    @Test
    public void preferencesRoundTripDefaultAndDelete() {
        // boot deleted every store, so the missing key gives the default.
        assertEquals(7, Preferences.readInt("x", 7));
        Preferences.saveInt("x", -123456);
        assertEquals(-123456, Preferences.readInt("x", 7));
        Preferences.accessBytes(true, "x", null);
        assertNull(Preferences.accessBytes(false, "x", null));
    }

    @Test
    public void animationBoundsPerAnimationAndTiming() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Three frames of six shorts each follow the count; the bytes and shorts written after
        // them are what SpriteFrames.load reads next.
        short[][] frames = {{0, 0, 20, 10, -10, 0}, {0, 0, 30, 10, 0, 0}, {0, 0, 10, 10, 5, 0}};
        out.writeShort(frames.length);
        for (int i = 0; i < frames.length; i++) {
            for (int j = 0; j < 6; j++) {
                out.writeShort(frames[i][j]);
            }
        }
        out.writeByte(2);
        out.writeByte(2);
        out.writeShort(0);
        out.writeShort(2);
        out.writeShort(1);
        out.writeShort(3);
        out.writeByte(1);
        out.writeShort(2);
        out.writeShort(1);
        SpriteFrames set = new SpriteFrames();
        set.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        Animation.clearSpriteCache();
        // The set goes into cache slot 0 under the same name the Animation below is built with.
        Animation.spriteCacheKeys[0] = "test";
        Animation.spriteCache[0] = set;
        Animation anim = new Animation("test", Image.createImage(30, 10));
        assertArrayEquals(new short[]{-10, 40, 20, 5, 10, 5}, anim.frameBounds);
        anim.startAnimation(0, 1);
        // ticks starts at 1 so the draw that returns true is counted too: the first animation ends
        // on its fifth draw, finished, on frame 1.
        int ticks = 1;
        while (!anim.drawFrame(g, 0, 0)) {
            ticks++;
        }
        assertEquals(5, ticks);
        assertTrue(anim.finished);
        assertEquals(1, anim.frameIndex);
        anim.startAnimation(1);
        assertTrue(anim.drawFrame(g, 0, 0));
        assertFalse(anim.finished);
        // Clearing again keeps the injected set out of later tests that share the static cache.
        Animation.clearSpriteCache();
    }
}
