/*
 * Holds one MIDI Player per track slot and keeps only the current track realized, deallocating the
 * previous one on a switch. A single enabled flag gates play and stop, and any failure during play
 * clears it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
	private String[] mimeTypes = { "audio/midi" };

	public MusicPlayer(int maxSounds, int bufferSize, MainCanvas gameCanvas )
	{
		enabled = false;
		currentTrack = -1;

		// Init
		players = new Player[maxSounds];
		volumeControls = new VolumeControl[maxSounds];
	}

	public final void setEnabled(int enable)
	{
		if (enable == 0)
			enabled = false;
		else
			enabled = true;
	}

	public final void loadPlayer( int index, String fileName, int mode )
	{
		try
		{
			// MIDI
			// If creation fails the slot stays null. Playing that slot then throws and turns music
			// off.
			players[index] = Manager.createPlayer(getClass().getResourceAsStream( fileName ), mimeTypes[0]);
		}
		catch( Exception e ) {}
	}

	/**
	 * Switching from track 1 to 3 deallocates 1, then realizes and prefetches 3 and sets its
	 * volume control to volume times 10, so volume 7 gives level 70; replaying the current track
	 * only restarts it.
	 */
	public final void play(int index)
	{
		// Declare
		Player player = null;
		
		// Validity check
		if (!enabled)
			return;

		try
		{
			if( index != currentTrack )
			{
				if( currentTrack != -1 )
				{
					player = players[currentTrack];
					player.deallocate();
				}

				player = players[index];
				player.realize();
				player.prefetch();
				
				volumeControls[index] = (VolumeControl)player.getControl("VolumeControl");
				volumeControls[index].setLevel(MainCanvas.volume * 10);
			}
			
			player = players[index];
			player.stop();

			// Restart the track and begin playing
			if (index != 0)
				player.setMediaTime(0);
			player.start();

			currentTrack = (byte)index;
		}
		catch( Exception e )
		{
			enabled = false;
		}
	}

	public final void stop( int index )
	{		
		// Validity check
		if (!enabled)
			return;

		try
		{
			players[index].stop();
		}
		catch( Exception e )
		{
		}
	}

	private boolean enabled;
	private byte currentTrack;
	public Player[] players;
	public VolumeControl[] volumeControls;
}
