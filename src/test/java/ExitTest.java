import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * OK on the exit prompt ends the MIDlet; it runs alone, since the MIDlet is gone after it.
 */
public class ExitTest {
    @Test
    public void exitPromptOkStopsTheLoop() throws Exception {
        Phone.toMainMenu();
        Phone.press(-22);
        assertEquals(10, Phone.screen().state);
        Phone.press(-5);
        assertFalse(Phone.game.running);
    }
}
