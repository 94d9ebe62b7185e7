/*
 * Starts the application by building and showing the canvas once, and provides static helpers used
 * by the game: persisting settings and high scores as one record in a record store, loading
 * length-prefixed string tables from resources, random numbers, vibration and darkening image
 * pixels. bTheOne, set once the canvas thread runs, keeps later startApp calls from building a
 * second canvas. The constants fix a 208 by 208 screen and a 100 ms tick.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TheMIDlet extends MIDlet {
  private MainCanvas canvas;
  
  public final void startApp() {
    if (!bTheOne) {
      display = Display.getDisplay(this);
      canvas = new MainCanvas(this);
      
      canvas.init();
      canvas.showScreen();
      setLight(true);
    }
  }
  
  public final void pauseApp() {}
  
  public void exitMIDlet() {
    notifyDestroyed();
  }
  
  public final void destroyApp(boolean unconditional) {
    canvas.stopThread();
    if (unconditional)
      configSave();
  }

  /**
   * Deleting and recreating the store leaves a single record with ID 1, which configLoad reads;
   * the write order here must match configLoad field for field. writeByte keeps only the low 8
   * bits of the int tries and flags values.
   */
  public static boolean configSave() {
    // Local variables
    ByteArrayOutputStream bStream;
    DataOutputStream out;
    byte[] tmpBytes;
    byte repeat;

    try {
      // See if necessary to delete from previous game
      if (RecordStore.listRecordStores() != null) {
        RecordStore.deleteRecordStore("CfgDataCP");
      }

      // Create the new record store
      bStream = new ByteArrayOutputStream();
      out = new DataOutputStream(bStream); 
      recordStore = RecordStore.openRecordStore("CfgDataCP", true);

      // Write high scores to the record store
      for (repeat = 0; repeat < 20; repeat ++) {
        out.writeUTF(MainCanvas.playerNames[repeat].toString());
        out.writeInt(MainCanvas.scoreValues[repeat]);
        out.writeByte(MainCanvas.highScoreTries[repeat]);
        out.writeByte(MainCanvas.highScoreFlags[repeat]);
      }
      out.writeUTF(MainCanvas.playerName.toString());

      // General info
      out.writeByte(MainCanvas.volume);
      out.writeBoolean(MainCanvas.vibrateOn);
      out.writeByte(MainCanvas.languageIndex);
      
      out.writeByte(MainCanvas.stage);
      out.writeByte(MainCanvas.savedLevel);
      out.writeInt(MainCanvas.savedScore);
      out.writeByte(MainCanvas.savedLives);
      out.writeInt(MainCanvas.savedNextLifeScore);

      out.close();
      
      tmpBytes = bStream.toByteArray();
      recordStore.addRecord(tmpBytes, 0, tmpBytes.length);
      recordStore.closeRecordStore();
    } catch (Exception error) {
      try {
        recordStore.closeRecordStore();
      } catch (Exception err2) {}
      return false;
    }

    return true;
  }
  
  /**
   * Needs the playerNames buffers allocated first. If other stores exist but this one does not, it
   * is created empty, getRecord(1) throws and the method returns false, which makes init write
   * defaults.
   */
  public static boolean configLoad() {
    // Local variables
    ByteArrayInputStream bStream;
    DataInputStream in;
    byte[] tmpBytes;
    byte repeat;

    try {
      // Nothing has been saved yet
      if (RecordStore.listRecordStores() == null)
        return false;

      // Open the record store
      recordStore = RecordStore.openRecordStore("CfgDataCP", true);

      // Get all saved items
      tmpBytes = recordStore.getRecord(1);
      bStream = new ByteArrayInputStream(tmpBytes);
      in = new DataInputStream(bStream);

      // Load high scores from the record store
      for (repeat = 0; repeat < 20; repeat ++) {
        MainCanvas.playerNames[repeat].setLength(0);
        MainCanvas.playerNames[repeat].append(in.readUTF());
        MainCanvas.scoreValues[repeat] = in.readInt();
        MainCanvas.highScoreTries[repeat] = in.readByte();
        MainCanvas.highScoreFlags[repeat] = in.readByte();
      }
      MainCanvas.playerName.setLength(0);
      MainCanvas.playerName.append(in.readUTF());

      // General info
      MainCanvas.volume = in.readByte();
      MainCanvas.vibrateOn = in.readBoolean();
      MainCanvas.languageIndex = in.readByte();

      MainCanvas.stage = in.readByte();
      MainCanvas.savedLevel = in.readByte();
      MainCanvas.savedScore = in.readInt();
      MainCanvas.savedLives = in.readByte();
      MainCanvas.savedNextLifeScore = in.readInt();

      // Close the midlet resources
      in.close();
      recordStore.closeRecordStore();
    } catch (Exception error) {
      try {
        recordStore.closeRecordStore();
      } catch (Exception err2) {}  
      return false;
    }
    return true;
  }

  /**
   * Returns 0 to max minus one, for example 0 to 5 for max 6; max must be positive.
   */
  public static int rnd(int max) {
    return (Math.abs(random.nextInt()) % max);
  }

  /**
   * Each string is one unsigned length byte followed by that many UTF-8 bytes; the first offset
   * strings are skipped. After a failure the remaining entries stay null.
   */
  public String[] loadStringsFromFile(String fileName, int offset, int numStrings) {
    // Local vars
    InputStream stream;
    String[] result;
    byte[] charData;
    int count, i;

    // Init
    result = new String[numStrings];
    charData = new byte[255];
    stream = null;

    // Open the stream and skip through the needed substrings
    try {
      stream = getClass().getResourceAsStream(fileName);
      if (numStrings > 0)
        for (count = 0; count < offset; count ++)
          stream.read(charData, 0, stream.read());

      // Convert all chars to the real result
      for (count = 0; count < numStrings; count ++) {
        i = stream.read();
        charData = new byte[i];
        stream.read(charData);
        
        result[count] = new String(charData, "UTF-8");
      }
      stream.close();
    } catch (Exception error) {
      try {
        stream.close();
      } catch (Exception err2) {}
    }

    return result;
  }
  
  /**
   * A failing vibrate call turns vibration off in the shared setting, so later calls return at
   * once.
   */
  public static void trigVibrator(int mode, int duration) {
    if( MainCanvas.vibrateOn ) {
      try {
        display.vibrate( duration );
      }
      catch(Exception exception) {
        MainCanvas.vibrateOn = false;
      }
    }
  }
  
  public void setLight(boolean mode) {
    // boolean mode; true = on; false = off
  }
  
  /**
   * Multiplies each channel by mode/16 inside rows minY to maxY-1 and columns minX to maxX-1: mode
   * 8 turns red 200 into 100, mode 16 leaves it. The image must be mutable for getGraphics; pixels
   * are redrawn as opaque.
   */
  public static void fadeImage(Image image, int mode, int minY, int minX, int maxX, int maxY) {
    int w, h, pix[];
    
    w = image.getWidth();
    h = image.getHeight();
    pix = new int[w * h];
    image.getRGB(pix, 0, w, 0, 0, w, h);

    // Process all pixels
    int i, j, k;
    for (i = minY; i < maxY; i ++)
      for (j = minX; j < maxX; j ++) {
        k = i * w + j;
        // Each channel is shifted down, scaled, shifted right 4 and put back; the alpha byte is
        // dropped, which drawRGB ignores with processAlpha false.
        pix[k] = ((((pix[k] & 0xff0000) >> 16) * mode >> 4) << 16) | ((((pix[k] & 0xff00) >> 8) * mode >> 4) << 8) | ((pix[k] & 0xff) * mode >> 4);
      }
    
    // Draw to the image
    image.getGraphics().drawRGB(pix, 0, w, 0, 0, w, h, false);
  }


  // Global types
  public static final byte QUICKSTART = 0;
  public static final byte PROJECT_LANGUAGE = -1;
  
  public static final int SCREENWIDTH = 208;
  public static final int SCREENHEIGHT = 208;
  public static final byte SOFTKEY_LEFT = -6;
  public static final byte SOFTKEY_RIGHT = -7;
  public static final short KEYDELAY = 400;
  public static final short DARK_LEVEL = 8;
  public static final short TICK_MS = 100;      // Tick time in ms
  /**
   * With TICK_MS 100 this is 10.
   */
  public static final short FPS = (short)(1000 / TICK_MS);     // Frames per second
  
  // Class vars
  private static Display display;
  private static RecordStore recordStore = null;
  private static Random random = new Random();
  public static boolean bTheOne = false;
}
