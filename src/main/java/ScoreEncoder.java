/**
 * Turns the score text into the form the score SMS carries: the hex of its UTF-8 bytes, two
 * characters a byte, so a score is never shorter than two characters.
 */
public final class ScoreEncoder {
    public String encode(String score) {
        byte[] bytes;
        try {
            bytes = score.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            bytes = score.getBytes();
        }
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            hex.append("0123456789ABCDEF".charAt((bytes[i] >> 4) & 15));
            hex.append("0123456789ABCDEF".charAt(bytes[i] & 15));
        }
        return hex.toString();
    }
}
