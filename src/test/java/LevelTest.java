/*
 * Plays levels through the real game loop with Phone pressing keys, following GameState.step from
 * OPENING through START and TURN to WON or LOST. The tests set HP in GameState.activeGame.units,
 * where unit 0 is the hero, so one strike wins or loses, and check what a win saves, what a loss
 * offers, the pause menu and bought invincibility.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A level through the real game loop: started from a new game or the map, won, lost, paused.
 */
public class LevelTest {
    private static Unit hero() {
        return GameState.activeGame.units[0];
    }

    @Test
    public void newGamePlaysLevelOneToAWinAndGoesTowardsTheMap() throws Exception {
        Phone.newGameToLevel();
        assertEquals(1, Phone.game.level);
        assertEquals(2, GameState.activeGame.units.length);
        // A new game already saves level 1.
        assertEquals(1, Phone.game.getSavedLevel());
        Phone.pressUntil(-5, GameState.START, 5);
        Phone.pressUntil(-5, GameState.TURN, 2);
        Phone.pressUntil(-5, GameState.WON, 40);
        // After the win popup, OK shows the QQ step and back leaves the level.
        Phone.pressUntil(-5, GameState.POPUP, 40);
        Phone.press(-5);
        assertEquals(GameState.QQ, Phone.game.step);
        Phone.press(-22);
        assertFalse(Phone.game.inLevel);
        // Winning level 1 saves progress 2 and hands the hero's remaining HP to gameSms as the
        // score.
        assertEquals(2, GameState.progressLevel);
        assertEquals(2, Phone.game.getSavedLevel());
        assertEquals(hero().hp, gameSms.gameScore);
        // Three frames later load 6 is pending and SMS page 0 is showing.
        Phone.frames(3);
        assertEquals(6, Phone.screen().pendingLoad);
        assertTrue(gameSms.showSms);
        assertEquals(0, IMidlet.iMidlet.SmsID);
    }

    @Test
    public void levelChosenOnTheMapPlays() throws Exception {
        Phone.toMap(5);
        // From toMap(5) the cursor starts on node 4; one down press picks node 3, which is level
        // 4.
        Phone.press(-2);
        Phone.press(-5);
        Phone.press(-22);
        Phone.frames(3);
        assertTrue(Phone.game.inLevel);
        assertEquals(4, Phone.game.level);
        assertEquals(3, GameState.activeGame.units.length);
        assertEquals(5, GameState.progressLevel);
        Phone.pressUntil(-5, GameState.TURN, 6);
        // Pressing -4 before striking sends the blow to the second enemy, which drops to 50 while
        // the first stays full; the hero ends at 94.
        Phone.press(-4);
        Phone.press(-5);
        assertEquals(100, GameState.activeGame.units[1].hp);
        assertEquals(50, GameState.activeGame.units[2].hp);
        assertEquals(100 - 2 * 3, hero().hp);
    }

    @Test
    public void lostLevelOffersReviveThenReplayOrMenu() throws Exception {
        Phone.newGameToLevel();
        Phone.pressUntil(-5, GameState.TURN, 7);
        // With the hero at 1 HP, the enemy's turn loses the level.
        hero().hp = 1;
        Phone.press(-5);
        Phone.pressUntil(-5, GameState.LOST, 20);
        Phone.frames(20);
        assertTrue(gameSms.showSms);
        assertEquals(4, IMidlet.iMidlet.SmsID);
        // Declining revive page 4 sets adMode 1 and leads to REPLAY, where the left soft key
        // reloads the level with the hero back at 100.
        Phone.press(-22);
        assertEquals(1, Settings.adMode);
        Phone.frames(12);
        assertEquals(GameState.REPLAY, Phone.game.step);
        Phone.press(-21);
        assertFalse(Phone.game.inLevel);
        Phone.frames(3);
        assertTrue(Phone.game.inLevel);
        assertEquals(100, hero().hp);
        Phone.pressUntil(-5, GameState.TURN, 7);
        hero().hp = 1;
        Phone.press(-5);
        Phone.pressUntil(-5, GameState.LOST, 20);
        Phone.frames(20);
        // The second loss declines both the revive and the replay and ends on the main menu.
        Phone.press(-22);
        Phone.frames(12);
        Phone.press(-22);
        Phone.until(1, 4);
    }

    @Test
    public void pauseMenuEntriesWorkFromALevel() throws Exception {
        Phone.newGameToLevel();
        Phone.pressUntil(-5, GameState.TURN, 7);
        Phone.press(-22);
        assertEquals(13, Phone.screen().state);
        Phone.press(-5);
        assertFalse(Phone.game.paused);
        // Each row holds the down presses from the first pause entry and the state that entry
        // opens: settings 7, help 6 and the exit prompt 10.
        int[][] entries = {{2, 7}, {3, 6}, {5, 10}};
        for (int i = 0; i < entries.length; i++) {
            Phone.press(-22);
            for (int j = 0; j < entries[i][0]; j++) {
                Phone.press(-2);
            }
            Phone.press(-5);
            assertEquals(entries[i][1], Phone.screen().state);
            Phone.press(-22);
            assertEquals(13, Phone.screen().state);
            Phone.press(-22);
            assertFalse(Phone.game.paused);
        }
        // Down once opens prompt 15, whose OK restarts the level at OPENING.
        Phone.press(-22);
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(15, Phone.screen().state);
        Phone.press(-5);
        Phone.frames(3);
        assertEquals(GameState.OPENING, Phone.game.step);
        Phone.pressUntil(-5, GameState.TURN, 7);
        Phone.press(-22);
        // Up twice from the first entry opens prompt 14, whose OK returns to the menu.
        Phone.press(-1);
        Phone.press(-1);
        Phone.press(-5);
        assertEquals(14, Phone.screen().state);
        Phone.press(-5);
        Phone.until(1, 4);
        assertFalse(Phone.game.inLevel);
    }

    @Test
    public void boughtInvincibilityKeepsTheHerosHp() throws Exception {
        Phone.toMap(1);
        // With paid set, OK on the node opens invincibility page 2, which the left soft key buys.
        org.microemu.cldc.sms.Connection.paid = true;
        Phone.press(-5);
        assertEquals(2, IMidlet.iMidlet.SmsID);
        Phone.press(-21);
        Phone.awaitSms();
        Phone.press(-22);
        Phone.frames(3);
        Phone.pressUntil(-5, GameState.INFO, 5);
        Phone.pressUntil(-5, GameState.START, 20);
        Phone.pressUntil(-5, GameState.TURN, 2);
        // After buying, the enemy's turn leaves the hero at full HP.
        Phone.press(-5);
        assertEquals(100, hero().hp);
    }
}
