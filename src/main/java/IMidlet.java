import javax.microedition.lcdui.Display;

/**
 * The MIDlet: keeps itself in iMidlet, makes the game canvas once and shows it.
 */
public class IMidlet extends gameSms {
    public static IMidlet iMidlet;
    private static TextUtil fontInstance;
    public GameState game;

    public IMidlet() {
        iMidlet = this;
    }

    /** The one TextUtil of the game. */
    public static TextUtil getFontInstance() {
        if (fontInstance == null) {
            fontInstance = new TextUtil();
        }
        return fontInstance;
    }

    public void startApp() {
        if (game == null) {
            game = new GameState(this);
            new Thread(game).start();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    public void destroyApp(boolean unconditional) {
        if (game != null) {
            game.running = false;
        }
    }
}
