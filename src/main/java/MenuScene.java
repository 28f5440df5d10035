/*
 * Runs the main menu of five entries. runScene resets state, then repaints on throttled frames
 * until selected is nonnegative. paint advances a byte state: 0 opening fade, 2 idle, 1 closing
 * fade, which maps the cursor to a scene slot on completion. Keys act only when idle: up and down
 * move the cursor, and confirm starts the closing fade, toggles sound or ends the app, depending
 * on the entry.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MenuScene extends GameScene
{
    private kof_app app = null;
    private SpriteCanvas renderer = null;
    /**
     * Scene slot to return; -1 keeps runScene looping.
     */
    private int selected;
    private int cursor;
    /**
     * Makes paint clear the whole screen once, after entry or refresh.
     */
    private boolean firstFrame;
    private byte prevState;
    private byte state;

    public MenuScene()
    {
        // Set only here and not in init, so returning to the menu keeps the last highlighted
        // entry.
        this.cursor = 0;
    }

    private void init()
    {
        this.app = (kof_app)this.getApp();
        this.renderer = this.app.getCanvas();

        this.selected = -1;
        this.firstFrame = true;

        // Both start at -1 so setState(0) records -1 as the previous state.
        this.state = -1;
        this.prevState = -1;

        this.setState( (byte)0 );
    }

    /**
     * Synchronized so the pair of writes is not split between the key callback and paint.
     */
    private synchronized void setState( byte s )
    {
        this.prevState = this.state;
        this.state = s;
    }

    private void drawMenu( Graphics g )
    {
        g.setColor( 3672065 );
        g.fillRect( 0, 0, 176, 208 );

        int[] stripeColors =
        {
            9442307, 8655363, 7999491, 7343616, 6229248, 5573377, 5048833, 4327680
        };

        int[] bandColors =
        {
            16749056, 16741376, 16675072, 16664576, 16662272, 16657664, 16195584, 15801344, 14946048, 13370112, 12845056, 11206656, 9633792, 7999491, 6229248,
            3606528
        };

        int rightBandY = 0;
        int h = 0;
        // Sixteen bands, each randomly 1 or 2 pixels tall, stack upward from y 66, so their top
        // lands between y 34 and 50 and the pattern changes each repaint.
        int leftBandY = 66;

        for ( int i = 0; i < 16; i++ )
        {
            g.setColor( bandColors[i] );
            h = 1 + ( Math.abs( this.app.random.nextInt() ) % 2 );
            leftBandY -= h;
            g.fillRect( 4, leftBandY, 55, h );
        }

        // Solid 8-pixel block under the bands in their first colour.
        g.setColor( bandColors[0] );
        g.fillRect( 4, 66, 55, 8 );
        
        rightBandY = 60;

        g.setColor( 3672065 );
        g.fillRect( 28, 32, 7, 12 );
        
        // rightBandY falls from 60 through every second colour of bandColors.
        for ( int i = 0; i < 8; i++ )
        {
            g.setColor( bandColors[i<<1] );
            h = 1 + ( Math.abs( this.app.random.nextInt() ) % 2 );
            rightBandY -= h;
            g.fillRect( 58, rightBandY, 100, h );
        }

        
        // Eight 2-pixel stripes fill y 82..97, and eight 1-pixel lines climb from y 14 to y 7.
        for ( int i = 0; i < 8; i++ )
        {
            g.setColor( stripeColors[i] );

            g.fillRect( 0, 82 + ( i<<1 ), 176, 2 );

            g.fillRect( 0, 14 - i, 176, 1 );
        }

        g.drawImage( this.app.spriteImages[9], 0, 12, 20 );

        // One image per entry row, 20 pixels apart like the cursor.
        g.drawImage( this.app.spriteImages[11], 28, 110, 20 );
        g.drawImage( this.app.spriteImages[11], 28, 130, 20 );
        g.drawImage( this.app.spriteImages[11], 28, 150, 20 );
        g.drawImage( this.app.spriteImages[11], 28, 170, 20 );
        g.drawImage( this.app.spriteImages[11], 28, 190, 20 );

        g.drawImage( this.app.spriteImages[12], 88, 101, 17 );

        g.drawImage( this.app.spriteImages[13], 88, 121, 17 );

        g.drawImage( this.app.spriteImages[14], 88, 141, 17 );

        g.setColor( 0x00FFFF00 );
        // The sound entry's image reflects soundFlag: 17 when it is 1, otherwise 18.
        if ( this.app.soundFlag == 1 )
        {
            g.drawImage( this.app.spriteImages[17], 88, 161, 17 ); // 音乐
        }
        else
        {
            g.drawImage( this.app.spriteImages[18], 88, 161, 17 ); // 音乐
        }

        g.drawImage( this.app.spriteImages[19], 88, 181, 17 );

        g.drawImage( this.app.spriteImages[10], 88, 194, 17 );

        // The pair of cursor images flank the label centred at x 88; cursor 2 puts them at y 139.
        g.drawImage( this.app.spriteImages[15], 59, 99 + ( 20 * this.cursor ), 17 );

        g.drawImage( this.app.spriteImages[16], 117, 99 + ( 20 * this.cursor ), 17 );
    
        g.setColor( 255, 255, 0 );

        g.fillRect( 5, 202, 10, 1 );
        g.fillRect( 6, 203, 8, 1 );
        g.fillRect( 7, 204, 6, 1 );
        g.fillRect( 8, 205, 4, 1 );
        g.fillRect( 9, 206, 2, 1 );
    }

    public int runScene()
    {
        this.init();

        while ( !this.app.finished )
        {
            if ( this.app.throttle() != 0 )
            {
                continue;
            }

            if ( this.selected >= 0 ) return this.selected;

            this.app.repaintScreen();
        }

        this.app.destroyApp( true );
        return 0;
    }

    public void paint( Graphics g )
    {
        g.setFont( this.app.font );

        if ( this.firstFrame )
        {
            g.setColor( 0 );
            g.fillRect( 0, 0, this.app.getScreenWidth(), this.app.getScreenHeight() );
            this.firstFrame = false;
        }

        // All menu drawing is clipped and shifted into a 176x208 area at the app's offset.
        g.setClip( this.app.getOffsetX(), this.app.getOffsetY(), 176, 208 );
        g.translate( this.app.getOffsetX(), this.app.getOffsetY() );

        switch ( this.state )
        {
            case 0:
                if ( this.app.stepFadeOut( 4, 2 ) ) this.setState( (byte)2 );
                break;

            case 1:
                // Only entries 0..2 reach this state, because confirm on 3 or 4 is handled in
                // keyPressed without starting the fade.
                if ( this.app.stepFadeIn( 4, 2 ) )
                {
                    // Entries 0 and 1 both lead to scene 2 and differ only in tournamentMode; entry
                    // 2 leads to scene 3.
                    switch ( this.cursor )
                    {
                        case 0: this.app.tournamentMode = 1; this.app.gameFlagsData[1] = 0; this.selected = this.app.stateGame; break;
                        case 1: this.app.tournamentMode = 0; this.app.gameFlagsData[1] = 0; this.selected = this.app.stateGame; break;
                        case 2: this.selected = this.app.stateHelp; break;
                    }
                }
                break;
        }

        this.drawMenu( g );

        // Fade bars only during the two fades.
        if ( ( this.state == 1 ) || ( this.state == 0 ) ) this.app.drawFadeBars( g );

        this.app.drawLetterbox( g );

        this.renderer.onPointerMove( 0, 0 );
    }

    public void keyPressed( int k )
    {
        if ( this.state == 2 )
        {
            switch ( k )
            {
                case Canvas.UP:
                    // Track 4 is played as the move sound, track 3 as the confirm sound.
                    this.app.soundPlayer.playTrack( 4 );

                    this.cursor--;

                    // Wraps around: up from 0 goes to 4, down from 4 goes to 0.
                    if ( this.cursor < 0 ) this.cursor = 4;
                    break;

                case Canvas.DOWN:
                    this.app.soundPlayer.playTrack( 4 );
                    
                    this.cursor++;

                    if ( this.cursor > 4 ) this.cursor = 0;
                    break;

                case -6:
                case Canvas.FIRE:
                    this.app.soundPlayer.playTrack( 3 );
                    if ( this.cursor == 3 )
                    {
                        // Stays idle, so the menu remains on screen.
                        this.app.toggleSound( this.app.toggleValue );
                    }
                    else if ( this.cursor == 4 )
                    {
                        // runScene's loop exits on this flag and calls destroyApp.
                        this.app.finished = true;
                    }
                    else this.setState( (byte)1 );
                    break;
            }
        }
    }

    public void keyReleased( int k )
    {
    }

    public void keyRepeated( int k )
    {
    }

    public void refresh()
    {
        this.firstFrame = true;
        this.app.repaintScreen();
    }
}
