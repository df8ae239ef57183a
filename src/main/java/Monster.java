import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A character look made from a sprite; tileWidth and tileHeight are the map's tile size. The sprite
 * image holds 4 walking frames across and a row for each facing (0 up, 1 right, 2 down, 3 left).
 */
public class Monster {
    static int tileWidth = 16;
    static int tileHeight = 16;
    final Image sprite;

    public Monster(Image sprite, int id, GameScreen screen) {
        this.sprite = sprite;
    }

    /** Draws the look standing on the tile-sized square at screen (x, y). */
    void draw(Graphics g, int x, int y, int facing, int frame) {
        int w = sprite.getWidth() / 4;
        int h = sprite.getHeight() / 4;
        g.drawRegion(sprite, frame * w, facing * h, w, h, 0, x + tileWidth / 2, y + tileHeight, Graphics.BOTTOM | Graphics.HCENTER);
    }
}
