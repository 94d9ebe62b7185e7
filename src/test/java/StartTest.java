/*
 * Checks the first launch: the canvas becomes current, the font, ten music players and 134
 * language strings are loaded, and a default settings record is written. A second test checks that
 * starting a level runs a jingle through its player.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheCanvasAndWritesTheDefaultSettings() throws Exception {
        MainCanvas canvas = Harness.launch(true);
        assertSame(canvas, Display.getDisplay(Harness.midlet).getCurrent());
        assertEquals(1, canvas.screenState);
        assertEquals(95, canvas.font.widths.length);
        for (int i = 0; i < 10; i++) assertNotNull(MainCanvas.music.players[i]);
        assertEquals(134, canvas.languageStrings.length);
        assertEquals("Cont|i.nue", canvas.languageStrings[15]);
        // a string of up to 255 bytes may stand before the ones asked for
        assertEquals("ok", Harness.midlet.loadStringsFromFile("long-strings.bin", 1, 1)[0]);

        // Record 1 holds 20 rows of name, int score and short, then the player name and one byte.
        RecordStore store = RecordStore.openRecordStore("CfgDataCP", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals("ENIAC", in.readUTF());
        assertEquals(150000, in.readInt());
        // The short after each score is skipped; only the first row's name and score and the
        // trailing fields are checked.
        in.readShort();
        for (int row = 1; row < 20; row++) {
            in.readUTF();
            in.readInt();
            in.readShort();
        }
        assertEquals("........", in.readUTF());
        assertEquals(7, in.readByte());
    }

    @Test
    public void jinglesPlayThroughTheirPlayers() throws Exception {
        Harness.play(1);
        // the ready banner's jingle
        assertEquals(Player.STARTED, MainCanvas.music.players[4].getState());
        // A volume control is kept for the jingle's player as well as the player itself.
        assertNotNull(MainCanvas.music.volumeControls[4]);
    }
}
