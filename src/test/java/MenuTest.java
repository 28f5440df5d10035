/*
 * Checks the menu's cursor wrapping, help scrolling, and the game's fade, scene-table and
 * tile-sheet rules on the shared running game, with each test starting at the menu. Screen tests
 * tap keys and read fields by reflection, while the rule tests call kof_app methods directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The menu and help screens, and the rules under them, on a game running at its menu. */
public class MenuTest {

    @Before
    public void atMenu() throws Exception {
        Game.toMenu();
    }

    @Test
    public void upOnTheFirstEntryWrapsToTheLastAndDownWrapsBack() throws Exception {
        Object menu = Game.scene();
        // Moving to entry 0 first keeps the wrap check independent of where earlier tests left the
        // cursor.
        while (Game.getInt(menu, "cursor") != 0) {
            Game.tap(Canvas.UP);
        }
        Game.tap(Canvas.UP);
        assertEquals(4, Game.getInt(menu, "cursor"));
        Game.tap(Canvas.DOWN);
        assertEquals(0, Game.getInt(menu, "cursor"));
    }

    @Test
    public void helpScrollsBetweenTopAndLastPageAndRightSoftKeyReturns() throws Exception {
        Game.choose(2);
        Game.await("help shown", () -> Game.sceneIs("HelpScene") && help()[0] == 2);
        final Object help = Game.scene();
        // Slot 7 is the first line shown, and the end is lineCount minus 12. With 30 lines, for
        // example, the offset stops at 18.
        final int last = Game.getInt(help, "lineCount") - 12;

        // Each hold keeps the key down until the offset reaches its target. The tap after each
        // hold checks that the offset stays at that end.
        Game.hold(Canvas.DOWN, "one line down", () -> help()[7] == 1);
        Game.hold(Canvas.DOWN, "last page", () -> help()[7] == last);
        Game.tap(Canvas.DOWN);
        assertEquals(last, help()[7]);
        Game.hold(Canvas.UP, "top", () -> help()[7] == 0);
        Game.tap(Canvas.UP);
        assertEquals(0, help()[7]);

        Game.tap(Game.RIGHT_SOFT);
        Game.awaitMenu();
    }

    /** HelpScene keeps its state in a static array: slot 0 the mode, slot 7 the scroll offset. */
    private static int[] help() {
        return (int[]) Game.get(Game.scene(), "state");
    }

    @Test
    public void fadeInClosesThenHoldsAndFadeOutHoldsThenOpens() {
        Object app = Game.app;
        // With step 4 the offset grows by 4 more on each call: 4, 12, 24, up to 180. It then stops
        // at 208 instead of 220, and the next two calls are the hold, with only the second
        // returning true.
        int[] closing = {4, 12, 24, 40, 60, 84, 112, 144, 180, 208};
        for (int offset : closing) {
            assertFalse(fadeIn(app));
            assertEquals(offset, Game.getInt(app, "fadeOffset"));
        }
        assertFalse(fadeIn(app));
        assertTrue("done after holding two frames", fadeIn(app));

        // Fading out first holds at 208 for two calls. It then opens by steps of 4, 8, 12 up to
        // 36, and the next call reaches 0, returns true and clears fadeMode.
        assertFalse(fadeOut(app));
        assertFalse(fadeOut(app));
        assertEquals(208, Game.getInt(app, "fadeOffset"));
        int[] opening = {204, 196, 184, 168, 148, 124, 96, 64, 28};
        for (int offset : opening) {
            assertFalse(fadeOut(app));
            assertEquals(offset, Game.getInt(app, "fadeOffset"));
        }
        assertTrue(fadeOut(app));
        assertEquals(0, Game.getInt(app, "fadeMode"));
    }

    private static boolean fadeIn(Object app) {
        return ((Boolean) Game.call(app, "stepFadeIn", 4, 2)).booleanValue();
    }

    private static boolean fadeOut(Object app) {
        return ((Boolean) Game.call(app, "stepFadeOut", 4, 2)).booleanValue();
    }

    @Test
    public void scenesAreRefusedOutsideTheTableOrWhenUnregistered() {
        Object menu = Game.scene();
        // Slots 5 and -1 are refused as outside the table. switchScene(4) is refused because
        // nothing is registered there, and the current scene stays the menu.
        assertEquals(Boolean.FALSE, Game.call(Game.app, "registerScene", 5, menu));
        assertEquals(Boolean.FALSE, Game.call(Game.app, "registerScene", -1, menu));
        assertEquals(Boolean.FALSE, Game.call(Game.app, "switchScene", 5));
        assertEquals(Boolean.FALSE, Game.call(Game.app, "switchScene", 4));
        assertSame(menu, Game.scene());
    }

    @Test
    public void tileSheetsAreLoadedOnlyWhenTheirLengthMatchesTheirCounts() {
        // g.spr with count 176 loads and returns 24. A file whose length does not match the
        // counts, or a missing file, returns -1.
        assertEquals(24, Game.call(Game.app, "loadSprites", "g.spr", 176));
        assertEquals("a file that is not a tile sheet", -1, Game.call(Game.app, "loadSprites", "0.mid", 176));
        assertEquals("a missing file", -1, Game.call(Game.app, "loadSprites", "none.spr", 176));
    }
}
