/*
 * Drives the front end from a fresh boot through the real canvas, one frame or key at a time via
 * Phone: splash, loading, sound prompt, intro, the main menu and each screen it opens. Screens are
 * checked by their state number; -5 serves as OK, -21 as the left soft key, -22 as back, -1 and -2
 * as up and down.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The jobs from the start to every main-menu screen, through the real game loop.
 */
public class FrontEndTest {
    @Test
    public void startShowsSplashesThenLoadingThenSoundPrompt() throws Exception {
        Phone.boot();
        // The splash holds state -2 for exactly 29 frames; the 30th moves to loading, -1.
        assertEquals(-2, Phone.screen().state);
        Phone.frames(29);
        assertEquals(-2, Phone.screen().state);
        Phone.frames(1);
        assertEquals(-1, Phone.screen().state);
        Phone.until(0, 3);
        assertNotNull(Phone.screen().sound);
    }

    @Test
    public void introPlaysClipsFadesSlidesTitleAndWaitsForAKey() throws Exception {
        Phone.boot();
        Phone.until(0, 60);
        // The left soft key at the sound prompt turns sound on.
        Phone.press(-21);
        assertTrue(SoundManager.enabled);
        Phone.until(4, 3);
        Phone.frames(25);
        assertTrue(Phone.screen().introStep >= 1);
        // The intro passes states 4, 12, 3 and 5 in turn before title state 2 waits for a key.
        Phone.until(12, 200);
        assertEquals(5, Phone.screen().introStep);
        Phone.until(3, 2);
        Phone.until(5, 100);
        Phone.until(2, 30);
        Phone.frames(3);
        assertEquals(2, Phone.screen().state);
        // A key, here -4, leaves the title for the main menu.
        Phone.press(-4);
        Phone.until(1, 3);
    }

    @Test
    public void mainMenuSlidesInWrapsAndBackOpensExitPrompt() throws Exception {
        Phone.toMainMenu();
        // menuSlide ends at -2 once the menu has slid in.
        assertEquals((short) -2, Phone.get(Phone.screen(), "menuSlide"));
        // Up from entry 0 wraps to entry 6 and down from 6 back to 0, so the menu has seven
        // entries.
        Phone.press(-1);
        assertEquals((byte) 6, Phone.get(Phone.screen(), "selectedIndex"));
        Phone.press(-2);
        assertEquals((byte) 0, Phone.get(Phone.screen(), "selectedIndex"));
        // Back opens the exit prompt, state 10, and back again closes it.
        Phone.press(-22);
        assertEquals(10, Phone.screen().state);
        Phone.press(-22);
        assertEquals(1, Phone.screen().state);
    }

    @Test
    public void settingsToggleSoundAndKeepOptionOneAcrossRestart() throws Exception {
        Phone.toMainMenu();
        Phone.openMenuEntry(2);
        assertEquals(7, Phone.screen().state);
        Phone.press(-5);
        assertFalse(SoundManager.enabled);
        Phone.press(-5);
        assertTrue(SoundManager.enabled);
        // Down then OK clears option 1; restart builds a new GameState over the same RMS, so the
        // cleared option reappearing shows it was stored.
        Phone.press(-2);
        Phone.press(-5);
        assertFalse(MainScreen.optionStates[1]);
        Phone.press(-22);
        assertEquals(1, Phone.screen().state);
        Phone.restart();
        assertFalse(MainScreen.optionStates[1]);
    }

    @Test
    public void helpAndAboutTurnPagesBothWays() throws Exception {
        Phone.toMainMenu();
        Phone.openMenuEntry(3);
        assertEquals(6, Phone.screen().state);
        assertTrue(TextUtil.pageCount() > 1);
        Phone.press(-2);
        assertEquals(1, TextUtil.pageIndex());
        Phone.press(-1);
        assertEquals(0, TextUtil.pageIndex());
        Phone.press(-22);
        assertEquals(1, Phone.screen().state);
        // Fifteen frames let the menu slide in again before the next entry is opened.
        Phone.frames(15);
        Phone.openMenuEntry(4);
        assertEquals(8, Phone.screen().state);
        assertEquals(0, TextUtil.pageIndex());
    }

    @Test
    public void newGameShowsStoryPagesWithBossThenLoadsTheGame() throws Exception {
        Phone.toMainMenu();
        Phone.openMenuEntry(0);
        Phone.until(9, 5);
        Phone.frames(12);
        assertTrue((Boolean) Phone.get(Phone.screen(), "scrollingActive"));
        assertNotNull(Phone.screen().bossImage);
        // OK turns the story pages; three presses a page bound the loop in case scrolling never
        // ends.
        for (int page = 0; page < ByteTables.storyPages.length * 3
                && (Boolean) Phone.get(Phone.screen(), "scrollingActive"); page++) {
            Phone.press(-5);
        }
        assertEquals((byte) 5, Phone.get(Phone.screen(), "textIndex"));
        assertEquals((byte) 1, Phone.get(Phone.screen(), "battleStep"));
        // The story ends in loading, state -1, with load 7 pending.
        Phone.until(-1, 20);
        assertEquals(7, Phone.screen().pendingLoad);
    }
}
