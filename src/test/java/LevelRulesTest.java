/*
 * Checks level rules through Phone: which wins raise the saved progress, that the opening turns
 * every text page before the level starts, where the experience bar's fill ends, and that the
 * quick pass wins only once its SMS is paid. Each test boots afresh, so no save carries over
 * between them.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The rules a level rests on: progress, the opening's canAdvance and the experience bar.
 */
public class LevelRulesTest {
    /** Continues to the map with saved levels unlocked and enters map node. */
    private static void playFromMap(int saved, int node) throws Exception {
        // toMap leaves the cursor on the highest unlocked node, saved - 1, so each down press
        // moves one node lower; OK opens the invincibility offer, back declines it and the level
        // loads.
        Phone.toMap(saved);
        for (int i = saved - 1; i > node; i--) {
            Phone.press(-2);
        }
        Phone.press(-5);
        Phone.press(-22);
        Phone.frames(3);
        assertEquals(node + 1, Phone.game.level);
    }

    /** Leaves one enemy at 1 HP, strikes it and takes the gains. */
    private static void winTheLevel() {
        Phone.pressUntil(-5, GameState.TURN, 7);
        Unit[] units = GameState.activeGame.units;
        // Every enemy but the first drops to 0 HP and the first to 1, so a single strike wins.
        for (int i = 1; i < units.length; i++) {
            units[i].hp = i == 1 ? 1 : 0;
        }
        Phone.press(-5);
        Phone.pressUntil(-5, GameState.POPUP, 40);
        Phone.press(-5);
        Phone.press(-22);
    }

    @Test
    public void progressUnlocksOnlyOnTheFrontierAndStopsAtTen() throws Exception {
        // Winning level 1 with three unlocked keeps progress at 3; winning level 3, the frontier,
        // saves 4; winning level 10 leaves both at 10.
        playFromMap(3, 0);
        winTheLevel();
        assertEquals(3, GameState.progressLevel);
        assertEquals(3, Phone.game.getSavedLevel());
        playFromMap(3, 2);
        winTheLevel();
        assertEquals(4, Phone.game.getSavedLevel());
        playFromMap(10, 9);
        winTheLevel();
        assertEquals(10, GameState.progressLevel);
        assertEquals(10, Phone.game.getSavedLevel());
    }

    @Test
    public void openingWaitsForAKeyAndTurnsEveryPageFirst() throws Exception {
        Phone.newGameToLevel();
        Phone.frames(5);
        assertEquals(GameState.OPENING, Phone.game.step);
        // A long text is set as the speaker's line so the opening has several pages to turn.
        Phone.screen().setSpeaker(MainScreen.texts[41], "x", null);
        int pages = TextUtil.pageCount();
        for (int i = 1; i < pages; i++) {
            Phone.press(-5);
            assertEquals(GameState.OPENING, Phone.game.step);
            assertEquals(i, TextUtil.pageIndex());
        }
        // On the last page a key press starts the level.
        Phone.press(-2);
        assertEquals(GameState.START, Phone.game.step);
    }

    @Test
    public void expBarFillsOnItsOwnScale() throws Exception {
        Phone.newGameToLevel();
        Image image = Image.createImage(240, 320);
        Phone.screen().drawExpBar(image.getGraphics(), 20, 40, new byte[0]);
        int[] row = new int[70];
        // Reads a 70-pixel row at y 291; the fill colour at x 36 and the empty colour at x 38
        // place the end of the fill between them.
        image.getRGB(row, 0, 70, 0, 291, 70, 1);
        assertEquals(14422530, row[7 + 29] & 0xffffff);
        assertEquals(6710886, row[7 + 31] & 0xffffff);
    }

    @Test
    public void quickPassWinsOnlyWhenBought() throws Exception {
        Phone.newGameToLevel();
        Phone.pressUntil(-5, GameState.TURN, 7);
        Phone.press(-1);
        Phone.press(-5);
        // Unpaid, OK opens SMS page 5, and back returns to the turn unchanged.
        assertEquals(5, IMidlet.iMidlet.SmsID);
        Phone.press(-22);
        Phone.frames(1);
        assertEquals(GameState.TURN, Phone.game.step);
        // With paid set, the left soft key sends, the level is won, and quickPassGranted is back
        // to 0 after use.
        org.microemu.cldc.sms.Connection.paid = true;
        Phone.press(-1);
        Phone.press(-5);
        Phone.press(-21);
        Phone.awaitSms();
        Phone.press(-22);
        Phone.frames(1);
        assertEquals(GameState.WON, Phone.game.step);
        assertEquals(0, GameState.quickPassGranted);
    }
}
