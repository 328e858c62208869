import javax.microedition.lcdui.Canvas;

/**
 * One-shot key bits for the current frame: 1 up, 2 down, 4 left, 8 right, 65536 left soft key,
 * 131072 right soft key, 262144 fire. Keys pressed while a frame runs count for the next frame.
 * The raw code of the frame's last key is kept too, for the SMS and score pages that read codes.
 */
public final class KeyState {
    private static int pending;
    private static int pendingRaw;
    private static int current;
    private static int currentRaw;

    /** Records a key press from the canvas; gameAction is Canvas.getGameAction of the code, or 0. */
    public static synchronized void press(int keyCode, int gameAction) {
        int bits;
        switch (keyCode) {
            case -1:
                bits = 1;
                break;
            case -2:
                bits = 2;
                break;
            case -3:
                bits = 4;
                break;
            case -4:
                bits = 8;
                break;
            case -21:
                bits = 65536;
                break;
            case -22:
                bits = 131072;
                break;
            case -5:
                bits = 262144;
                break;
            default:
                bits = gameAction == Canvas.UP ? 1 : gameAction == Canvas.DOWN ? 2 : gameAction == Canvas.LEFT ? 4
                        : gameAction == Canvas.RIGHT ? 8 : gameAction == Canvas.FIRE ? 262144 : 0;
                break;
        }
        pending |= bits;
        pendingRaw = keyCode;
    }

    /** Starts a frame: the keys pressed since the last frame become this frame's keys. */
    public static synchronized void nextFrame() {
        current = pending;
        currentRaw = pendingRaw;
        pending = 0;
        pendingRaw = 0;
    }

    public static boolean isPressed(int bits) {
        return (current & bits) != 0;
    }

    /** True when any key at all was pressed this frame, mapped or not. */
    public static boolean anyPressed() {
        return current != 0 || currentRaw != 0;
    }

    /** The raw code of this frame's last key, or 0. */
    public static int rawKey() {
        return currentRaw;
    }
}
