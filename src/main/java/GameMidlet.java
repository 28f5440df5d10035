/*
 * Runs a scene-driven game loop on its own thread: scenes sit in five numbered slots, run
 * repeatedly calls the current scene's runScene, and the slot number it returns picks the next
 * scene. A scene must be registered and made current before startLoop, because run calls runScene
 * on currentScene directly. Scenes pace themselves by polling throttle, and setting finished ends
 * both their loops and run.
 */
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable
{
    public boolean finished = false;
    private Thread thread;
    /**
     * Minimum milliseconds between accepted frames; 125 allows at most eight per second.
     */
    private int frameDelay = 125;
    private long lastFrameTime = 0L;
    private GameScene[] scenes = new GameScene[ 5 ];
    private GameScene currentScene;
    public int lastResult = 0;

    public GameMidlet()
    {
        for ( int i = 0; i < 5; i++ )
        {
            this.scenes[i] = null;
        }

        this.currentScene = null;
    }

    public void setFrameDelay( int t )
    {
        this.frameDelay = t;
    }

    /**
     * Slots outside 0..4 are rejected; an occupied slot is overwritten.
     */
    public boolean registerScene( int k, GameScene s )
    {
        if ( ( k < 0 ) || ( k >= this.scenes.length ) ) return false;

        this.scenes[k] = s;
        s.setApp( this );

        return true;
    }

    public boolean switchScene( int k )
    {
        if ( ( k < 0 ) || ( k >= this.scenes.length ) ) return false;

        if ( this.scenes[k] == null ) return false;

        this.currentScene = this.scenes[k];

        return true;
    }

    public GameScene getCurrentScene()
    {
        return this.currentScene;
    }

    public void startLoop()
    {
        if ( this.thread == null )
        {
            this.thread = new Thread( this );
            this.thread.start();
        }
    }

    /**
     * Returns -1 until frameDelay ms have passed since the last accepted frame; with a stamp at
     * 1000 and delay 125, a call at 1100 gets -1 and one at 1125 gets 0.
     */
    public int throttle()
    {
        Thread.yield();

        if ( System.currentTimeMillis() - this.lastFrameTime < this.frameDelay ) return -1;

        this.lastFrameTime = System.currentTimeMillis();

        return 0;
    }

    public void run()
    {
        while ( !this.finished )
        {
            this.lastResult = this.currentScene.runScene();

            // A negative result, or a slot switchScene rejects, reruns the same scene.
            if ( this.lastResult >= 0 )
            {
                this.switchScene( this.lastResult );
            }
        }

        try
        {
            this.destroyApp( true );
        }
        catch ( Exception ex )
        {
        }
    }
}
