import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawing on the one game font: single strings with an optional outline, wrapped lines, and
 * one paged text (set by showText, turned by advanceText and rewind, drawn by drawTextAt). MIDP's
 * drawString refuses VCENTER, so anchors 3, 6 and 10 are drawn as TOP with the text raised by half
 * a line.
 */
public final class TextUtil {
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** Pixels between two wrapped lines. */
    public static int lineGap = 2;
    private static boolean outlined;
    private static int textColor = 16777215;
    private static int outlineColor;
    private static Object[] pageLines = new Object[0];
    private static int linesPerPage = 1;
    private static int page;

    public static int lineHeight() {
        return font.getHeight();
    }

    public static int textWidth(String s) {
        return font.stringWidth(s);
    }

    /** Draws s in color; an outline colour other than 0 rings it one pixel wide. */
    public static void drawText(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
        if (s == null) {
            return;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            y -= lineHeight() / 2;
        }
        g.setFont(font);
        if (outline != 0) {
            g.setColor(outline);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /** Sets the colours of the paged text and of drawTextLines: outline on or off, text, outline. */
    public static void setFontColors(boolean outline, int color, int outlineColorValue) {
        outlined = outline;
        textColor = color;
        outlineColor = outlineColorValue;
    }

    /** Draws the current page of the paged text, top line at y, in color with the set outline. */
    public static void drawTextAt(Graphics g, int x, int y, int anchor, int color) {
        int end = Math.min(pageLines.length, (page + 1) * linesPerPage);
        for (int i = page * linesPerPage; i < end; i++) {
            drawText(g, (String) pageLines[i], x, y, color, outlined ? outlineColor : 0, anchor);
            y += lineHeight() + lineGap;
        }
    }

    public static void drawTextLines(Graphics g, Object[] lines, int x, int y, int anchor, int color) {
        for (int i = 0; i < lines.length; i++) {
            drawText(g, (String) lines[i], x, y, color, outlined ? outlineColor : 0, anchor);
            y += lineHeight() + lineGap;
        }
    }

    /** Breaks s into lines no wider than width, at '\n' and, for Chinese text, between any chars. */
    public static Object[] wrapText(String s, int width) {
        return wrap(s, width, font);
    }

    static Object[] wrap(String s, int width, Font f) {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n') {
                lines.addElement(s.substring(start, i));
                start = i + 1;
            } else if (i > start && f.substringWidth(s, start, i - start + 1) > width) {
                lines.addElement(s.substring(start, i));
                start = i;
            }
        }
        Object[] result = new Object[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static int pageIndex() {
        return page;
    }

    public static int pageCount() {
        return (pageLines.length + linesPerPage - 1) / linesPerPage;
    }

    /** True while a page follows the current one. */
    public static boolean hasMoreText() {
        return page < pageCount() - 1;
    }

    /**
     * Makes s the paged text, wrapped to width, with as many lines a page as fit in height. The
     * mode is kept by the callers (0 a speaker's line, 1 a page of help or story) and changes
     * nothing here.
     */
    public void showText(String s, int width, int height, int mode) {
        pageLines = wrapText(s, width);
        linesPerPage = Math.max(1, (height + lineGap) / (lineHeight() + lineGap));
        page = 0;
    }

    /** Turns to the next page; false when there is none. */
    public boolean advanceText() {
        if (!hasMoreText()) {
            return false;
        }
        page++;
        return true;
    }

    /** Turns back one page. */
    public void rewind() {
        if (page > 0) {
            page--;
        }
    }

    /** Draws a speaker's name in the set colours; the last argument is unused. */
    public void drawNameText(Graphics g, String s, int x, int y, int anchor, int unused) {
        drawText(g, s, x, y, textColor, outlined ? outlineColor : 0, anchor);
    }
}
