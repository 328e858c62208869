import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;

/**
 * Starts the real IMidlet in headless MicroEmulator on the 240x320 stand-in device, stops its
 * frame loop, and drives a game canvas frame by frame as the loop would, with key codes.
 */
public final class Phone {
    public static GameState game;
    private static Graphics graphics;

    /** A fresh game at the splash, with empty RMS. */
    public static synchronized GameState boot() throws Exception {
        if (graphics == null) {
            Headless.main(new String[]{"--device", "device240x320/device.xml", "--appclassloader", "system",
                    "IMidlet"});
            for (int i = 0; i < 200 && (IMidlet.iMidlet == null || IMidlet.iMidlet.game == null); i++) {
                Thread.sleep(50);
            }
            IMidlet.iMidlet.game.running = false;
            Thread.sleep(300);
            graphics = Image.createImage(240, 320).getGraphics();
        }
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        Preferences.activated = Preferences.storeBought = Preferences.wudiBought = 0;
        gameSms.showSms = false;
        org.microemu.cldc.sms.Connection.paid = false;
        org.microemu.cldc.sms.Connection.lastText = null;
        SoundManager.enabled = true;
        game = new GameState(IMidlet.iMidlet);
        return game;
    }

    /** Restarts the canvas over the same RMS, as a new start of the MIDlet would. */
    public static GameState restart() {
        game = new GameState(IMidlet.iMidlet);
        return game;
    }

    public static MainScreen screen() {
        return GameState.mainScreen;
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.paint(graphics);
        }
    }

    /** Presses keyCode, then runs one frame. */
    public static void press(int keyCode) {
        game.keyPressed(keyCode);
        frames(1);
    }

    /** Runs frames until the screen reaches state, at most limit. */
    public static void until(int state, int limit) {
        for (int i = 0; i < limit && screen().state != state; i++) {
            frames(1);
        }
        assertEquals(state, screen().state);
    }

    /** From a fresh boot to the main menu, sound on, the menu slid in. */
    public static void toMainMenu() throws Exception {
        boot();
        until(0, 60);
        press(-21);
        until(2, 400);
        press(-5);
        until(1, 5);
        frames(15);
    }

    /** From a fresh boot through a new game's story into level 1's opening. */
    public static void newGameToLevel() throws Exception {
        toMainMenu();
        openMenuEntry(0);
        until(9, 5);
        for (int i = 0; i < 60 && !game.inLevel; i++) {
            press(-5);
        }
        assertEquals(GameState.OPENING, game.step);
    }

    /** Presses keyCode frame after frame until the level reaches step, at most limit presses. */
    public static void pressUntil(int keyCode, int step, int limit) {
        for (int i = 0; i < limit && game.step != step; i++) {
            press(keyCode);
        }
        assertEquals(step, game.step);
    }

    /** From a fresh boot to the map with store and activation bought and saved levels unlocked. */
    public static void toMap(int saved) throws Exception {
        toMainMenu();
        Preferences.saveInt("store", 2);
        Preferences.saveInt("actieve", 1);
        GameState.writeSave(saved);
        openMenuEntry(1);
        until(11, 5);
    }

    /** Picks main menu entry index with the down key and opens it. */
    public static void openMenuEntry(int index) {
        for (int i = 0; i < index; i++) {
            press(-2);
        }
        press(-5);
        frames(20);
    }

    /** Runs frames until the SMS sender has answered. */
    public static void awaitSms() throws InterruptedException {
        for (int i = 0; i < 100 && IMidlet.iMidlet.smsState == gameSms.SMS_SEND; i++) {
            Thread.sleep(20);
            frames(1);
        }
        frames(1);
    }

    public static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
