/** A character look made from a sprite; tileWidth and tileHeight are the map's tile size. */
public class Monster {
    static int tileWidth = 16;
    static int tileHeight = 16;
    final Object sprite;
    final int id;

    public Monster(Object sprite, int id, GameScreen screen) {
        this.sprite = sprite;
        this.id = id;
    }
}
