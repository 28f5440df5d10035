/*
 * Checks that winning the last tournament stage without a continue writes the GameFlags record,
 * and that the game started again after an exit loads it into gameFlagsData.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class UnlockTest {

    @Test
    public void winningTheLastStageWithoutAContinueSavesTheUnlockAndANewStartReadsIt() throws Exception {
        Game.toMenu();
        assertEquals(0, ((byte[]) Game.get(Game.app, "gameFlagsData"))[0]);
        MatchTest.startTournament();
        final Object battle = Game.scene();
        // Inside one event-thread task, stageStep becomes 4, team 0 already has one round win, and
        // its score is 10, so play goes on to the victory screen.
        Game.onEventThread(() -> {
            Game.set(battle, "stageStep", 4);
            ((int[]) Game.get(battle, "roundWins"))[0] = 1;
            ((int[]) Game.get(battle, "scores"))[0] = 10;
        });

        Game.await("victory shown", () -> MatchTest.state(battle) == 14 && Game.getInt(battle, "scrollY") == 60);
        Game.tap(Canvas.FIRE);
        Game.await("closing screen", () -> MatchTest.state(battle) == 8);
        // The record is read back from storage rather than from gameFlagsData, which shows the
        // flag was written.
        assertEquals(1, ((byte[]) Game.call(Game.app, "loadRecord", "GameFlags"))[0]);

        Game.tap(Canvas.FIRE);
        Game.awaitMenu();
        Game.exitFromMenu();
        Game.relaunch();
        assertEquals(1, ((byte[]) Game.get(Game.app, "gameFlagsData"))[0]);
    }
}
