import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The map: static map state, and one loaded map per instance (GameScreen.sceneMap).
 * The view is 240x320 pixels. tileX/tileY is the first visible tile and offsetX/offsetY the screen
 * position of its top-left corner (0 to -15), so the view's left edge in world pixels is
 * tileX * 16 - offsetX, and a world x shows at x + offsetX - tileX * 16.
 */
public class Config {
    /** The overview symbols ('m'), one a tile kind as the map key says. */
    static Resource boxSheet;
    static int mapId;
    static int[] outdoorFlags = new int[16];
    /** Map variables, kept with a game and cleared by a new one (GameScreen.resetData). */
    static short[] varsA;
    static short[] varsB;
    static int offsetX;
    static int offsetY;
    static int tileX;
    static int tileY;
    /** The map key: per tile kind, whether it blocks walking, and its overview symbol. */
    static byte[] blocking = new byte[0];
    static byte[] symbols = new byte[0];

    final GameScreen screen;
    int width;
    int height;
    byte[] tiles;
    byte[] events;
    /** The tile (y * width + x) the lead unit stood on when events were last checked. */
    int lastTile = -1;

    /** Reads d/mapId (README, Data); the map sets the weather. */
    public Config(GameScreen screen, DataInputStream in, int mapId) throws IOException {
        Config.mapId = mapId;
        this.screen = screen;
        width = in.readUnsignedByte();
        height = in.readUnsignedByte();
        screen.player.weatherType = in.readByte();
        tiles = new byte[width * height];
        in.readFully(tiles);
        events = new byte[in.readUnsignedByte() * 7];
        in.readFully(events);
    }

    /** r/15: a count, then the outdoor flag of each map. */
    static void readConfig(DataInputStream in) throws IOException {
        outdoorFlags = new int[in.readUnsignedByte()];
        for (int i = 0; i < outdoorFlags.length; i++) {
            outdoorFlags[i] = in.readByte();
        }
    }

    /** r/16: the map key, a count, then per tile kind its blocking flag and overview symbol. */
    static void readKeys(DataInputStream in) throws IOException {
        int n = in.readUnsignedByte();
        blocking = new byte[n];
        symbols = new byte[n];
        for (int i = 0; i < n; i++) {
            blocking[i] = in.readByte();
            symbols[i] = in.readByte();
        }
    }

    /** Whether a 16x16 unit at world pixel (x, y) may stand there: inside the map, and on the
     * ground (not flying) clear of blocking tiles. */
    boolean canStand(int x, int y, boolean flying) {
        if (x < 0 || y < 0 || x > (width - 1) * Monster.tileWidth || y > (height - 1) * Monster.tileHeight) {
            return false;
        }
        if (!flying) {
            for (int ty = y / Monster.tileHeight; ty <= (y + 15) / Monster.tileHeight; ty++) {
                for (int tx = x / Monster.tileWidth; tx <= (x + 15) / Monster.tileWidth; tx++) {
                    if (blocking[tiles[ty * width + tx]] != 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Shows the view from tile (x, y), kept inside the map. */
    void setView(int x, int y) {
        setViewPixels(x * Monster.tileWidth, y * Monster.tileHeight);
    }

    private void setViewPixels(int vx, int vy) {
        vx = Math.max(0, Math.min(vx, width * Monster.tileWidth - 240));
        vy = Math.max(0, Math.min(vy, height * Monster.tileHeight - 320));
        tileX = vx / Monster.tileWidth;
        offsetX = -(vx % Monster.tileWidth);
        tileY = vy / Monster.tileHeight;
        offsetY = -(vy % Monster.tileHeight);
    }

    private int viewX() {
        return tileX * Monster.tileWidth - offsetX;
    }

    private int viewY() {
        return tileY * Monster.tileHeight - offsetY;
    }

    /** The visible tiles ('b'), then the units on the map, those on the ground first. */
    void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        for (int ty = tileY; ty < Math.min(height, tileY + 21); ty++) {
            for (int tx = tileX; tx < Math.min(width, tileX + 16); tx++) {
                g.drawImage(screen.mapCache.getImage(tiles[ty * width + tx]), offsetX + (tx - tileX) * Monster.tileWidth, offsetY + (ty - tileY) * Monster.tileHeight, 20);
            }
        }
        for (int layer = 0; layer < 2; layer++) {
            for (int i = 0; i < screen.units.length; i++) {
                SaveData u = screen.units[i];
                if (u.active && u.appearance >= 0 && (u.getLayer() != 0) == (layer != 0)) {
                    int frame = u.action != 0 || layer != 0 ? u.position.frame : 0;
                    screen.looks[u.appearance].draw(g, u.getX() - viewX(), u.getY() - viewY(), u.facing, frame);
                }
            }
        }
    }

    /** The whole map small: each tile as its overview symbol, the map centred on the screen; the
     * right soft key goes back to walking. */
    void drawOverview(Graphics g) {
        if (Screen.key == -7) {
            screen.setState(0);
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        int size = boxSheet.getWidth(0);
        int left = (240 - width * size) / 2;
        int top = (320 - height * size) / 2;
        for (int ty = 0; ty < height; ty++) {
            for (int tx = 0; tx < width; tx++) {
                g.drawImage(boxSheet.getImage(symbols[tiles[ty * width + tx]]), left + tx * size, top + ty * size, 20);
            }
        }
        GameCanvas.showMessageRight("\u8fd4\u56de", -1);
    }

    /** Advances the walking frame of every walking unit on the map. */
    void animate() {
        for (int i = 0; i < screen.units.length; i++) {
            if (screen.units[i].active && screen.units[i].action == 1) {
                screen.units[i].position.step();
            }
        }
    }

    void dispose() {
        tiles = null;
        events = null;
    }

    /**
     * Runs the event of the tile under the unit's centre, once on stepping onto it: a scene, a
     * script entry, or an exit, which loads its map and places the lead unit at its entry tile.
     */
    void checkEvents(Actor position) {
        int tx = (position.x + 8) / Monster.tileWidth;
        int ty = (position.y + 8) / Monster.tileHeight;
        if (ty * width + tx == lastTile) {
            return;
        }
        lastTile = ty * width + tx;
        for (int e = 0; e < events.length; e += 7) {
            if (events[e] == tx && events[e + 1] == ty) {
                int value = (events[e + 3] & 0xff) << 8 | events[e + 4] & 0xff;
                switch (events[e + 2]) {
                case 0:
                    screen.startScene(value, 0);
                    break;
                case 1:
                    screen.eventControl.start(value);
                    break;
                case 2:
                    int x = events[e + 5];
                    int y = events[e + 6];
                    screen.loadScene(value, x, y);
                    screen.units[screen.currentUnit].setX(x * Monster.tileWidth);
                    screen.units[screen.currentUnit].setY(y * Monster.tileHeight);
                    break;
                }
                return;
            }
        }
    }

    void scrollLeft(int d) {
        setViewPixels(viewX() - d, viewY());
    }

    void scrollRight(int d) {
        setViewPixels(viewX() + d, viewY());
    }

    void scrollUp(int d) {
        setViewPixels(viewX(), viewY() - d);
    }

    void scrollDown(int d) {
        setViewPixels(viewX(), viewY() + d);
    }
}
