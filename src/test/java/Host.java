import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: a headless MicroEmulator device, and the game as the Screen thread builds it, started
 * behind the licence check (loadResources, initSprites), driven one frame at a time.
 */
class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean booted;

    final Screen screen;
    final GameCanvas game;

    Host() throws Exception {
        boot();
        screen = new Screen(null);
        game = screen.game = new GameCanvas(screen);
        game.loadResources();
        game.initSprites();
        GameCanvas.setNextState(7);
        frames(1);
    }

    /** A Host on a fresh record store, with no purchase page left open by an earlier test. */
    static Host fresh() throws Exception {
        boot();
        try {
            RecordStore.deleteRecordStore("save");
        } catch (Exception e) {
        }
        SceneManager.setMode(0);
        return new Host();
    }

    static synchronized void boot() throws Exception {
        if (booted) return;
        Headless headless = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        ((Common) field.get(headless)).initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        new Launcher(); // the current MIDlet, whose class loader the device's images are read through
        booted = true;
    }

    /** Presses a key for one frame. */
    Host press(int key) {
        screen.keyPressed(key);
        screen.frame();
        screen.keyReleased(key);
        return this;
    }

    Host frames(int n) {
        for (int i = 0; i < n; i++) screen.frame();
        return this;
    }

    /** The field of an object, read as the screens keep it. */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** From the sound prompt, sound off, through the title to the main menu. */
    Host toMenu() {
        press(SOFT_RIGHT).frames(121).press(FIRE).frames(1);
        return this;
    }

    GameScreen gameScreen() throws Exception {
        return (GameScreen) field(game, "gameScreen");
    }
}
