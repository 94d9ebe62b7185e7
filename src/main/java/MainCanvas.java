/*
 * Runs the game on its own thread: each tick lasts at least TICK_MS, updates the screen chosen by
 * screenState (0 play, 1 title, 2 name entry, 3 intro), and repaints synchronously. Screens
 * request changes through pendingAction, which run handles after painting by saving settings,
 * reloading strings or replacing the screen object. Static fields hold the settings, the 20-entry
 * high-score table and the saved progress that TheMIDlet persists. init must run before showScreen
 * starts the loop; key callbacks only record the latest key for screens to read.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable
{
	public MainCanvas(TheMIDlet mainMidlet)
	{
		midlet = mainMidlet;
		setFullScreenMode(true);
	}

	/**
	 * The name buffers must exist before configLoad or resetSettings fill them, and music before
	 * applyVolume. An exception skips the remaining loading steps silently, but the title screen
	 * is still created below.
	 */
	public final void init()
	{
		music = new MusicPlayer(10, 200, this);
		
		try
		{
			// Allocate the high score name buffers
			playerName = new StringBuffer();
			for(index = 0; index < 20; index++)
			{
				playerNames[index] = new StringBuffer();
			}
			loadFont();
			
			// Load all players
			for(index = 0; index < 10; index ++)
			{
				// Loads /s0.mid to /s9.mid into slots 0 to 9, matching the ten slots passed to
				// MusicPlayer.
				music.loadPlayer(index, new StringBuffer().append("/s").append(index).append(".mid").toString(), 0);
			}
			
			// When nothing is saved or reading fails, defaults are set and written at once.
			if(!TheMIDlet.configLoad())
			{
				resetSettings();
				TheMIDlet.configSave();
			}
			applyVolume();
			
			// Load strings
			loadLanguage();

			// Reset game
			resetStage();
		}
		catch(Exception e) { }

		titleScreen = new TitleScreen(this, 0);
		screenState = 1;
		titleScreen.setState(0);

		pendingAction = -1;
		frameReady = false;
		resumed = false;
	}

	public final void showScreen()
	{
		startThread();
		wasHidden = false;
		Display.getDisplay(midlet).setCurrent(this);
	}
	
	/**
	 * Each call starts another thread on this canvas; stopThread clears the shared flag so the
	 * loop exits after its current tick.
	 */
	public final synchronized void startThread()
	{
		running = true;
		new Thread(this).start();
	}
	
	public final void stopThread()
	{
		running = false;
	}

	public final void run()
	{
		// Init
		TheMIDlet.bTheOne = true;
		// elapsedMs counts the time since the previous tick began, after its sleep. A pass 30 ms
		// after that point sleeps 70 ms.
		lastTickTime = System.currentTimeMillis();

		while( running )
		{
			// Measure the time since the last tick
			elapsedMs = (short)( System.currentTimeMillis() - lastTickTime );
			if (elapsedMs > 0)
				lastTickTime = System.currentTimeMillis();

			// Pad each tick to at least TICK_MS
			if (elapsedMs < TheMIDlet.TICK_MS) {
			    try { Thread.sleep(TheMIDlet.TICK_MS - elapsedMs); } catch (Exception err) {}
			    lastTickTime = System.currentTimeMillis();
			}

			// Update the proper screen
			switch( screenState )
			{
				case 0: playScreen.update(); break;
				case 1: titleScreen.update(); break;
				case 2: nameEntryScreen.update(); break;
				case 3: playScreen.updateIntro(); break;
			}

			// Repaint
			frameReady = true;
			// serviceRepaints blocks until the repaint has been serviced, so the screen swap below
			// never happens while a screen is being drawn.
			repaint();
      serviceRepaints();

			// Perform any pending switch (need to do this outside the drawing loop)
			if( pendingAction != -1 )
			{
				// Save the settings if requested
				if (saveRequested) {
          TheMIDlet.configSave();
          applyVolume();
          saveRequested = false;      
        }	
        if (loadRequested) {
          loadLanguage();
          loadRequested = false;      
        }

				switch (screenState)
				{
					// Main Game
					case 0:
						// See if the intro should be shown
						if (pendingAction == 2) {
							if (playScreen.startIntro())
								screenState = 3;
							else
								pendingAction = 1;
						}
					
						if (pendingAction < 2) {
              // Unload and handle pending action
              playScreen.saveProgress();

              playScreen = null;
              if( pendingAction == 0 )
              {
                titleScreen = new TitleScreen(this, 1);
                titleScreen.setState(1);
                screenState = 1;
              }

              if( pendingAction == 1 )
              {
                nameEntryScreen = new NameEntryCanvas(this);
                nameEntryScreen.start();
                screenState = 2;
              }
            }
					break;

					// Title Screen
					case 1:
						// Back to the title menu
						if (pendingAction == 10) {
							titleScreen.setState(0);
						}
						// Start a new game
						else if (pendingAction == 0 || pendingAction == 1) {
							titleScreen = null;

							// Reset the game gameplay stats
							playScreen = new LevelScreen(this);
							playScreen.resetLevel(pendingAction);

							// Play the intro
							playScreen.startIntro();
							screenState = 3;
						}
						
						if( pendingAction == 2 )
						{
							titleScreen = null;
							midlet.exitMIDlet();
							running = false;
						}
						break;

					// Name entry
					case 2:
						// Name entry and the intro ignore the action's value: any action here
						// returns to the title in state 1, and any action in case 3 starts
						// gameplay.
						nameEntryScreen = null;
						titleScreen = new TitleScreen(this, 1);
						titleScreen.setState(1);
						screenState = 1;
						break;
					
					// Intro
					case 3:
						// Unload intro
						playScreen.dispose();

						// Enable the corresponding level
						playScreen.loadStage();

						// Begin gameplay
						screenState = 0;
					break;
				}

				// Zeroing keyHeld means a key still down is not reported as held on the new
				// screen, clearing frameReady blocks painting until its first update, and
				// resetting lastTickTime keeps loading time out of the next tick's measurement.
				pendingAction = -1;
				keyHeld = 0;
				frameReady = false;
				System.gc();
				lastTickTime = System.currentTimeMillis();
			}

			// Give up thread
			Thread.yield();
		}
	}

	/**
	 * Nothing is drawn until an update has run since the last screen change; while an action is
	 * pending a plain fill replaces the screens, which may be swapped next.
	 */
	public final void paint( Graphics g )
	{
		if( !frameReady )
			return;

		if( pendingAction != -1 )
		{
			// Clear the screen for the load
			g.setColor( 0, 0, 128 );
			g.fillRect( 0, 0, TheMIDlet.SCREENWIDTH, TheMIDlet.SCREENHEIGHT );
		}
		else
		{
			// Draw all screens
			switch( screenState )
			{
				case 0: playScreen.render(g); break;
				case 1: titleScreen.paint(g); break;
				case 2: nameEntryScreen.paint(g); break;
				case 3: playScreen.drawIntro(g); break;
			}
		}
	}

	/**
	 * Only the latest key is kept, and any release clears it even if another key is still down.
	 */
	public final void keyPressed( int code )
	{
		lastKeyCode = code;
		gameAction = getGameAction( code );

		keyHeld = 1;

	}
	
	public final void keyReleased(int code)
	{
		keyHeld = 0;
		lastKeyCode = 0;
		gameAction = 0;
	}
	
	public final void hideNotify()
	{
		wasHidden = true;
		if (screenState == 0)
			playScreen.paused = true;
	}

	/**
	 * Only a return after hideNotify sets resumed; in play the game stays paused and keyDelay is
	 * cleared.
	 */
	public final void showNotify()
	{
		if (wasHidden) {
			resumed = true;
			if (screenState == 0) {
				playScreen.paused = true;
				playScreen.keyDelay = 0;
			}
		}
	}

	public final void loadFont()
	{
		try
		{
			if( font == null )
			{
				font = new BitmapFont();
				fontImage = Image.createImage("/fwide.png");
				font.load(fontImage, "/fwide.bin");
			}
		}
		catch (Exception err) {}
	}
	
	/**
	 * With the 208-pixel screen each box is 86 wide and 26 tall: the left spans x 0 to 86, the
	 * right 122 to 208, and text is centred in its box 3 pixels below the box top.
	 */
	public final void drawSoftKeys( String leftText, String rightText, Graphics g )
	{
		g.setClip( 0, 0, TheMIDlet.SCREENWIDTH, TheMIDlet.SCREENHEIGHT );
		g.setColor( BitmapFont.FONT_BACKGROUND );

		if( leftText != null )
		{
			g.fillRect( 0, TheMIDlet.SCREENHEIGHT - 26, ( TheMIDlet.SCREENWIDTH >> 1) - 18, 26 );
			font.drawText( leftText, BitmapFont.TEXT_SPACING, font.centerOffset( leftText, ( TheMIDlet.SCREENWIDTH >> 1) - 18, BitmapFont.TEXT_SPACING ), TheMIDlet.SCREENHEIGHT - 23, g );
		}

		if( rightText != null )
		{
			g.fillRect( TheMIDlet.SCREENWIDTH - ( ( TheMIDlet.SCREENWIDTH >> 1) - 18 ), TheMIDlet.SCREENHEIGHT - 26, ( TheMIDlet.SCREENWIDTH >> 1) - 18, 26 );
			font.drawText( rightText, BitmapFont.TEXT_SPACING, TheMIDlet.SCREENWIDTH - ( ( TheMIDlet.SCREENWIDTH >> 1) - 18 ) + font.centerOffset( rightText, ( TheMIDlet.SCREENWIDTH >> 1) - 18, BitmapFont.TEXT_SPACING ), TheMIDlet.SCREENHEIGHT - 23, g );
		}
	}

	public static final void resetSettings()
	{
		// Load blank records and reset all settings
		loadDefaultRecords();
		volume = 7;
		vibrateOn = true;
		languageIndex = TheMIDlet.PROJECT_LANGUAGE;
		stage = 0;

		resetCursor();
	}

	/**
	 * Requires the playerNames buffers from init. Scores parse from strings, so "090000" becomes
	 * 90000; row 20 holds only the default player name.
	 */
	public static final void loadDefaultRecords()
	{
		for( byte index = 0; index < 20; index ++ )
		{
			playerNames[index].setLength(0);
			playerNames[index].append(defaultScoreTable[index][0]);
			scoreValues[index] = Integer.parseInt(defaultScoreTable[index][1]);
			highScoreTries[index] = Integer.parseInt(defaultScoreTable[index][2]);
			highScoreFlags[index] = Integer.parseInt(defaultScoreTable[index][3]);
		}
		playerName.setLength(0);
		playerName.append(defaultScoreTable[20][0]);
	}
	
	public static final void resetCursor()
	{
		savedLevel = -1;
		savedScore = -1;
		savedLives = -1;
		savedNextLifeScore = -1;
	}
	
	/**
	 * Any nonzero volume turns music on and 0 turns it off; the level itself is applied in
	 * MusicPlayer.play.
	 */
	private static void applyVolume()
	{
		music.setEnabled(volume);
	}
	
	/**
	 * The PROJECT_LANGUAGE value loads l0.bin and any other index l<index>.bin, reading 134
	 * strings from the start of the file.
	 */
	public final void loadLanguage()
	{
		// Init
		if (languageIndex == TheMIDlet.PROJECT_LANGUAGE) {
			index = 0;
		} else {
			index = languageIndex;
		}
		languageStrings = midlet.loadStringsFromFile(new StringBuffer().append("l").append(index).append(".bin").toString(), 0, 134);
	}

	private void resetStage()
	{
		// Start from the first stage
		stage = TheMIDlet.QUICKSTART;
	}

	public static MusicPlayer music;
	public BitmapFont font;
	private TheMIDlet midlet;
	public short elapsedMs;
	private long lastTickTime;
	public short tickCounter;
	public long timer;
	private boolean running;
	private boolean wasHidden;
	public byte screenState;
	private LevelScreen playScreen;
	private TitleScreen titleScreen;
	private NameEntryCanvas nameEntryScreen;
	private boolean frameReady;
	public boolean resumed;
	public boolean saveRequested;
	public boolean loadRequested;
	/**
	 * Values other than -1 are handled by run after painting, then reset to -1.
	 */
	public byte pendingAction;
	public int lastKeyCode;
	public int gameAction;
	public int keyHeld;
	private Image fontImage;

	public static byte languageIndex;
	public static byte volume;
	public static boolean vibrateOn;
	public static byte currentLevel;
	public static byte stage;
	public static byte savedLevel;
	public static int savedScore;
	public static byte savedLives;
	public static int savedNextLifeScore;
	public static int[] scoreValues = new int[ 20 ];
	public static int[] highScoreTries = new int[ 20 ];
	public static int[] highScoreFlags = new int[ 20 ];
	public static StringBuffer[] playerNames = new StringBuffer[20];
	public static StringBuffer playerName = new StringBuffer();
	
	/**
	 * 21 rows of name, score, tries and flags as strings; rows 0 to 19 seed the high-score arrays
	 * and row 20 the player name.
	 */
	public static final String[][] defaultScoreTable = {
    {"ENIAC", "150000", "00", "0"},
    {"PDP-11", "145000", "00", "0"},
    {"ALTAIR", "140000", "00", "0"},
    {"P.E.T.", "130000", "00", "0"},
    {"OSBORNE", "120000", "00", "0"},
    {"AMSTRAD", "110000", "00", "0"},
    {"CBM-64", "100000", "00", "0"},
    {"ATARI", "090000", "00", "0"},
    {"DRAGON32", "080000", "00", "0"},
    {"ZX-81", "070000", "00", "0"},
    {"ORIC-1", "060000", "00", "0"},
    {"ACORN", "050000", "00", "0"},
    {"VIC 20", "040000", "00", "0"},
    {"ADAM", "035000", "00", "0"},
    {"JUPT.ACE", "030000", "00", "0"},
    {"BBC-B", "025000", "00", "0"},
    {"M.S.X.", "020000", "00", "0"},
    {"AQUARIUS", "015000", "00", "0"},
    {"LYNX", "010000", "00", "0"},
    {"TANDY", "005000", "00", "0"},
    {"........", "000000", "00", "0"}};
	
	public static int finalScore;
	public static boolean gameCompleted;
	public static boolean inputLocked;
	private int index;
	
	public String[] languageStrings;
  
  public static byte maxLevel = 5;
}
