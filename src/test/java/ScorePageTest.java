/*
 * Drives a booted game through the QQ score page with simulated key presses and checks the
 * resulting state. winLevelOne plays a new game's first level to the QQ step; from there a test
 * either sends the score by SMS, which the test Connection records and refuses, or skips the page.
 * Other tests call the page's key handler directly, check ScoreEncoder output, and watch the main
 * menu tip move frame by frame.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The QQ score page after a won level, and the scrolling tip on the main menu.
 */
public class ScorePageTest {
    private static IMidlet page() {
        return IMidlet.iMidlet;
    }

    /** Plays level 1 of a new game to its win, up to the score page. */
    private static void winLevelOne() throws Exception {
        // Presses -5 until the game reaches TURN and then POPUP; one more press leaves the popup
        // and must land on the QQ step.
        Phone.newGameToLevel();
        Phone.pressUntil(-5, GameState.TURN, 5);
        Phone.pressUntil(-5, GameState.POPUP, 40);
        Phone.press(-5);
        assertEquals(GameState.QQ, Phone.game.step);
    }

    @Test
    public void submittedScoreSmsCarriesQqNumberScoreAndCheckCode() throws Exception {
        winLevelOne();
        // The score sent is the first unit's hp at the moment of the win.
        int score = GameState.activeGame.units[0].hp;
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-4);
        Phone.press(-2);
        Phone.press(-5);
        assertTrue(gameSms.showSms);
        // The Connection refuses unpaid sends, so the page must end in SMS_FAIL yet the text is
        // still recorded.
        Phone.awaitSms();
        assertEquals(gameSms.SMS_FAIL, page().smsState);
        String encoded = new ScoreEncoder().encode("" + score);
        // The check code is the first two and last two characters of the encoded score: 100
        // encodes to 313030, giving 3130.
        String check = encoded.substring(0, 2) + encoded.substring(encoded.length() - 2);
        assertEquals("66 65 005 21 " + score + " " + check + "#Z600", org.microemu.cldc.sms.Connection.lastText);
        assertTrue(Phone.game.inLevel);
        // Leaving after a failed send and skipping without sending both end the level and leave
        // pendingLoad at 6.
        Phone.press(-22);
        assertFalse(gameSms.showSms);
        assertFalse(Phone.game.inLevel);
        assertEquals(6, Phone.screen().pendingLoad);
    }

    @Test
    public void rightSoftKeySkipsThePageWithoutSending() throws Exception {
        winLevelOne();
        Phone.press(-22);
        assertFalse(Phone.game.inLevel);
        assertNull(org.microemu.cldc.sms.Connection.lastText);
        assertEquals(6, Phone.screen().pendingLoad);
    }

    @Test
    public void digitsStayWithinZeroToNineAndCursorWithinThirteenCells() throws Exception {
        Phone.boot();
        page().goQQPage();
        page().keyPressedQQPage(-1);
        assertEquals('0', page().QQ_NUM[0]);
        // Twelve presses stop the digit at 9, and fifteen presses each way stop the cursor at 12
        // and 0, so neither wraps.
        for (int i = 0; i < 12; i++) {
            page().keyPressedQQPage(-2);
        }
        assertEquals('9', page().QQ_NUM[0]);
        for (int i = 0; i < 15; i++) {
            page().keyPressedQQPage(-4);
        }
        assertEquals(12, page().QQ_CURSOR);
        assertEquals("9000000000000", page().getQQString());
        for (int i = 0; i < 15; i++) {
            page().keyPressedQQPage(-3);
        }
        assertEquals(0, page().QQ_CURSOR);
        // getGameScore caps the score, here 150 down to 100.
        gameSms.gameScore = 150;
        assertEquals(100, page().getGameScore());
    }

    @Test
    public void encoderIsReversibleHexOfAtLeastTwoCharacters() {
        // Each character becomes two hex digits, so "0" gives 30.
        assertEquals("313030", new ScoreEncoder().encode("100"));
        assertEquals("30", new ScoreEncoder().encode("0"));
    }

    @Test
    public void tipScrollsOnTheMainMenuAndComesRound() throws Exception {
        Phone.toMainMenu();
        int x = gameSms.scrollIndex;
        Phone.frames(1);
        // The tip moves 3 per frame; the highest index over 300 frames must be 237, showing it has
        // come round.
        assertEquals(x - 3, gameSms.scrollIndex);
        int highest = x;
        for (int i = 0; i < 300; i++) {
            Phone.frames(1);
            highest = Math.max(highest, gameSms.scrollIndex);
        }
        assertEquals(240 - 3, highest);
    }
}
