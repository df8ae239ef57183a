/** One unit: the 38 characters of GameScreen.units. */
public class SaveData {
    static int[] portraits = new int[38];
    static int[] startLevels = {1, 1, 1, 1, 1, 1, 1, 1};
    final GameScreen screen;
    int id;
    boolean active;
    int level;
    int appearance;
    int facing;
    byte action;
    int health;
    int energy;
    int[] moveQueue = new int[30];
    int queueLength;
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

    void init(int unit, boolean b) {
    }

    int computeHealth() {
        return 0;
    }

    int computeEnergy() {
        return 0;
    }

    int getX() {
        return 0;
    }

    int getY() {
        return 0;
    }

    void setX(int x) {
    }

    void setY(int y) {
    }

    int getLayer() {
        return 0;
    }

    void setLayer(int layer) {
    }

    void setAction(byte action) {
        this.action = action;
    }

    void move(int direction, int speed) {
    }

    void startFlight() {
    }

    void endFlight() {
    }

    int getAttack() {
        return 0;
    }

    int getDefense() {
        return 0;
    }

    int getConstitution() {
        return 0;
    }

    int getCrit() {
        return 0;
    }

    void levelUp() {
    }
}
