/*
 * Runs the game on its own thread. run() builds a GameCanvas, loads its resources, then repeats
 * frame, repaint and an 80 ms sleep while running stays set. Each frame is drawn into an
 * off-screen 240x320 image, which paint() copies to the display. Key events only record codes, and
 * frame() hands each one to the game for a single frame. The record memory is a byte array
 * mirrored to record 1 of the "save" RecordStore; initScreen loads it and commit writes it back.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas. Its thread runs the game loop; its statics are the drawing, key, sound
 * and record-memory services that GameCanvas and GameScreen share.
 */
public class Screen extends Canvas implements Runnable {
    /**
     * The value meaning no key; key, heldKey and pressedKey hold it when idle.
     */
    static final int NO_KEY = 268435455;
    static final int FRAME_DELAY = 80;
    /**
     * The fixed length of the record memory, both in RAM and in the stored record.
     */
    static final int MEMORY_SIZE = 182568;

    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static Graphics graphics;
    /**
     * Holds a real code only while frame() runs the game, so a press is seen in exactly one frame.
     */
    static int key = NO_KEY;
    /**
     * The last key still held down, for code that reacts to keys being held.
     */
    static int heldKey = NO_KEY;
    static int soundLevel;

    /**
     * Filled by the event thread and taken by the next frame. Two presses between frames keep only
     * the later one.
     */
    private static int pressedKey = NO_KEY;
    private static Launcher midlet;
    static boolean running;
    private static javax.microedition.media.Player music;
    private static byte[] memory;

    /**
     * All drawing goes into this image through graphics; the display only ever shows a finished
     * frame.
     */
    private final Image buffer = Image.createImage(240, 320);
    GameCanvas game;

    public Screen(Launcher launcher) {
        midlet = launcher;
        setFullScreenMode(true);
        graphics = buffer.getGraphics();
        graphics.setFont(font);
    }

    public void run() {
        running = true;
        game = new GameCanvas(this);
        try {
            // If either load fails, an IOException takes the error path below instead of starting
            // the loop.
            game.initResources();
            game.initSprites();
        } catch (IOException e) {
            System.err.println(e.getMessage());
            // The error message is drawn on the buffer, shown for three seconds, and then the
            // application quits.
            fillScreen(0x101230);
            graphics.setColor(0xffffff);
            graphics.drawString(e.getMessage(), 120, 150, Graphics.TOP | Graphics.HCENTER);
            repaint();
            pause(3000);
            exit();
            return;
        }
        // The first state is queued here, and the first frame's applyPendingState switches to it.
        GameCanvas.setNextState(7);
        while (running) {
            frame();
            repaint();
            pause(FRAME_DELAY);
        }
    }

    /** One frame: the key pressed since the last frame is handled and the state painted. */
    void frame() {
        // The key is taken and the pending slot emptied before the game runs. A press that arrives
        // during the frame then waits for the next frame instead of being lost.
        key = pressedKey;
        pressedKey = NO_KEY;
        game.applyPendingState();
        game.paintState(graphics);
        key = NO_KEY;
    }

    private static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int code) {
        pressedKey = code;
        heldKey = code;
    }

    protected void keyReleased(int code) {
        // Releasing any key clears the held key, even if a different key is still down.
        heldKey = NO_KEY;
    }

    protected void hideNotify() {
        // When the canvas is hidden during state 16, state 6 is queued so the game does not go on
        // while unseen.
        if (GameCanvas.state == 16) {
            GameCanvas.setNextState(6);
        }
    }

    static void exit() {
        running = false;
        if (music != null) music.close();
        if (midlet != null) midlet.notifyDestroyed();
    }

    static void clearInput() {
        key = NO_KEY;
        heldKey = NO_KEY;
    }

    /**
     * Steps forward through count items. For example, next(2, 3, true) gives 0, while next(2, 3,
     * false) stays at 2.
     */
    static int next(int index, int count, boolean wrap) {
        if (++index < count) return index;
        return wrap ? 0 : count - 1;
    }

    /**
     * The mirror of next: prev(0, 3, true) gives 2, while prev(0, 3, false) stays at 0.
     */
    static int prev(int index, int count, boolean wrap) {
        if (--index >= 0) return index;
        return wrap ? count - 1 : 0;
    }

    static void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    static void drawMarker(Image img, int x, int y, int anchor, int transform) {
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    static void drawArrow(Image img, int x, int y, int transform) {
        drawMarker(img, x, y, Graphics.TOP | Graphics.LEFT, transform);
    }

    static void drawImagePart(Image img, int x, int y, int srcX, int srcY, int w, int h) {
        graphics.drawRegion(img, srcX, srcY, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Plays a sound looped, at soundLevel; silent at 0. */
    static void playLoop(State s) {
        play(s, -1);
    }

    /** Plays a sound once. */
    static void playOnce(State s) {
        play(s, 1);
    }

    private static void play(State s, int loops) {
        try {
            if (music != null) music.close();
            music = null;
            // Any player already playing is closed first, so with soundLevel 0 the game goes
            // silent.
            if (soundLevel == 0) return;
            InputStream in = Screen.class.getResourceAsStream("/snd/" + s.id + ".mid");
            music = Manager.createPlayer(in, "audio/midi");
            // A loop count of -1 makes the MMAPI player repeat without end.
            music.setLoopCount(loops);
            music.start();
        } catch (Exception e) {
            // Any failure, such as a missing file, simply leaves no music playing.
            music = null;
        }
    }

    /** Loads the record memory from its RecordStore, or starts it empty. */
    static void initScreen() {
        // Starts as all zeros. Record reads and writes need this array, so this method must run
        // before them.
        memory = new byte[MEMORY_SIZE];
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                byte[] saved = store.getRecord(1);
                // A stored record longer than MEMORY_SIZE is cut to fit, and a shorter one leaves
                // the rest zero.
                System.arraycopy(saved, 0, memory, 0, Math.min(saved.length, MEMORY_SIZE));
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static int readRecord(int base, int index) {
        // Values are stored as 4 bytes each, high byte first, at base + 4 * index. For example,
        // writeRecord(1, 180676, 10) sets bytes 180716 to 180719 to 0, 0, 0, 1.
        int at = base + 4 * index;
        return (memory[at] & 0xff) << 24 | (memory[at + 1] & 0xff) << 16 | (memory[at + 2] & 0xff) << 8 | memory[at + 3] & 0xff;
    }

    static void writeRecord(int value, int base, int index) {
        int at = base + 4 * index;
        memory[at] = (byte) (value >> 24);
        memory[at + 1] = (byte) (value >> 16);
        memory[at + 2] = (byte) (value >> 8);
        memory[at + 3] = (byte) value;
    }

    static void writeByte(byte value, int address) {
        memory[address] = value;
    }

    /** Writes the record memory to its RecordStore. */
    static void commit() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                // Record 1 is overwritten whole each time; the first commit adds it instead.
                store.setRecord(1, memory, 0, MEMORY_SIZE);
            } else {
                store.addRecord(memory, 0, MEMORY_SIZE);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
