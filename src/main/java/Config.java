import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/** The map: static map state, and one loaded map per instance (GameScreen.sceneMap). */
public class Config {
    static Resource boxSheet;
    static int mapId;
    static int[] outdoorFlags = new int[16];
    static short[] varsA;
    static short[] varsB;
    static int offsetX;
    static int offsetY;
    static int tileX;
    static int tileY;

    public Config(GameScreen screen, DataInputStream in, int mapId) throws IOException {
        Config.mapId = mapId;
    }

    static void readConfig(DataInputStream in) throws IOException {
    }

    static void readKeys(DataInputStream in) throws IOException {
    }

    void setView(int x, int y) {
    }

    void draw(Graphics g) {
    }

    void drawOverview(Graphics g) {
    }

    void animate() {
    }

    void dispose() {
    }

    void checkEvents(Actor position) {
    }

    void scrollLeft(int d) {
    }

    void scrollRight(int d) {
    }

    void scrollUp(int d) {
    }

    void scrollDown(int d) {
    }
}
