/*
 * Plays matches against the computer on the shared emulator, and each test starts at the menu.
 * Keys are really tapped to pick teams and confirm screens. Rally outcomes are forced instead: the
 * test writes the battle's scores or energy arrays on the event thread and then calls the
 * round-end check itself. Each test returns to the menu, through the pause menu or the continue
 * prompt, so the next test's menu wait can pass.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Matches against the computer, from the menu's Start and Training entries. */
public class MatchTest {

    @Before
    public void atMenu() throws Exception {
        Game.toMenu();
    }

    @Test
    public void tournamentPlaysAPointAndThePauseMenuQuitsToTheMenu() throws Exception {
        startTournament();
        Object battle = Game.scene();
        // The rally is left to play out, and a point for either side counts, so the wait tests the
        // sum of both entries.
        Game.await("a point scored", () -> {
            int[] scores = (int[]) Game.get(battle, "scores");
            return scores[0] + scores[1] > 0;
        });
        quitMatch();
    }

    @Test
    public void trainingDifficultyWrapsOverOneToSevenAndStartsTheMatch() throws Exception {
        // Entry 1 is Training, which leaves tournamentMode at 0, where Start sets it to 1.
        Game.choose(1);
        final Object battle = awaitTeamSelect();
        assertEquals(0, Game.getInt(Game.app, "tournamentMode"));
        // Four confirmations pass the team-select picks. Each one waits for titleState to change,
        // so no tap lands between screens and gets lost.
        for (int i = 0; i < 4; i++) {
            final int before = Game.getInt(battle, "titleState");
            Game.tap(Canvas.FIRE);
            Game.await("pick confirmed", () -> Game.getInt(battle, "titleState") != before);
        }
        Game.await("difficulty screen", () -> state(battle) == 4 && Game.getInt(battle, "menuStep") == 1);

        // The array is read once and stays live, so later asserts see the game's changes. Entry 2
        // starts at 2, and two LEFT taps bring it to 0, which the messages call 1. Stored values
        // therefore run 0 to 6 for 1 to 7.
        byte[] skill = (byte[]) Game.get(battle, "fighterSkill");
        assertEquals(2, skill[2]);
        Game.tap(Canvas.LEFT);
        Game.tap(Canvas.LEFT);
        assertEquals(0, skill[2]);
        Game.tap(Canvas.LEFT);
        // A third LEFT from 0 wraps to 6, and entry 3 follows entry 2.
        assertEquals("1 wraps to 7", 6, skill[2]);
        assertEquals(6, skill[3]);
        Game.tap(Canvas.RIGHT);
        assertEquals("7 wraps to 1", 0, skill[2]);
        assertEquals(0, skill[3]);

        Game.tap(Canvas.FIRE);
        Game.await("play", () -> state(battle) == 16);
        assertEquals(0, skill[2]);
        quitMatch();
    }

    @Test
    public void roundsGoToTenPointsOrALeadOutOfEnergyAndTheSecondRoundWinEndsTheMatch() throws Exception {
        startTournament();
        final Object battle = Game.scene();

        // Scores of 10 to 0 give team 0 one round win and put the battle in state 21 while the
        // next round loads. The scores are back at 0 once play resumes.
        endRally(battle, "scores", 10, 0);
        assertArrayEquals(new int[] {1, 0}, (int[]) Game.get(battle, "roundWins"));
        assertEquals("next round loads", 21, state(battle));
        Game.await("next round", () -> state(battle) == 16);
        assertArrayEquals(new int[] {0, 0}, (int[]) Game.get(battle, "scores"));

        // Energy 0 against 99 ends the round for team 1 without a point being scored, which levels
        // the round wins at 1 each.
        endRally(battle, "energy", 0, 99);
        assertArrayEquals(new int[] {1, 1}, (int[]) Game.get(battle, "roundWins"));
        assertEquals(21, state(battle));
        Game.await("deciding round", () -> state(battle) == 16);

        // Team 1's second round win ends the match in state 13 with playerWon false, so the defeat
        // screen follows.
        endRally(battle, "scores", 0, 10);
        assertArrayEquals(new int[] {1, 2}, (int[]) Game.get(battle, "roundWins"));
        assertEquals("match over", 13, state(battle));
        assertFalse(((Boolean) Game.get(battle, "playerWon")).booleanValue());

        Game.await("defeat shown", () -> state(battle) == 14 && Game.getInt(battle, "scrollY") == 60);
        Game.tap(Canvas.FIRE);
        Game.await("continue?", () -> state(battle) == 11 && Game.getInt(battle, "menuStep") == 1);
        // RIGHT moves the continue prompt off its first choice, and FIRE then leads back to the
        // menu.
        Game.tap(Canvas.RIGHT);
        Game.tap(Canvas.FIRE);
        Game.awaitMenu();
    }

    /** Sets the first two entries of a per-team or per-fighter array, then ends the rally. */
    private static void endRally(final Object battle, final String array, final int first, final int second)
            throws InterruptedException {
        // The arrays are written and checkRoundEnd is called inside one event-thread task between
        // frames, so the game loop never sees only one entry changed. roundEnding is set false
        // just before the call.
        Game.onEventThread(() -> {
            int[] values = (int[]) Game.get(battle, array);
            values[0] = first;
            values[1] = second;
            Game.set(battle, "roundEnding", Boolean.FALSE);
            Game.call(battle, "checkRoundEnd");
        });
    }

    /** Start, then the lead and partner picks; waits until the ball is in play. */
    static void startTournament() throws Exception {
        Game.choose(0);
        final Object battle = awaitTeamSelect();
        // Start sets tournamentMode to 1. The first FIRE confirms the lead, and the second
        // confirms the partner once titleState reaches 3.
        assertEquals(1, Game.getInt(Game.app, "tournamentMode"));
        Game.tap(Canvas.FIRE);
        Game.await("partner pick", () -> Game.getInt(battle, "titleState") == 3);
        Game.tap(Canvas.FIRE);
        Game.await("play", () -> state(battle) == 16);
    }

    static Object awaitTeamSelect() throws Exception {
        // Team select is the BattleCanvas scene in state 17 with titleState 2. scene() is read on
        // every poll because the scene changes while waiting.
        Game.await("team select", () -> Game.sceneIs("BattleCanvas") && state(Game.scene()) == 17
                && Game.getInt(Game.scene(), "titleState") == 2);
        return Game.scene();
    }

    /** Left soft key for the pause menu, then its last entry. */
    static void quitMatch() throws Exception {
        final Object battle = Game.scene();
        // The negative soft key code goes through press unchanged, since press only maps game
        // actions through getKeyCode.
        Game.tap(Game.LEFT_SOFT);
        Game.await("pause menu", () -> state(battle) == 2 && Game.getInt(battle, "menuStep") == 1);
        // Two DOWN taps reach the third entry of the pause menu, provided its cursor opens on the
        // first entry.
        Game.tap(Canvas.DOWN);
        Game.tap(Canvas.DOWN);
        Game.tap(Canvas.FIRE);
        Game.awaitMenu();
    }

    static int state(Object battle) {
        return Game.getInt(battle, "state");
    }
}
