/** One unit: the 38 characters of GameScreen.units. */
public class SaveData {
    /** Per character (appearance, or a speaker id of 8 and up): its portrait, one-based ('p' 12 on), 0 none. */
    static int[] portraits = new int[38];
    static int[] startLevels = {1, 1, 1, 1, 1, 1, 1, 1};
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DY = {-1, 0, 1, 0};

    static {
        for (int i = 0; i < 9; i++) {
            portraits[i] = i + 1;
        }
    }

    final GameScreen screen;
    int id;
    boolean active;
    int level;
    /** The character it looks like: its look (GameScreen.looks) and portrait; -1 none. */
    int appearance;
    /** 0 up, 1 right, 2 down, 3 left. */
    int facing;
    /** 0 standing, 1 walking. */
    byte action;
    int health;
    int energy;
    int[] moveQueue = new int[30];
    int queueLength;
    /** Slot 0 is the weapon. */
    short[] equipIds = new short[6];
    short[] equipExtra = new short[6];
    short[] equipPlus = new short[6];
    short[] equipGrade = new short[6];
    int[] skillLevels = new int[8];
    short[] skillExp = new short[8];
    short trainingSkill;
    Actor position = new Actor();

    public SaveData(GameScreen screen) {
        this.screen = screen;
    }

    /** Sets a party member up as the character unit, facing down, at its start level. */
    void init(int unit, boolean active) {
        id = unit;
        this.active = active;
        appearance = unit;
        facing = 2;
        action = 0;
        level = startLevels[unit];
    }

    int computeHealth() {
        return 10 * getConstitution();
    }

    int computeEnergy() {
        return 20 + 5 * level;
    }

    int getX() {
        return position.x;
    }

    int getY() {
        return position.y;
    }

    void setX(int x) {
        position.x = x;
    }

    void setY(int y) {
        position.y = y;
    }

    int getLayer() {
        return position.layer;
    }

    void setLayer(int layer) {
        position.layer = layer;
    }

    void setAction(byte action) {
        this.action = action;
    }

    /** Turns to the direction and walks speed pixels, unless the map blocks the way there. */
    void move(int direction, int speed) {
        facing = direction;
        setAction((byte) 1);
        int x = getX() + DX[direction] * speed;
        int y = getY() + DY[direction] * speed;
        if (screen.sceneMap.canStand(x, y, getLayer() != 0)) {
            setX(x);
            setY(y);
        }
    }

    /** Takes to the air: GameScreen.running is the flight flag. */
    void startFlight() {
        screen.running = true;
        setLayer(1);
    }

    void endFlight() {
        screen.running = false;
        setLayer(0);
    }

    /** What an equipped piece adds: its id + 1, its plus, and twice its grade; 0 for an empty slot. */
    private int piece(int slot) {
        return equipIds[slot] < 0 ? 0 : equipIds[slot] + 1 + equipPlus[slot] + 2 * equipGrade[slot];
    }

    int getAttack() {
        return 10 + 2 * level + piece(0);
    }

    int getDefense() {
        int defense = 5 + 2 * level;
        for (int slot = 1; slot < 6; slot++) {
            defense += piece(slot);
        }
        return defense;
    }

    int getConstitution() {
        return 10 + level;
    }

    /** The chance of a critical hit, in percent. */
    int getCrit() {
        return 5 + level / 5;
    }

    /** One level up, to at most 99, with health and energy refilled. */
    void levelUp() {
        if (level < 99) {
            level++;
        }
        health = computeHealth();
        energy = computeEnergy();
    }
}
