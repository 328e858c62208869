import javax.microedition.rms.RecordStore;

/**
 * Small values kept in RMS, one record store per name holding one record. The purchase flags
 * ("actieve", "store", "wudi") default to 0, unpaid.
 */
public final class Preferences {
    public static final int activeDefault = 0;
    public static final int storeDefault = 0;
    public static final int wudiDefault = 0;
    public static int activated = readInt("actieve", activeDefault);
    public static int storeBought = readInt("store", storeDefault);
    public static int wudiBought = readInt("wudi", wudiDefault);

    /**
     * With write, stores bytes under name (null deletes the store) and returns them. Without
     * write, returns the stored bytes, or null when there are none; a read does not use bytes.
     */
    public static byte[] accessBytes(boolean write, String name, byte[] bytes) {
        RecordStore rs = null;
        try {
            if (write && bytes == null) {
                RecordStore.deleteRecordStore(name);
                return null;
            }
            rs = RecordStore.openRecordStore(name, write);
            if (!write) {
                return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            }
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, bytes, 0, bytes.length);
            } else {
                rs.addRecord(bytes, 0, bytes.length);
            }
            return bytes;
        } catch (Exception e) {
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static int readInt(String name, int defaultValue) {
        byte[] b = accessBytes(false, name, null);
        if (b == null || b.length < 4) {
            return defaultValue;
        }
        return (b[0] & 255) << 24 | (b[1] & 255) << 16 | (b[2] & 255) << 8 | (b[3] & 255);
    }

    public static void saveInt(String name, int value) {
        accessBytes(true, name, new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8),
                (byte) value});
    }
}
