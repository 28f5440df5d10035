/*
 * Loads MIDI tracks from resources named by slot number, for example slot 4 from "/4.mid", into
 * twelve slots and plays one at a time. A new track stops the one playing, and nothing plays
 * unless app.soundFlag is 1. Exceptions are swallowed, so a missing resource or bad slot only
 * means silence.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer
{
    private kof_app app = null;
    private Player[] players = new Player[ 12 ];
    private Player currentPlayer = null;

    public SoundPlayer( kof_app app )
    {
        this.app = app;
    }

    public void loadTrack( int k )
    {
        // A failure leaves the slot as it was, normally null.
        try
        {
            this.players[k] = this.createPlayer( "/" + k + ".mid" );
        }
        catch ( Exception ex )
        {
        }
    }

    public Player createPlayer( String s )
    throws Exception
    {
        Player p = Manager.createPlayer( this.getClass().getResourceAsStream( s ), "audio/midi" );

        // Realizing and prefetching now acquires the player's resources, cutting start latency
        // later.
        p.realize();
        p.prefetch();

        return p;
    }

    public void playTrack( int k )
    {
        try
        {
            if ( this.app.soundFlag == 1 )
            {
                // Stopping the previous player keeps at most one track sounding.
                if ( this.currentPlayer != null ) this.currentPlayer.stop();
                this.currentPlayer = this.players[k];
                this.currentPlayer.realize();
                this.currentPlayer.prefetch();
                if ( this.currentPlayer != null ) this.currentPlayer.start();
                    
            }
        }
        catch ( Exception ex )
        {
        }
    }
}
