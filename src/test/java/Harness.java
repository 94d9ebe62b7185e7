import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts TheMIDlet in MicroEmulator's headless device and steps its screens on a 208x208 image.
 * The canvas loop is stopped after the start, so each test moves the screens one tick at a time;
 * loop() lets the real loop run until it has carried out a pending switch.
 */
final class Harness {
    static TheMIDlet midlet;
    static MainCanvas canvas;
    static Graphics g;

    /**
     * Ends the running MIDlet without saving, as exitMIDlet does, and starts it again as the phone
     * does; fresh drops the saved settings first.
     */
    static MainCanvas launch(boolean fresh) throws Exception {
        stopLoop();
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) midlet.exitMIDlet();
        if (fresh) {
            try { RecordStore.deleteRecordStore("CfgDataCP"); } catch (Exception none) {}
        }
        MainCanvas previous = canvas;
        TheMIDlet.bTheOne = false;
        if (midlet == null) Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "TheMIDlet"});
        else ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = (TheMIDlet) MIDletBridge.getCurrentMIDlet();
        // setCurrent takes effect on the emulator's event thread
        for (int i = 0; i < 500 && (Display.getDisplay(midlet).getCurrent() == previous
                || !(Display.getDisplay(midlet).getCurrent() instanceof MainCanvas)); i++) Thread.sleep(20);
        canvas = (MainCanvas) Display.getDisplay(midlet).getCurrent();
        stopLoop();
        g = Image.createImage(208, 208).getGraphics();
        return canvas;
    }

    /** Starts with a language chosen, as every run after the first. */
    static MainCanvas launchEnglish() throws Exception {
        launch(true);
        MainCanvas.languageIndex = 0;
        TheMIDlet.configSave();
        return launch(false);
    }

    static void stopLoop() throws Exception {
        if (canvas != null) canvas.stopThread();
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().equals("MainCanvas") && e.getMethodName().equals("run")) t.join(5000);
    }

    /** Runs the real loop until the pending switch is done. */
    static void loop() throws Exception {
        canvas.startThread();
        for (int i = 0; i < 400 && canvas.pendingAction != -1; i++) Thread.sleep(50);
        stopLoop();
    }

    static void press(int code) { canvas.keyPressed(code); }
    static void release() { canvas.keyReleased(0); }
    static int action(int gameAction) { return canvas.getKeyCode(gameAction); }

    /** A press seen by one update, then released, as a short key press on the phone. */
    static void tap(Object screen, int code) throws Exception {
        press(code);
        step(screen, 1);
        release();
    }

    /** Updates and paints the screen the way the loop does for its screenState. */
    static void step(Object screen, int ticks) throws Exception {
        for (int i = 0; i < ticks; i++) {
            if (screen instanceof TitleScreen) { ((TitleScreen) screen).update(); ((TitleScreen) screen).paint(g); }
            if (screen instanceof NameEntryCanvas) { ((NameEntryCanvas) screen).update(); ((NameEntryCanvas) screen).paint(g); }
            if (screen instanceof LevelScreen) {
                LevelScreen level = (LevelScreen) screen;
                if (canvas.screenState == 3) { level.updateIntro(); level.drawIntro(g); }
                else { level.update(); level.render(g); }
            }
        }
    }

    /** The main menu, as the title's state 2 shows it without the intro. */
    static TitleScreen menu() throws Exception {
        TitleScreen title = (TitleScreen) screen();
        title.setState(2);
        step(title, 5);
        return title;
    }

    /** A key on a menu screen, then the ticks the screen waits before it takes the next. */
    static void choose(TitleScreen title, int code) throws Exception {
        tap(title, code);
        step(title, 4);
    }

    static String row(TitleScreen title, int index) throws Exception {
        return ((StringBuffer[]) get(title, "rows"))[index].toString();
    }

    /**
     * Starts level n as Continue does for a game saved at that level, with 5 lives and no points,
     * and plays on until the ready banner has gone.
     */
    static LevelScreen play(int n) throws Exception {
        launchEnglish();
        MainCanvas.savedLevel = (byte) n;
        MainCanvas.savedScore = 0;
        MainCanvas.savedLives = 5;
        MainCanvas.savedNextLifeScore = 15000;
        tap(menu(), action(Canvas.FIRE));
        loop();
        LevelScreen level = (LevelScreen) screen();
        for (int i = 0; i < 80 && canvas.pendingAction == -1; i++) tap(level, action(Canvas.FIRE));
        loop();
        for (int i = 0; i < 40 && ((Byte) get(level, "phase")) != -1; i++) step(level, 1);
        return level;
    }

    /** Holds the key until the player takes off, then plays until it has landed or fallen. */
    static void hop(LevelScreen level, int code) throws Exception {
        press(code);
        for (int i = 0; i < 30 && level.player.action < 98; i++) step(level, 1);
        release();
        for (int i = 0; i < 30 && level.player.action >= 98; i++) step(level, 1);
    }

    /** Keeps the enemies away: every free slot waits far longer than a test runs. */
    static EnemyManager calm(LevelScreen level) throws Exception {
        EnemyManager enemies = (EnemyManager) get(level, "enemies");
        short[] timers = (short[]) get(enemies, "timers");
        for (int i = 0; i < 4; i++) timers[i] = 10000;
        return enemies;
    }

    static Object screen() throws Exception {
        String[] names = {"playScreen", "titleScreen", "nameEntryScreen", "playScreen"};
        return get(canvas, names[canvas.screenState]);
    }

    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        for (Method m : o.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        throw new NoSuchMethodException(name);
    }
}
