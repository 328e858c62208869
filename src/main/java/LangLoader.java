/*
 * Reads a classpath resource as UTF-8 text and returns its lines as an array, so index n holds
 * line n. It splits on '\n' and drops every '\r', so Windows line endings give the same strings.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Reads a language file: UTF-8 text, one string a line, the line number being the string's index.
 */
public final class LangLoader {
    public static String[] load(String path) throws java.io.IOException {
        InputStream in = LangLoader.class.getResourceAsStream(path);
        // A missing resource fails loudly here instead of yielding an empty table.
        if (in == null) {
            throw new java.io.IOException("missing " + path);
        }
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = reader.read()) != -1) {
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            } else if (c != '\r') {
                line.append((char) c);
            }
        }
        // A last line with no newline after it is still kept. A file ending in '\n' gets no extra
        // empty string.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        reader.close();
        String[] texts = new String[lines.size()];
        lines.copyInto(texts);
        return texts;
    }
}
