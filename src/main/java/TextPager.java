import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text wrapped to a width and shown a page of lines at a time, for the SMS pages.
 */
public final class TextPager {
    private final String[] lines;
    private final Font font;
    private final int lineHeight;
    private final int linesPerPage;
    private int page;
    private int textColor = 16777215;
    private int markColor = 16777215;
    private int gap;

    public TextPager(String text, int width, int lineHeight, int linesPerPage, Font font) {
        this.font = font;
        this.lineHeight = lineHeight;
        this.linesPerPage = Math.max(1, linesPerPage);
        Object[] wrapped = TextUtil.wrap(text, width, font);
        lines = new String[wrapped.length];
        System.arraycopy(wrapped, 0, lines, 0, wrapped.length);
    }

    /** Sets the first page shown, the text colour, the colour of the more-pages mark and the line gap. */
    public void configure(byte firstPage, int textColor, int markColor, int gap) {
        this.page = firstPage;
        this.textColor = textColor;
        this.markColor = markColor;
        this.gap = gap;
    }

    /** Draws the current page with its top left at x, y, and a mark below it while pages follow. */
    public void draw(Graphics g, int x, int y) {
        g.setFont(font);
        g.setColor(textColor);
        int end = Math.min(lines.length, (page + 1) * linesPerPage);
        for (int i = page * linesPerPage; i < end; i++) {
            g.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight + gap;
        }
        if (end < lines.length) {
            g.setColor(markColor);
            g.drawString("\u25bc", 120, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Up (-1) turns back and down (-2) turns on by step pages; other keys do nothing. */
    public void handleKey(int unused, int keyCode, byte step) {
        int last = (lines.length - 1) / linesPerPage;
        if (keyCode == -1) {
            page = Math.max(0, page - step);
        } else if (keyCode == -2) {
            page = Math.min(last, page + step);
        }
    }
}
