/*
 * Checks that the Music entry flips soundFlag and writes it to the SoundFlags record, and that the
 * game started again after an exit reads back the flipped value.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MusicTest {

    @Test
    public void musicEntryFlipsSoundFlagAndANewStartReadsItBack() throws Exception {
        Game.toMenu();
        int before = Game.getInt(Game.app, "soundFlag");
        Game.choose(3);
        assertEquals(1 - before, Game.getInt(Game.app, "soundFlag"));
        assertEquals(1 - before, ((byte[]) Game.call(Game.app, "loadRecord", "SoundFlags"))[0]);

        Game.exitFromMenu();
        Game.relaunch();
        assertEquals(1 - before, Game.getInt(Game.app, "soundFlag"));
    }
}
