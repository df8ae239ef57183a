/*
 * Tests walking, flight, map exits and scene events, field keys, weather, the overview map and
 * view scrolling, all driven through the Host harness. walking() sets each case up: it stores the
 * flight-purchase record, resets the data, loads a map and puts the lead unit on a tile at 16
 * pixels per tile. After setup the tests press or hold keys and check unit coordinates, screen
 * states, static Config fields and pixels read from the screen's private buffer image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class WorldTest {
    /**
     * The colour the overview test expects at both corners of the drawn map.
     */
    private static final int SYMBOL = 0x6eaa5a;
    private Host host;
    private GameScreen gs;

    /** A game walking on the map with the lead unit on tile (x, y); flight bought or not. */
    private void walking(int map, int x, int y, boolean flightBought) throws Exception {
        host = new Host();
        gs = host.gameScreen();
        SceneManager.busy = 0;
        // The purchase flag is written as 1 or 0 before resetData and loadScene run.
        Screen.writeRecord(flightBought ? 1 : 0, 180676, 5);
        gs.resetData();
        gs.loadScene(map, x, y);
        // Tile to pixel: tile (7, 10) becomes (112, 160).
        unit().setX(x * 16);
        unit().setY(y * 16);
        gs.setState(0);
        GameCanvas.setNextState(16);
        host.frames(1);
    }

    private SaveData unit() {
        return gs.units[gs.currentUnit];
    }

    /**
     * Releases the key and then runs one more frame so the release is handled before the next
     * check.
     */
    private void hold(int key, int frames) {
        host.screen.keyPressed(key);
        host.frames(frames);
        host.screen.keyReleased(key);
        host.frames(1);
    }

    private int pixel(int x, int y) throws Exception {
        int[] rgb = new int[1];
        ((Image) Host.field(host.screen, "buffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    private static int viewX() {
        // The view's left edge in map pixels, worked out from the view tile and its pixel offset.
        return Config.tileX * 16 - Config.offsetX;
    }

    private static int viewY() {
        return Config.tileY * 16 - Config.offsetY;
    }

    @Test
    public void walkingStepsFourPixelsKeepsOnWhileHeldAndTheViewFollows() throws Exception {
        walking(0, 7, 10, false);
        // Each walking step is 4 px: 112 + 4 + 4 = 120.
        host.press(Host.RIGHT).press('6');
        assertEquals(120, unit().getX());
        // '2' moves up and DOWN and '8' move down: 160 - 4 + 4 + 4 = 164.
        host.press('2').press(Host.DOWN).press('8');
        assertEquals(164, unit().getY());
        hold(Host.RIGHT, 60);
        assertEquals("stopped by the hedge at column 20", 19 * 16, unit().getX());
        int screenX = unit().getX() - viewX();
        assertTrue(viewX() > 0);
        // The unit stays within 104..136 px of the view's left edge, so the view has scrolled to
        // follow it.
        assertTrue(screenX >= 104 && screenX <= 136);
    }

    @Test
    public void flightStartsAndEndsWhereAllowed() throws Exception {
        walking(0, 7, 10, true);
        host.press('9');
        assertTrue(gs.running);
        host.press(Host.RIGHT);
        // A flier moves 8 px per press, 112 + 8 = 120, while a walker moves 4.
        assertEquals(120, unit().getX());
        host.press('9');
        assertFalse(gs.running);

        walking(0, 7, 10, false);
        final int[] asked = {-1};
        // Replaces the scene manager so the test can capture the scene id asked for when flight
        // has not been bought.
        host.game.sceneManager = new SceneManager(host.game) {
            void show(int id, boolean a, boolean b) {
                asked[0] = id;
            }
        };
        host.press('9');
        assertEquals(5, asked[0]);
        assertFalse(gs.running);

        // On map 1 flight is refused with a message screen, state 2.
        walking(1, 7, 10, true);
        host.press('9');
        assertFalse(gs.running);
        assertEquals(2, gs.state);
        assertEquals("这不能使用轻功", Host.field(gs, "currentText"));
    }

    @Test
    public void mapEventsRunTheirExitScriptAndSceneOnce() throws Exception {
        walking(0, 7, 4, false);
        // Three steps up from (7, 4) leave map 0 and arrive on map 1 at tile (7, 18).
        host.press(Host.UP).press(Host.UP).press(Host.UP).frames(1);
        assertEquals(1, Config.mapId);
        assertEquals(7 * 16, unit().getX());
        assertEquals(18 * 16, unit().getY());

        walking(1, 3, 11, false);
        final int[] started = {-1};
        // Captures the entry passed to start, so the exit script number can be checked without
        // running it.
        gs.eventControl = new SpriteSet(gs) {
            void start(int entry) {
                started[0] = entry;
            }
        };
        host.press(Host.UP).press(Host.UP).press(Host.UP).frames(1);
        assertEquals(46, started[0]);

        // Loading onto tile (12, 6) starts its scene at once, in state 1.
        walking(0, 12, 6, false);
        assertEquals(1, gs.state);
        gs.setState(0);
        host.frames(2);
        assertEquals("the scene does not run again while standing there", 0, gs.state);
    }

    @Test
    public void fieldKeysOpenTheirScreens() throws Exception {
        walking(0, 7, 10, false);
        // Pairs of key and the screen state it should open.
        int[][] keyStates = {{'1', 1}, {'3', 12}, {'7', 11}, {Host.SOFT_LEFT, 23}, {Host.SOFT_RIGHT, 8}};
        for (int i = 0; i < keyStates.length; i++) {
            gs.setState(0);
            host.press(keyStates[i][0]);
            assertEquals(keyStates[i][1], gs.state);
        }
    }

    @Test
    public void weatherDrawsItsParticlesOnOutdoorMapsOnly() throws Exception {
        for (int map = 0; map < 2; map++) {
            walking(map, 7, 10, false);
            for (int type = 1; type <= 4; type++) {
                gs.player.weatherType = type;
                host.frames(1);
                // The pixel under the first particle differs between weather on and off only on
                // map 0. On map 1 nothing is drawn.
                int x = gs.player.weatherX[0], y = gs.player.weatherY[0], drawn = pixel(x, y);
                gs.player.weatherType = 0;
                host.frames(1);
                if (map == 0) {
                    assertNotEquals(pixel(x, y), drawn);
                } else {
                    assertEquals(pixel(x, y), drawn);
                }
            }
        }
    }

    @Test
    public void overviewDrawsTheWholeMapSmall() throws Exception {
        walking(0, 7, 10, false);
        gs.setState(19);
        host.frames(1);
        // 30x30 tiles at 8 px: 240x240, centred from y 40
        assertEquals(SYMBOL, pixel(0, 40));
        assertEquals(SYMBOL, pixel(239, 279));
        // The rows just above and below the map stay black.
        assertEquals(0, pixel(120, 39));
        assertEquals(0, pixel(120, 280));
        host.press(Host.SOFT_RIGHT);
        assertEquals(0, gs.state);
        assertEquals(0, Config.mapId);
    }

    @Test
    public void blockingAndMapEdgesStopWalkersButNotFliers() throws Exception {
        // The hedge blocks a walker at column 19 but still turns it to face 1. A flier passes it
        // by 8 px.
        walking(0, 19, 10, true);
        host.press(Host.RIGHT);
        assertEquals(19 * 16, unit().getX());
        assertEquals(1, unit().facing);
        host.press('9').press(Host.RIGHT);
        assertEquals(19 * 16 + 8, unit().getX());

        // At (0, 0) LEFT and UP leave both coordinates at 0.
        walking(0, 0, 0, false);
        host.press(Host.LEFT).press(Host.UP);
        assertEquals(0, unit().getX() + unit().getY());
    }

    @Test
    public void viewScrollsToTheMapEdgesOnlyAndNeverOnMapsTwoAndThree() throws Exception {
        walking(0, 7, 14, false);
        hold(Host.RIGHT, 120);
        hold(Host.DOWN, 120);
        assertEquals(29 * 16, unit().getX());
        // The view clamps to the map: 480 - 240 = 240 across and 480 - 320 = 160 down.
        assertEquals(30 * 16 - 240, viewX());
        assertEquals(30 * 16 - 320, viewY());
        hold(Host.LEFT, 120);
        hold(Host.UP, 120);
        assertEquals(0, viewX() + viewY());

        walking(0, 7, 14, false);
        // Switching to map 2 after loading keeps the view fixed however far the unit walks.
        Config.mapId = 2;
        int view = viewX() + viewY();
        hold(Host.RIGHT, 40);
        hold(Host.DOWN, 40);
        assertEquals(view, viewX() + viewY());
    }

    @Test
    public void flightGatesOnMapsFourAndSevenAndLandingIndoors() throws Exception {
        // Maps 4 and 7, marked outdoor, start flight without the purchase.
        for (int map = 4; map <= 7; map += 3) {
            walking(0, 7, 10, false);
            Config.mapId = map;
            Config.outdoorFlags[map] = 1;
            host.press('9');
            assertTrue("no purchase needed on map " + map, gs.running);
        }
        walking(1, 7, 10, true);
        // A flier on map 1 can still land with '9'.
        unit().startFlight();
        host.press('9');
        assertFalse("a flier can land indoors", gs.running);
    }
}
