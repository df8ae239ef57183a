import java.io.DataInputStream;
import java.io.IOException;

/** The script controller (GameScreen.eventControl). */
public class SpriteSet {
    final GameScreen screen;
    boolean running;
    boolean waiting;
    boolean blocked;
    boolean skipping;
    int delay;
    int pc;
    int entryPoint;
    int waitTimer;
    int repeatCount;
    int jumpTarget;
    int[] vars = new int[100];

    public SpriteSet(GameScreen screen) {
        this.screen = screen;
    }

    void load(DataInputStream in) throws IOException {
    }

    void start(int entry) {
    }

    void next() {
    }

    void back() {
    }

    void apply() {
    }

    void clear() {
    }
}
