import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas and its loop: a steady frame rate, each frame driving MainScreen (or the SMS
 * page on top of it) with that frame's keys. It also keeps the save record, the number of
 * unlocked levels in RMS record "save".
 */
public class GameState extends Canvas implements Runnable {
    public static final int FRAME_MILLIS = 66;
    private static final String SAVE_NAME = "save";
    public static MainScreen mainScreen;
    /** The level that runs, whose itemOffsets are its units. */
    public static GameState fader;
    /** A save record exists. */
    public static boolean hasSave;
    /** The save record's bytes, null without one. */
    public static byte[] saveData;
    /** The level's own fader. */
    public static ScreenFader saveSlot;
    /** The number of unlocked levels. */
    public static int progressLevel;
    public static int noticeDelay;
    public static int tutorialFlag;
    /** The level's units: the hero first, then the enemies. */
    public Unit[] itemOffsets = new Unit[0];
    public volatile boolean running = true;
    private final IMidlet midlet;

    public GameState(IMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        saveData = Preferences.accessBytes(false, SAVE_NAME, null);
        hasSave = saveData != null;
        mainScreen = new MainScreen(this);
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            long wait = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One frame. */
    protected void paint(Graphics g) {
        KeyState.nextFrame();
        if (gameSms.showSms) {
            if (KeyState.rawKey() != 0) {
                midlet.keyPressedSmsPage(KeyState.rawKey());
            }
            if (gameSms.showSms) {
                midlet.drawSmsPage(g);
                return;
            }
            // The page closed on this key, which the screen underneath must not take too.
            KeyState.nextFrame();
        }
        mainScreen.loadResources();
        mainScreen.drawState(g);
        mainScreen.handleKeys();
        mainScreen.drawBottomBar(g);
        MainScreen.advanceTick();
    }

    protected void keyPressed(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
            // not a game key
        }
        KeyState.press(keyCode, action);
    }

    protected void showNotify() {
        mainScreen.onResume();
    }

    /** Stops the loop and ends the MIDlet. */
    public void confirmExit() {
        running = false;
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public static boolean isUnlocked() {
        return hasSave;
    }

    public static void clearSave() {
        Preferences.accessBytes(true, SAVE_NAME, null);
        saveData = null;
        hasSave = false;
    }

    /** A new game over a record: the record and the progress are cleared. */
    public static void resetGame() {
        clearSave();
        progressLevel = 0;
    }

    /** The number of unlocked levels in the save record, 0 without one. */
    public int getSavedLevel() {
        return saveData == null ? 0 : saveData[0];
    }

    static void writeSave(int levels) {
        saveData = Preferences.accessBytes(true, SAVE_NAME, new byte[]{(byte) levels});
        hasSave = saveData != null;
    }

    public void startNewGame() {
    }

    public void startLevel(byte level) {
    }

    public void useItem(byte command, byte sub) {
    }

    public void resumeGame() {
    }
}
