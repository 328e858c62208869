import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The exit entry opens the exit prompt on a first start, and OK there ends the MIDlet; it runs
 * alone, since the MIDlet is gone after it.
 */
public class ExitTest {
    @Test
    public void exitEntryWithoutRecordOpensThePromptWhoseOkStopsTheLoop() throws Exception {
        Phone.toMainMenu();
        Phone.openMenuEntry(6);
        assertEquals(10, Phone.screen().state);
        Phone.press(-5);
        assertFalse(Phone.game.running);
    }
}
