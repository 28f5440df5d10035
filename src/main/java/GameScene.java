/*
 * Sets the contract every scene implements, with registerScene supplying the app back-reference.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Base class for a game scene (menu, help, game, etc.).
 */
public abstract class GameScene
{
    private GameMidlet app = null;

    public void setApp( GameMidlet a )
    {
        this.app = a;
    }

    public GameMidlet getApp()
    {
        return this.app;
    }

    /**
     * Blocks until the scene is done, returning the next slot for GameMidlet.run.
     */
    public abstract int runScene();
    public abstract void paint( Graphics g );
    public abstract void keyPressed( int k );
    public abstract void keyReleased( int k );
    public abstract void keyRepeated( int k );
    public abstract void refresh();
}
