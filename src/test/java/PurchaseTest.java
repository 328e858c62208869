/*
 * Checks the save record and the SMS purchase pages through the main menu: new game over a record,
 * continue, the store, activation and invincibility pages, sending again after a failure, and
 * deleting the record. MicroEmulator's SMS Connection stands behind the sends; its paid flag
 * decides success or failure, and lastText and lastAddress hold what was sent.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The save record, continue, the map and the SMS purchase pages, through the real game loop.
 */
public class PurchaseTest {
    private static IMidlet sms() {
        return IMidlet.iMidlet;
    }

    @Test
    public void newGameOverRecordAsksAndClearsIt() throws Exception {
        Phone.toMainMenu();
        // With a record saved, new game opens confirm prompt 17, and back keeps the record.
        GameState.writeSave(3);
        Phone.press(-5);
        assertEquals(17, Phone.screen().state);
        Phone.press(-22);
        assertEquals(1, Phone.screen().state);
        assertTrue(GameState.isUnlocked());
        // OK then the left soft key clears the record and progress and starts the story, state 9.
        Phone.press(-5);
        Phone.press(-21);
        assertFalse(GameState.isUnlocked());
        assertEquals(0, GameState.progressLevel);
        Phone.until(9, 30);
    }

    @Test
    public void continueWithoutRecordSaysSoAndWithOneOpensTheStorePage() throws Exception {
        Phone.toMainMenu();
        // Continue without a record shows notice 18.
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(18, Phone.screen().state);
        Phone.press(-22);
        assertEquals(1, Phone.screen().state);
        GameState.writeSave(2);
        Phone.press(-2);
        Phone.press(-5);
        // With a record and the store unbought, continue opens store page 1; OK keeps it open,
        // back closes it.
        assertTrue(gameSms.showSms);
        assertEquals(1, sms().SmsID);
        Phone.press(-5);
        assertTrue(gameSms.showSms);
        Phone.press(-22);
        assertFalse(gameSms.showSms);
        assertEquals(1, Phone.screen().state);
    }

    @Test
    public void storeBoughtMapLoadAsksActivationAndBackGoesToMenu() throws Exception {
        Phone.toMainMenu();
        Preferences.saveInt("store", 2);
        GameState.writeSave(2);
        Phone.openMenuEntry(1);
        Phone.frames(3);
        // With the store bought but not activated, continue shows activation page 0.
        assertTrue(gameSms.showSms);
        assertEquals(0, sms().SmsID);
        Phone.press(-22);
        Phone.until(1, 5);
    }

    @Test
    public void activatedMapShowsUnlockedNodesMovesAndAsksInvincibility() throws Exception {
        Phone.toMap(3);
        // Three unlocked levels give maxIndex 2 with the cursor on it; up cannot pass it, and -3
        // then down reach node 0.
        assertEquals((byte) 2, Phone.get(Phone.screen(), "maxIndex"));
        assertEquals((byte) 2, Phone.get(Phone.screen(), "selectedIndex"));
        Phone.press(-1);
        assertEquals((byte) 2, Phone.get(Phone.screen(), "selectedIndex"));
        Phone.press(-3);
        Phone.press(-2);
        assertEquals((byte) 0, Phone.get(Phone.screen(), "selectedIndex"));
        Phone.press(-4);
        Phone.press(-5);
        assertEquals(2, sms().SmsID);
        Phone.press(-22);
        // Declining invincibility starts loading, with load 5 pending.
        assertEquals(-1, Phone.screen().state);
        assertEquals(5, Phone.screen().pendingLoad);
    }

    @Test
    public void failurePageSendsAgainOnLeftSoftKey() throws Exception {
        Phone.toMainMenu();
        GameState.writeSave(1);
        Phone.openMenuEntry(1);
        // Unpaid, the send fails; the left soft key on the failure page sends the same code again,
        // and the store stays unbought.
        Phone.press(-21);
        Phone.awaitSms();
        assertEquals(gameSms.SMS_FAIL, sms().smsState);
        assertEquals("sms://106600000", org.microemu.cldc.sms.Connection.lastAddress);
        org.microemu.cldc.sms.Connection.lastText = null;
        Phone.press(-21);
        Phone.awaitSms();
        assertEquals(gameSms.SMS_FAIL, sms().smsState);
        assertEquals(sms().smsCode, org.microemu.cldc.sms.Connection.lastText);
        assertEquals(0, Preferences.readInt("store", 0));
    }

    @Test
    public void deleteRecordEntryClearsTheRecordAndTheMenuComesBack() throws Exception {
        Phone.toMainMenu();
        // Delete record clears the save at once and leaves the menu open, with or without a
        // record.
        GameState.writeSave(4);
        Phone.openMenuEntry(5);
        assertFalse(GameState.isUnlocked());
        assertEquals(1, Phone.screen().state);
        assertFalse(Phone.screen().menuClosing);
        Phone.openMenuEntry(5);
        assertEquals(1, Phone.screen().state);
        assertFalse(Phone.screen().menuClosing);
        // Restart reads RMS anew and finds no record.
        Phone.restart();
        assertFalse(GameState.isUnlocked());
    }

    @Test
    public void paidStoreActivationAndInvincibilityTakeEffect() throws Exception {
        Phone.toMainMenu();
        GameState.writeSave(2);
        // Each paid page is sent with the left soft key and closed with back: the store saves 2,
        // activation saves 1 and opens map state 11, invincibility saves 3 and leaves load 5
        // pending.
        org.microemu.cldc.sms.Connection.paid = true;
        Phone.openMenuEntry(1);
        Phone.press(-21);
        Phone.awaitSms();
        assertEquals(gameSms.SMS_SUCCESS, sms().smsState);
        Phone.press(-22);
        assertEquals(2, Preferences.readInt("store", 0));
        Phone.frames(20);
        assertEquals(0, sms().SmsID);
        Phone.press(-21);
        Phone.awaitSms();
        Phone.press(-22);
        assertEquals(11, Phone.screen().state);
        assertEquals(1, Preferences.readInt("actieve", 0));
        Phone.press(-5);
        Phone.press(-21);
        Phone.awaitSms();
        Phone.press(-22);
        assertEquals(3, Preferences.readInt("wudi", 0));
        assertEquals(5, Phone.screen().pendingLoad);
    }
}
