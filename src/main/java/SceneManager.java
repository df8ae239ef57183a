import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/** The purchase screen (GameCanvas.sceneManager). */
public class SceneManager {
    static int busy;
    int scene;
    final GameCanvas game;
    Table texts;

    public SceneManager(GameCanvas game) {
        this.game = game;
    }

    void load(Resource r) throws IOException {
        texts = new Table(r.openStream());
    }

    void show(int id, boolean a, boolean b) {
    }

    void render(Graphics g) {
    }

    static void setMode(int mode) {
        busy = mode;
    }
}
