/*
 * Launches the game, then checks that one key skips the splash and that loading ends in the menu
 * with no empty entry in the sprites or spriteImages arrays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

    @Test
    public void aKeySkipsTheSplashAndTheLoadingEndsInTheMenu() throws Exception {
        Game.launch();
        Object loader = Game.scene();
        assertEquals("LoadScreen", loader.getClass().getName());
        // A time under 30 means the splash is still showing, and a single FIRE tap jumps time to
        // 40 or more.
        assertTrue("splash still showing", Game.getInt(loader, "time") < 30);

        Game.tap(Canvas.FIRE);
        assertTrue("the key skipped the splash", Game.getInt(loader, "time") >= 40);

        Game.awaitMenu();
        for (Object tileMap : (Object[]) Game.get(Game.app, "sprites")) {
            assertNotNull(tileMap);
        }
        for (Object image : (Object[]) Game.get(Game.app, "spriteImages")) {
            assertNotNull(image);
        }
    }
}
