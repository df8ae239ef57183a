import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The purchase screen (GameCanvas.sceneManager): the page of one paid feature, drawn in place of
 * everything else while busy > 0. Confirming asks the billing service; a paid feature is
 * delivered by game.useItem, and closing the page, paid or not, calls game.useItemDone.
 */
public class SceneManager {
    static int busy;
    /** The feature asked for (3..12); its text is line scene - 3 of texts. */
    int scene;
    final GameCanvas game;
    /** r/0: the feature texts for ids 3..12, then the unpaid and the delivered answers. */
    Table texts;
    Billing billing = new Billing();
    /** 0 the offer is shown, 1 the purchase did not go through, 2 it was delivered. */
    private int answer;

    public SceneManager(GameCanvas game) {
        this.game = game;
    }

    void load(Resource r) throws IOException {
        texts = new Table(r.openStream());
    }

    /** Opens the page of feature id (a and b are always false). */
    void show(int id, boolean a, boolean b) {
        scene = id;
        setMode(1);
    }

    /** Reads the page's keys, then draws it. */
    void render(Graphics g) {
        switch (Screen.key) {
            case -6:
            case -5:
            case 53:
                if (answer == 0) {
                    if (billing.pay(scene)) {
                        answer = 2;
                        game.useItem(scene);
                    } else {
                        answer = 1;
                    }
                    break;
                }
                // once answered, confirming closes like the right soft key
            case -7:
                answer = 0;
                game.useItemDone(scene);
                return;
        }
        g.setColor(0x101230);
        g.fillRect(0, 0, 240, 320);
        g.setColor(14932401);
        g.fillRect(8, 80, 224, 160);
        g.setColor(0x101230);
        g.drawRect(10, 82, 219, 155);
        String text = texts.get(answer == 0 ? scene - 3 : 9 + answer);
        byte[] lines = Table.wrap(text, 200, 7);
        int start = 0;
        for (int i = 1; i <= lines[0]; i++) {
            g.drawSubstring(text, start, lines[i], 20, 76 + 20 * i, 20);
            start += lines[i];
        }
        if (answer == 0) {
            GameCanvas.showMessage("\u8d2d\u4e70", -1);
        }
        GameCanvas.showMessageRight("\u8fd4\u56de", -1);
    }

    static void setMode(int mode) {
        busy = mode;
    }
}
