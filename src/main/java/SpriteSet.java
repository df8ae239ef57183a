import java.io.DataInputStream;
import java.io.IOException;

/**
 * The script controller (GameScreen.eventControl). A script is a list of steps, each a kind and
 * its arguments. next() runs the steps from pc until one opens a screen; that screen calls next()
 * again when it ends. A shop, the overview and the ending do not come back to the script, so
 * their steps end it, as the end step does.
 */
public class SpriteSet {
    static final int END = 0, SCENE = 1, MESSAGE = 2, OPTION = 3, CHOICES = 4, TITLE = 5, GAIN = 6,
            TRANSITION = 7, DELAY = 8, MOVE = 9, MAP = 10, SWITCH = 11, SHOP = 12, BATTLE = 13,
            OVERVIEW = 14, ENDING = 15, SET = 16, IF = 17, JUMP = 18;

    final GameScreen screen;
    /** A script is running: the screens it opens go on with it. */
    boolean running;
    /** The script stands at a step whose screen is open. */
    boolean waiting;
    boolean blocked;
    boolean skipping;
    int delay;
    /** The next step to run. */
    int pc;
    int entryPoint;
    int waitTimer;
    int repeatCount;
    int jumpTarget;
    int[] vars = new int[100];
    /** [kind, arguments...] a step. */
    private short[][] steps;

    public SpriteSet(GameScreen screen) {
        this.screen = screen;
    }

    /** The script: short entry point, short step count, then a step: byte kind, byte n, n shorts. */
    void load(DataInputStream in) throws IOException {
        entryPoint = in.readShort();
        steps = new short[in.readShort()][];
        for (int i = 0; i < steps.length; i++) {
            short kind = in.readByte();
            short[] step = steps[i] = new short[in.readByte() + 1];
            step[0] = kind;
            for (int a = 1; a < step.length; a++) {
                step[a] = in.readShort();
            }
        }
    }

    void start(int entry) {
        pc = entry;
        running = true;
        next();
    }

    /** Runs steps until one opens a screen. With no script running, back to walking. */
    void next() {
        if (!running) {
            waiting = false;
            screen.setState(0);
            return;
        }
        waiting = true;
        while (true) {
            short[] s = steps[pc++];
            switch (s[0]) {
            case SCENE:
                screen.startScene(s[1], 0);
                return;
            case MESSAGE:
                screen.showSceneText(s[1], s[2]);
                return;
            case OPTION:
                screen.showOption(s[1], s[2]);
                return;
            case CHOICES:
                // one jump step follows for each choice: the menu adds its cursor to pc
                screen.showChoices(s[1], s[2], s[3]);
                return;
            case TITLE:
                screen.showTitle(s[1], s[2]);
                return;
            case GAIN:
                screen.showBanner(s[1], s[2], s[3], s[4]);
                return;
            case TRANSITION:
                screen.startTransition(s[1]);
                screen.setState(6);
                return;
            case DELAY:
                delay = s[1];
                screen.setState(5);
                return;
            case MOVE:
                screen.moveMode = s[1];
                screen.moveTimer = s[2];
                screen.targetUnit = s[3];
                screen.secondaryTarget = s[4];
                screen.rangeStart = s[5];
                screen.rangeEnd = s[6];
                screen.multiSelect = s[7] != 0;
                screen.setState(7);
                return;
            case BATTLE:
                screen.player.startBattle(s[1]);
                return;
            case MAP:
                screen.loadScene(s[1], s[2], s[3]);
                screen.units[screen.currentUnit].setX(s[2] * Monster.tileWidth);
                screen.units[screen.currentUnit].setY(s[3] * Monster.tileHeight);
                break;
            case SWITCH:
                screen.switchUnit(s[1]);
                break;
            case SET:
                vars[s[1]] = s[2];
                break;
            case IF:
                if (vars[s[1]] == s[2]) {
                    pc = s[3];
                }
                break;
            case JUMP:
                pc = s[1];
                break;
            case SHOP:
                screen.shopType = s[1];
                screen.slotIndex = s[2];
                screen.weaponLevel = s[3];
                end(16);
                return;
            case OVERVIEW:
                end(19);
                return;
            case ENDING:
                end(22);
                return;
            default:
                end(0);
                return;
            }
        }
    }

    private void end(int state) {
        running = false;
        waiting = false;
        screen.setState(state);
    }

    /**
     * Steps back to the waiting step and runs it again. A choice menu's "back" so opens the same
     * choices, pc standing before their jumps; a yes/no's "no" then plays its own scene, after
     * which the script goes on from the step after the question, as after "yes".
     */
    void back() {
        pc--;
        next();
    }

    /** A purchase the script waits on (state 34, a level gate) is made: the script goes on. */
    void apply() {
        if (screen.state == 34 && screen.player.pendingUnlock != 0) {
            screen.player.pendingUnlock = 0;
            next();
        }
    }

    void clear() {
        waiting = false;
    }
}
