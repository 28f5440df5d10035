/*
 * Checks that the menu's Exit entry ends the running game: its finished field turns true and the
 * emulator no longer reports it as current.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEntryEndsTheMidlet() throws Exception {
        Game.toMenu();
        MIDlet ended = Game.exitFromMenu();
        assertTrue(((Boolean) Game.get(ended, "finished")).booleanValue());
        assertNotSame(ended, MIDletBridge.getCurrentMIDlet());
    }
}
