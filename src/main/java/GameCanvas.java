/*
 * Loads the game's data tables and image resources and then paints and drives each top-level
 * screen state. Loading happens either in one pass (initResources or loadResources, then
 * initSprites) or spread over frames by state 9 in paintState. Paint handlers read Screen.key and
 * request a new state by writing nextState. The request takes effect only when applyPendingState
 * runs, which saves prevState, resets frameCount and stateTimer and does setup for the new state.
 * useItem and useItemDone apply numbered item effects to the player and game screen, bump counters
 * through Screen records and end with Screen.commit.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas {
    /**
     * Current top-level state number; it is -1 from construction until the first pending state is
     * applied, and paintState draws nothing for it.
     */
    static int state;
    /**
     * Pending state request, where -1 means none; it is written by setNextState and by paint
     * handlers and consumed by applyPendingState.
     */
    private static int nextState = -1;
    /**
     * State that was current before the last switch; states 4, 6 and 8 use it to go back where
     * they came from.
     */
    private static int prevState = -1;
    /**
     * Paints counted since the last state switch; the title screen uses it to blink its prompt and
     * the menu uses it to slide its entries apart.
     */
    private static int frameCount;

    /**
     * Title-screen frame counter, reset to 0 on every switch; the title prompt and any-key
     * handling wait until it reaches 120.
     */
    static int stateTimer;
    static int macnum;
    /**
     * Selected entry of the six-entry menu in state 2, kept in 0..5 and set to 1 whenever state 2
     * is entered.
     */
    private int menuIndex;
    private GameScreen gameScreen;
    private int lookCount;

    /**
     * Lines shown by the paged text screen in state 4, sixteen to a page.
     */
    private Table textTable;
    public Table extraTable;
    private int pageIndex;
    /**
     * Number of 16-line pages, rounded up, so a 35-line table gives 35 / 16 = 2 plus one for the
     * remainder, 3 pages.
     */
    private int pageCount;
    private int textLength;
    private static int charWidth;
    /**
     * charWidth is assigned inside this initializer so that it is set before menuWidth uses it;
     * with a 12-pixel glyph, menuWidth = 72 + 12 + 36 = 120.
     */
    private static int menuWidth = (charWidth = Screen.font.stringWidth("\u83dc")) * 6 + charWidth + 26 + 10;

    /**
     * Progress of the frame-by-frame loader in state 9, running from 0 to 7; the loading bar is
     * drawn in proportion to it.
     */
    private int loadStep = 0;
    /**
     * Data resource held open across loader steps 1 to 3, then closed and set to null in step 3.
     */
    private Resource loader;

    /**
     * These State objects are assigned in initSprites and passed to Screen.playLoop or
     * Screen.playOnce.
     */
    static State stateTitle;
    static State stateSelect;
    private static State stateOptions;
    static State statePause;
    static State stateOver;

    public Resource spriteSheet;
    public Resource imageSet;
    public SceneManager sceneManager;

    /**
     * Only sets state to -1; every resource is created later by loadResources or the state 9
     * loader.
     */
    public GameCanvas(Screen screen) {
        state = -1;
    }

    public final void initResources() throws IOException {
        new Licence().verify("00 000 00000000 0");
        loadResources();
    }

    /**
     * Reads every data stream in a fixed sequence, then opens the image resources. The state 9
     * loader repeats the same sequence of reads step by step, so the two must be kept in the same
     * order. The streams are read from one Resource whose openStream is called once per reader.
     */
    public final void loadResources() throws IOException {
        Screen.initScreen();
        sceneManager = new SceneManager(this);
        gameScreen = new GameScreen(this);
        Resource data = new Resource('r', 0, 0);
        sceneManager.load(data);

        gameScreen.eventControl = new SpriteSet(gameScreen);
        gameScreen.player = new Player(gameScreen);
        gameScreen.player.itemNames = new Table(data.openStream());
        gameScreen.player.readEquipment(data.openStream());
        gameScreen.player.equipNames = new Table(data.openStream());
        gameScreen.unitNames = new Table(data.openStream());
        gameScreen.readStats(data.openStream());
        gameScreen.titles = new Table(data.openStream());
        Clock.readSchedule(data.openStream());
        gameScreen.statNames = new Table(data.openStream());
        gameScreen.effectNames = new Table(data.openStream());
        Clock.readEvents(data.openStream());
        gameScreen.player.readItems(data.openStream());
        Player player = gameScreen.player;
        // In this stream, each record takes 4 × (1 + 2 + 1) = 16 bytes for its slots plus 3 bytes
        // for its kind and value, 19 bytes in all.
        DataInputStream stream = data.openStream();
        // Each record holds four slots followed by its own kind and value
        try {
            player.recordCount = stream.readShort();
            // Four slots per record, so 10 records give 40 slots, and slot s of record r sits at
            // r*4 + s (record 2, slot 3 → 11).
            int slotCount = player.recordCount << 2;
            player.slotKind = new byte[slotCount];
            player.slotValue = new short[slotCount];
            player.slotParam = new byte[slotCount];
            player.slotState = new byte[slotCount];
            // slotExtra and recordFlags are only allocated here, so they keep Java's default
            // zeros.
            player.slotExtra = new byte[slotCount];
            player.recordFlags = new int[player.recordCount];
            player.recordKind = new byte[player.recordCount];
            player.recordValue = new short[player.recordCount];
            for (int rec = 0; rec < player.recordCount; rec++) {
                for (int slot = 0; slot < 4; slot++) {
                    int index = (rec << 2) + slot;
                    player.slotKind[index] = stream.readByte();
                    player.slotValue[index] = stream.readShort();
                    player.slotParam[index] = stream.readByte();
                    player.slotState[index] = 0;
                }
                player.recordKind[rec] = stream.readByte();
                player.recordValue[rec] = stream.readShort();
            }
            // initRecords runs only if every record was read. Any exception skips it, leaves the
            // arrays partly filled and loading goes on with the next stream.
            player.initRecords();
        } catch (Exception e) {
        }
        gameScreen.enemyTable = new Table(data.openStream());
        gameScreen.questNames = new Table(data.openStream());
        Config.readConfig(data.openStream());
        Config.readKeys(data.openStream());
        gameScreen.eventControl.load(data.openStream());
        gameScreen.speakerNames = new Table(data.openStream());
        gameScreen.dialogTexts = new Table(data.openStream());
        gameScreen.readScene(data.openStream());
        textTable = new Table(data.openStream());
        // textLength keeps the line count so that state 4 can stop at the last line of a partial
        // page.
        textLength = textTable.size;
        pageCount = textTable.size / 16;
        if (textLength % 16 != 0) pageCount++;
        extraTable = new Table(data.openStream());
        gameScreen.questText = new Table(data.openStream());
        data.close();
        spriteSheet = new Resource('p', 94, 16);
        spriteSheet.close();
        imageSet = new Resource('h', 14, 2);
        imageSet.close();
        // The game screen shares the same spriteSheet object rather than a separate one.
        gameScreen.imageBank = spriteSheet;
    }

    /**
     * Must run after loadResources, because it fills fields of the gameScreen created there. It
     * creates the State objects, opens the remaining caches and builds the 18 Monster looks.
     */
    public final void initSprites() throws IOException {
        stateTitle = new State(0);
        // This State is created but not kept in any field.
        new State(1);
        stateSelect = new State(2);
        stateOptions = new State(3);
        statePause = new State(4);
        stateOver = new State(7);
        (Config.boxSheet = new Resource('m', 40, 40)).close();
        gameScreen.mapCache = new Resource('b', 158, 158);
        gameScreen.mapCache.close();
        gameScreen.fileCache = new Resource('d', 0, 0);
        gameScreen.fileCache.close();
        gameScreen.effectCache = new Resource('u', 92, 92);
        gameScreen.effectCache.close();
        gameScreen.uiCache = new Resource('s', 0, 0);
        lookCount = 18;
        gameScreen.looks = new Monster[lookCount];
        // Look i is built from uiCache sprite i + 45, so the 18 looks use sprites 45 to 62.
        for (int i = 0; i < lookCount; i++) {
            gameScreen.looks[i] = new Monster(gameScreen.uiCache.getSprite(i + 45), i + 45, gameScreen);
        }
        gameScreen.uiCache.close();
    }

    /**
     * Does nothing unless a request is pending. Otherwise it switches state, clears the request
     * and zeroes both counters, so the new state's first paint sees frameCount and stateTimer at
     * 0. The switch below runs one-time setup for some states.
     */
    public final void applyPendingState() {
        if (nextState < 0) return;
        // prevState must be taken before state is overwritten, or the back actions would return to
        // the new state itself.
        prevState = state;
        state = nextState;
        nextState = -1;
        frameCount = 0;
        stateTimer = 0;
        switch (state) {
            default:
                return;
            case 0:
                Screen.playLoop(stateTitle);
                return;
            case 2:
                menuIndex = 1;
                return;
            case 3:
                return;
            case 4:
                pageIndex = 0;
                return;
            case 5:
                return;
            case 8:
                Screen.clearInput();
                return;
            case 16:
                Screen.playLoop(stateTitle);
                return;
            case 22:
                gameScreen.cursor = 0;
        }
    }

    /**
     * Draws the string four times, offset by one pixel left, right, up and down, in the outline
     * colour, then once on top in the fill colour, giving a 1-pixel outline.
     */
    public static void drawOutlinedString(Graphics g, String str, int x, int y, int fillColor, int outlineColor, int anchor) {
        g.setColor(outlineColor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x, y + 1, anchor);
        g.drawString(str, x, y - 1, anchor);
        g.setColor(fillColor);
        g.drawString(str, x, y, anchor);
    }

    /**
     * Only records the request; the switch happens at the next applyPendingState.
     */
    public static void setNextState(int nextState) {
        GameCanvas.nextState = nextState;
    }

    /**
     * Draws a label at the bottom left (anchor 20 is Graphics.TOP | Graphics.LEFT). A colour of -1
     * selects outlined text with fixed fill and outline colours.
     */
    public static void showMessage(String str, int color) {
        Screen.graphics.setColor(color);
        if (color == -1) {
            // With colour -1 the setColor above has no lasting effect, because drawOutlinedString
            // sets its own colours.
            drawOutlinedString(Screen.graphics, str, 19, 301, 16776192, 9062144, 20);
            return;
        }
        Screen.graphics.drawString(str, 19, 301, 20);
    }

    /**
     * Same as showMessage but right-aligned at x = 221 (anchor 24 is Graphics.TOP |
     * Graphics.RIGHT).
     */
    public static void showMessageRight(String str, int color) {
        Screen.graphics.setColor(color);
        if (color == -1) {
            drawOutlinedString(Screen.graphics, str, 221, 301, 16776192, 9062144, 24);
            return;
        }
        Screen.graphics.drawString(str, 221, 301, 24);
    }

    /**
     * While SceneManager.busy is positive, only the scene manager renders, and no state reads keys
     * or changes state. Otherwise each state case both handles Screen.key and draws.
     */
    public final void paintState(Graphics g) {
        if (SceneManager.busy > 0) {
            sceneManager.render(g);
            return;
        }
        switch (state) {
            default:
                return;
            // These states neither draw nor handle keys in this method.
            case 19:
            case 17:
            case 3:
            case 18:
            case 5:
            case 21:
                return;
            case 6:
                // Key -7 requests the menu (state 2); -6, -5 or 53 (Canvas.KEY_NUM5) go back to
                // prevState. The bars and labels are still drawn this frame.
                switch (Screen.key) {
                    case -7:
                        nextState = 2;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        nextState = prevState;
                        break;
                }
                g.setColor(14932401);
                g.fillRect(0, 142, 240, 20);
                g.fillRect(0, 299, 240, 20);
                g.setColor(0x101230);
                g.drawString("\u6682        \u505c", 120, 143, 17);
                showMessage("\u7ee7\u7eed", 0x101230);
                showMessageRight("\u9000\u51fa", 0x101230);
                return;
            case 8:
                paintConfirm(g);
                return;
            case 0: {
                // After 120 frames, any key moves to the menu.
                if (Screen.key != Screen.NO_KEY && state != 2 && stateTimer >= 120) {
                    nextState = 2;
                }
                // t is the timer value before this frame's increment, so the first frame has t =
                // 0. The animation is scripted on t: the intro strings appear first, then the
                // sliding image, then the growing window, then the wipe.
                int t = ++stateTimer - 1;
                if (t < 0) return;
                Screen.fillScreen(0xffffff);
                g.setColor(0x101230);
                if (t < 24) {
                    g.drawImage(imageSet.getImage(3), 0, 0, 20);
                }
                int j;
                // For t < 6, the first string is revealed one character every two frames, so at t
                // = 4 the loop draws characters 0 and 1.
                if (t < 6) {
                    for (j = 0; j < t / 2; j++) {
                        g.setColor(0x101230);
                        int x = 100;
                        int y = 20 + j * 18;
                        g.drawSubstring("\u95ee\u4e16\u95f4", j, 1, x + 1, y, 17);
                        g.drawSubstring("\u95ee\u4e16\u95f4", j, 1, x - 1, y, 17);
                        g.drawSubstring("\u95ee\u4e16\u95f4", j, 1, x, y + 1, 17);
                        g.drawSubstring("\u95ee\u4e16\u95f4", j, 1, x, y - 1, 17);
                        g.setColor(0xffffff);
                        g.drawSubstring("\u95ee\u4e16\u95f4", j, 1, x, y, 17);
                    }
                }
                if (t < 24 && t >= 6) {
                    for (j = 0; j < 3; j++) {
                        g.setColor(0x101230);
                        int xx = 100;
                        int yy = 20 + j * 18;
                        g.drawSubstring("\u95ee\u4e16\u95f4", j, 1, xx + 1, yy, 17);
                        g.drawSubstring("\u95ee\u4e16\u95f4", j, 1, xx - 1, yy, 17);
                        g.drawSubstring("\u95ee\u4e16\u95f4", j, 1, xx, yy + 1, 17);
                        g.drawSubstring("\u95ee\u4e16\u95f4", j, 1, xx, yy - 1, 17);
                        g.setColor(0xffffff);
                        g.drawSubstring("\u95ee\u4e16\u95f4", j, 1, xx, yy, 17);
                    }
                }
                // The second string starts at t = 12 and shows (t - 12) / 2 characters, so t = 17
                // draws two; at t = 22 and 23 all five are drawn.
                if (t < 22 && t >= 12) {
                    for (j = 0; j < (t - 12) / 2; j++) {
                        g.setColor(0x101230);
                        int x = 100 + (GameScreen.charWidth << 1);
                        int y = 40 + j * 18;
                        g.drawSubstring("\u60c5\u4e3a\u4f55\u7269\uff1f", j, 1, x + 1, y, 17);
                        g.drawSubstring("\u60c5\u4e3a\u4f55\u7269\uff1f", j, 1, x - 1, y, 17);
                        g.drawSubstring("\u60c5\u4e3a\u4f55\u7269\uff1f", j, 1, x, y + 1, 17);
                        g.drawSubstring("\u60c5\u4e3a\u4f55\u7269\uff1f", j, 1, x, y - 1, 17);
                        g.setColor(0xffffff);
                        g.drawSubstring("\u60c5\u4e3a\u4f55\u7269\uff1f", j, 1, x, y, 17);
                    }
                }
                if (t < 24 && t >= 22) {
                    for (int ii = 0; ii < 5; ii++) {
                        g.setColor(0x101230);
                        int x = 100 + (GameScreen.charWidth << 1);
                        int y = 40 + ii * 18;
                        g.drawSubstring("\u60c5\u4e3a\u4f55\u7269\uff1f", ii, 1, x + 1, y, 17);
                        g.drawSubstring("\u60c5\u4e3a\u4f55\u7269\uff1f", ii, 1, x - 1, y, 17);
                        g.drawSubstring("\u60c5\u4e3a\u4f55\u7269\uff1f", ii, 1, x, y + 1, 17);
                        g.drawSubstring("\u60c5\u4e3a\u4f55\u7269\uff1f", ii, 1, x, y - 1, 17);
                        g.setColor(0xffffff);
                        g.drawSubstring("\u60c5\u4e3a\u4f55\u7269\uff1f", ii, 1, x, y, 17);
                    }
                }
                if (t < 84 && t >= 24) {
                    // The shift binds looser than the subtraction, so this is 106 - (57 - t) * 4:
                    // t = 24 gives -26 and t = 57 gives 106, after which it is held at 106.
                    int bookY = 106 - (57 - t << 2);
                    if (t > 57) {
                        bookY = 106;
                    }
                    g.drawImage(imageSet.getImage(4), 120, bookY - 20, 17);
                    g.setColor(0x101230);
                    int pageShift = 0;
                    // For t < 32, dark bars close from the top and bottom over the image; at t =
                    // 24, pageShift is 48, so the top bar is 154 pixels high and the bottom one
                    // starts at y = 165.
                    if (t < 32) {
                        pageShift = (32 - t) * 6;
                    }
                    g.fillRect(0, 0, 240, pageShift + 106);
                    g.fillRect(0, 213 - pageShift, 240, pageShift + 106 + 1);
                    if (t > 60) {
                        String title = "\u76f4\u6559\u4eba\u751f\u6b7b\u76f8\u8bb8";
                        g.setColor(0xffffff);
                        // One more character appears every three frames after t = 60 (t = 69 shows
                        // 3), capped at the title length.
                        int len = (t - 60) / 3;
                        if (len > title.length()) {
                            len = title.length();
                        }
                        // The x position is centred on the whole six-character title, not on the
                        // visible part, so the text types in place without shifting.
                        g.drawSubstring(title, 0, len, 240 - GameScreen.charWidth * title.length() >> 1, 231, 20);
                    }
                }
                if (t >= 84) {
                    if (t < 100) {
                        // For t from 84 to 99, a centred clip window grows by 15 × 20 pixels per
                        // frame, from 30 × 40 at t = 84 to past the 240 × 320 screen at t = 99,
                        // revealing image 4.
                        int m = (t - 84 + 2) * 15;
                        int n = (t - 84 + 2) * 20;
                        g.setColor(65280);
                        Screen.fillScreen(0x101230);
                        g.setClip(240 - m >> 1, 320 - n >> 1, m, n);
                        g.drawImage(imageSet.getImage(4), 120, 0, 17);
                        g.setClip(0, 0, 240, 320);
                    } else {
                        g.setClip(0, 0, 240, 320);
                        g.drawImage(imageSet.getImage(4), 120, 0, 17);
                    }
                    if (t >= 100) {
                        j = 0;
                        if (t < 116) {
                            j = t - 100;
                        } else {
                            j = 16;
                        }
                        // From t = 100 a left-to-right wipe reveals spriteSheet image 3, 15 pixels
                        // per frame, until j = 16 gives the full 240 width.
                        g.setClip(0, 0, j * 15, 320);
                        g.drawImage(spriteSheet.getImage(3), 21, 137, 20);
                        g.setClip(0, 0, 240, 320);
                    }
                }
                // The prompt shows for 4 of every 8 frames (frameCount & 7 below 4) once
                // stateTimer has reached 120; anchor 17 is Graphics.TOP | Graphics.HCENTER.
                if (state != 2 && (frameCount & 7) < 4 && stateTimer >= 120) {
                    int fill = 0xffffff;
                    int outline = 0;
                    int anchor = 17;
                    String prompt = "\u6309\u4efb\u610f\u952e\u5f00\u59cb";
                    int y = 284;
                    int x = 120;
                    g.setColor(outline);
                    g.drawString(prompt, x - 1, y, anchor);
                    g.drawString(prompt, x + 1, y, anchor);
                    g.drawString(prompt, x, y - 1, anchor);
                    g.drawString(prompt, x, y + 1, anchor);
                    g.setColor(fill);
                    g.drawString(prompt, x, y, anchor);
                }
                frameCount++;
                return;
            }
            case 9: {
                // Loads the resources over several frames, one step per paint
                Screen.fillScreen(0x101230);
                g.setColor(65280);
                g.drawString("\u8f7d\u5165\u4e2d......", 120, 244, 17);
                try {
                    // Step 0 only advances, so the loading screen is painted once before any work.
                    // Steps 1 to 5 split loadResources and the cache setup of initSprites across
                    // frames. Step 6 advances to 7, after which nothing is loaded. An exception
                    // skips loadStep++, so the same step runs again on the next paint.
                    switch (loadStep) {
                        case 0:
                            loadStep++;
                            break;
                        case 1:
                            new Licence().verify("00 000 00000000 0");
                            Screen.initScreen();
                            sceneManager = new SceneManager(this);
                            gameScreen = new GameScreen(this);
                            loader = new Resource('r', 0, 0);
                            sceneManager.load(loader);
                            gameScreen.eventControl = new SpriteSet(gameScreen);
                            gameScreen.player = new Player(gameScreen);
                            gameScreen.player.itemNames = new Table(loader.openStream());
                            loadStep++;
                            break;
                        case 2:
                            gameScreen.player.readEquipment(loader.openStream());
                            gameScreen.player.equipNames = new Table(loader.openStream());
                            gameScreen.unitNames = new Table(loader.openStream());
                            gameScreen.readStats(loader.openStream());
                            gameScreen.titles = new Table(loader.openStream());
                            Clock.readSchedule(loader.openStream());
                            gameScreen.statNames = new Table(loader.openStream());
                            gameScreen.effectNames = new Table(loader.openStream());
                            Clock.readEvents(loader.openStream());
                            loadStep++;
                            break;
                        case 3:
                            gameScreen.player.readItems(loader.openStream());
                            Player p = gameScreen.player;
                            DataInputStream s = loader.openStream();
                            try {
                                p.recordCount = s.readShort();
                                int slotCount = p.recordCount << 2;
                                p.slotKind = new byte[slotCount];
                                p.slotValue = new short[slotCount];
                                p.slotParam = new byte[slotCount];
                                p.slotState = new byte[slotCount];
                                p.slotExtra = new byte[slotCount];
                                p.recordFlags = new int[p.recordCount];
                                p.recordKind = new byte[p.recordCount];
                                p.recordValue = new short[p.recordCount];
                                for (int rec = 0; rec < p.recordCount; rec++) {
                                    for (int slot = 0; slot < 4; slot++) {
                                        int index = (rec << 2) + slot;
                                        p.slotKind[index] = s.readByte();
                                        p.slotValue[index] = s.readShort();
                                        p.slotParam[index] = s.readByte();
                                        p.slotState[index] = 0;
                                    }
                                    p.recordKind[rec] = s.readByte();
                                    p.recordValue[rec] = s.readShort();
                                }
                                p.initRecords();
                            } catch (Exception e) {
                            }
                            gameScreen.enemyTable = new Table(loader.openStream());
                            gameScreen.questNames = new Table(loader.openStream());
                            Config.readConfig(loader.openStream());
                            Config.readKeys(loader.openStream());
                            gameScreen.eventControl.load(loader.openStream());
                            gameScreen.speakerNames = new Table(loader.openStream());
                            gameScreen.dialogTexts = new Table(loader.openStream());
                            gameScreen.readScene(loader.openStream());
                            textTable = new Table(loader.openStream());
                            textLength = textTable.size;
                            pageCount = textTable.size / 16;
                            if (textLength % 16 != 0) pageCount++;
                            extraTable = new Table(loader.openStream());
                            gameScreen.questText = new Table(loader.openStream());
                            loader.close();
                            // Clearing the field drops the closed resource once all of its streams
                            // have been read.
                            loader = null;
                            loadStep++;
                            break;
                        case 4:
                            spriteSheet = new Resource('p', 94, 16);
                            spriteSheet.close();
                            imageSet = new Resource('h', 14, 2);
                            imageSet.close();
                            gameScreen.imageBank = spriteSheet;
                            (Config.boxSheet = new Resource('m', 40, 40)).close();
                            gameScreen.mapCache = new Resource('b', 158, 158);
                            gameScreen.mapCache.close();
                            loadStep++;
                            break;
                        case 5:
                            gameScreen.fileCache = new Resource('d', 0, 0);
                            gameScreen.fileCache.close();
                            gameScreen.effectCache = new Resource('u', 92, 92);
                            gameScreen.effectCache.close();
                            gameScreen.uiCache = new Resource('s', 0, 0);
                            lookCount = 18;
                            gameScreen.uiCache.close();
                            gameScreen.looks = new Monster[lookCount];
                            for (int n = 0; n < lookCount; n++) {
                                gameScreen.looks[n] = new Monster(gameScreen.uiCache.getSprite(n + 45), n + 45, gameScreen);
                            }
                            loadStep++;
                            break;
                        case 6:
                            loadStep++;
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
                g.setColor(0xffffff);
                g.fillRect(75, 279, 92, 9);
                g.setColor(0x101230);
                // The bar is 90 * loadStep / 7 pixels wide: 38 after step 3 and the full 90 at
                // step 7.
                g.fillRect(76, 280, 90 * loadStep / 7, 7);
                return;
            }
            case 2: {
                // Keeps the title timer above its 120-frame threshold while the menu is shown.
                stateTimer = 240;
                g.drawImage(imageSet.getImage(4), 120, 0, 17);
                frameCount++;
                // dir stays -1 unless a select key (-6, -5 or 53) is pressed; then it takes the
                // highlighted entry. Keys 56 and -2 move to the next entry, and 50 and -1 to the
                // previous one.
                int dir = -1;
                switch (Screen.key) {
                    case -6:
                    case -5:
                    case 53:
                        dir = menuIndex;
                        break;
                    case -2:
                    case 56:
                        menuIndex = Screen.next(menuIndex, 6, true);
                        break;
                    case -1:
                    case 50:
                        menuIndex = Screen.prev(menuIndex, 6, true);
                        break;
                }
                switch (dir) {
                    case 0:
                        nextState = 22;
                        break;
                    // Entry 1 both requests top-level state 16 and puts the game screen into its
                    // state 17.
                    case 1:
                        nextState = 16;
                        gameScreen.setState(17);
                        break;
                    case 2:
                        nextState = 8;
                        break;
                    case 3:
                        nextState = 4;
                        break;
                    case 5:
                        Screen.exit();
                        break;
                    case 4:
                        // Entry 4 resets Counter, switches the scene manager to scene 6 and
                        // returns before drawing the menu this frame.
                        Counter.value = 0;
                        sceneManager.scene = 6;
                        SceneManager.setMode(17413);
                        return;
                }
                int tmp = 0;
                // Java's % keeps the sign, so for menuIndex 0 this is -1 and becomes 5; the three
                // visible entries are then 5, 0 and 1.
                int left = (menuIndex - 1) % 6;
                if (left < 0) left += 6;
                int mid = menuIndex % 6;
                int right = (menuIndex + 1) % 6;
                // frameCount is already incremented, so the side entries slide out 3 pixels per
                // frame (3 to 21) over the first 7 frames, then sit 28 pixels from the middle.
                int offset = frameCount < 8 ? 3 * frameCount : 28;
                for (int j = 0; j < 3; j++) {
                    int yy = 244 + (j - 1) * offset;
                    tmp = 0;
                    switch (j) {
                        case 0:
                            tmp = left;
                            break;
                        case 1:
                            tmp = mid;
                            break;
                        case 2:
                            tmp = right;
                            break;
                    }
                    if (j == 1) {
                        // The middle entry uses images 59 to 64 and the side entries use images 52
                        // to 57 (anchor 3 is Graphics.HCENTER | Graphics.VCENTER).
                        g.drawImage(spriteSheet.getImage(tmp + 59), 120, yy + 14, 3);
                        continue;
                    }
                    g.drawImage(spriteSheet.getImage(tmp + 52), 120, yy + 14, 3);
                }
                return;
            }
            case 4: {
                // -7 returns to prevState. 54 (KEY_NUM6) or -4 moves to the next page, and 52
                // (KEY_NUM4) or -3 to the previous one, within 0..pageCount - 1.
                switch (Screen.key) {
                    case -7:
                        nextState = prevState;
                        break;
                    case -4:
                    case 54:
                        pageIndex = Screen.next(pageIndex, pageCount, false);
                        break;
                    case -3:
                    case 52:
                        pageIndex = Screen.prev(pageIndex, pageCount, false);
                        break;
                }
                gameScreen.drawBox(g, 0, 0, 240, 320);
                g.setColor(0x101230);
                // Page arrows on the left and right edges
                if (pageIndex > 0) {
                    g.drawLine(6, 160, 6, 154);
                    g.drawLine(5, 160, 2, 157);
                    g.drawLine(2, 157, 5, 154);
                }
                if (pageIndex < pageCount - 1) {
                    g.drawLine(233, 160, 233, 154);
                    g.drawLine(234, 160, 237, 157);
                    g.drawLine(237, 157, 234, 154);
                }
                int lineY = 7;
                int line = pageIndex << 4;
                for (int row = 0; row < 16 && line < textLength; row++, line++) {
                    g.drawString(textTable.get(line), 10, lineY, 20);
                    lineY += 18;
                }
                g.drawString(new StringBuffer().append("- ").append(pageIndex + 1).append("/").append(pageCount)
                        .append(" -").toString(), 120, 302, 17);
                showMessageRight("\u8fd4\u56de", 0x101230);
                return;
            }
            case 7:
                Screen.fillScreen(0x101230);
                // Select keys turn sound on at level 80 and -7 turns it off; either way the title
                // state (0) is requested.
                switch (Screen.key) {
                    case -6:
                    case -5:
                    case 53:
                        Screen.soundLevel = 80;
                        nextState = 0;
                        break;
                    case -7:
                        Screen.soundLevel = 0;
                        nextState = 0;
                        break;
                }
                gameScreen.player.drawFrame(g, 0, 142, 240, 38, false);
                g.setColor(0x101230);
                g.drawString("\u8981\u6253\u5f00\u97f3\u6548\u5417?", 120, 152, 17);
                // Anchors 36 and 40 are Graphics.BOTTOM | LEFT and BOTTOM | RIGHT, placing the two
                // labels in the bottom corners.
                drawOutlinedString(g, "\u6253\u5f00", 2, 317, 16170857, 9062144, 36);
                drawOutlinedString(g, "\u5173\u95ed", 237, 317, 16170857, 9062144, 40);
                break;
            case 16:
                // The game screen advances one update per paint, before it is drawn.
                gameScreen.update();
                gameScreen.render(g);
                return;
            case 22:
                gameScreen.drawSaveMenu(g, false);
                // tick advances once for each paint of the save menu.
                gameScreen.tick++;
        }
    }

    /**
     * Draws the volume panel and handles its keys. In state 8 it fills the background, and a
     * select key returns to prevState. In any other state a select key puts the game screen into
     * its state 14 instead. Both select paths restart the stateTitle loop.
     */
    public final void paintConfirm(Graphics g) {
        if (state == 8) {
            Screen.fillScreen(0x101230);
        }
        gameScreen.player.drawFrame(g, 0, 124, 240, 71, false);
        // The level moves in steps of 16 over 0..80, so soundLevel / 16 is 0 to 5 and the fifth
        // argument steps by 15: 0 at level 0, 75 at level 80.
        Screen.drawImagePart(spriteSheet.getImage(80), 105, 150 - 6, 0, 15 * (Screen.soundLevel / 16), 29, 15);
        g.drawImage(spriteSheet.getImage(76), 97, 150, 24);
        g.drawImage(spriteSheet.getImage(77), 142, 150, 20);
        drawOutlinedString(g, "\u786e\u5b9a", 2, 317, 16170857, 9062144, 36);
        switch (Screen.key) {
            case -6:
            case -5:
            case 53:
                if (state == 8) {
                    nextState = prevState;
                } else {
                    gameScreen.setState(14);
                }
                Screen.playLoop(stateTitle);
                break;
            case -3:
            case 52:
                // Each press lowers the level by 16, clamped to 0; the right keys raise it by 16,
                // clamped to 80, so 64 rises to 80 and then stays there.
                Screen.soundLevel -= 16;
                if (Screen.soundLevel < 0) {
                    Screen.soundLevel = 0;
                    return;
                }
                break;
            case -4:
            case 54:
                Screen.soundLevel += 16;
                if (Screen.soundLevel > 80) {
                    Screen.soundLevel = 80;
                    return;
                }
                break;
        }
    }

    /**
     * Does nothing while Player.isLocked() holds. Otherwise it adds one to an overall use counter
     * and one to a counter indexed by itemId, applies the item's effect and commits the records
     * through Screen.commit.
     */
    public final void useItem(int itemId) {
        if (Player.isLocked()) {
            return;
        }
        Screen.writeRecord(Screen.readRecord(180548, 0) + 1, 180548, 0);
        Screen.writeRecord(Screen.readRecord(180676, itemId) + 1, 180676, itemId);
        switch (itemId) {
            case 12:
                Player r = gameScreen.player;
                // The last weapon level rises by 3 only while it is below 99, so 90 becomes 93.
                if (r.weaponLevels[r.weaponLevels.length - 1] < 99) {
                    r.weaponLevels[r.weaponLevels.length - 1] += 3;
                }
                // Clearing statsReady before recalc makes the player's stats be computed again
                // from the new weapon level.
                r.statsReady = false;
                r.recalc();
                // For each of the five entries whose unitFlag is 1 and whose unitIndex is not
                // negative, attack and defense are copied again from the recalculated unit.
                for (int j = 0; j < 5; j++) {
                    int slot = r.unitIndex[j];
                    if (r.unitFlag[j] == 1 && slot >= 0) {
                        r.attack[j] = r.screen.units[slot].getAttack();
                        r.defense[j] = r.screen.units[slot].getDefense();
                    }
                }
                r.updateSlot(4);
                break;
            case 5:
                gameScreen.showMessage("\u73b0\u5728\u63099\u80fd\u4f7f\u7528\u8f7b\u529f\u4e86!", 2);
                break;
            case 6:
                // Every one of the eight party members whose flag is 1 gets one levelUp.
                for (int i = 0; i < 8; i++) {
                    if (gameScreen.player.partyFlags[i] == 1) {
                        gameScreen.units[i].levelUp();
                    }
                }
                gameScreen.showMessage("\u5168\u5458\u5347\u7ea7!", 2);
                break;
            case 7:
                gameScreen.showMessage("\u51fb\u8d25\u654c\u4eba\u7ecf\u9a8c\u52a0\u500d!", 2);
                break;
            case 8:
                gameScreen.showMessage("\u654c\u4eba\u6389\u843d\u7684\u91d1\u94b1\u589e\u52a0\u52304\u500d!", 2);
                break;
            case 9:
                gameScreen.showMessage("\u5b9d\u7269\u6389\u843d\u51e0\u7387\u589e\u52a0\u5230\u56db\u500d!", 2);
                break;
            case 3:
                gameScreen.showMessage("\u5f97\u5230\u4e09\u5343\u4e24\u767d\u94f6", 1);
                // Adds 3000 to the player's money directly.
                gameScreen.player.money += 3000;
                break;
            case 11:
                gameScreen.eventControl.apply();
                break;
            case 4:
                gameScreen.setState(18);
                break;
            // Items 1, 2 and 10 share item 11's handling; item 4 switches the game screen to its
            // state 18 instead.
            case 1:
            case 2:
            case 10:
                gameScreen.eventControl.apply();
                break;
            default:
                break;
        }
        Screen.commit();
    }

    /**
     * Bumps a separate completion counter, returns the scene manager to mode 0, then finishes the
     * item by id: 1 and 2 clear the event control, 10 and 11 apply it again. Records are committed
     * at the end as in useItem.
     */
    public final void useItemDone(int itemId) {
        Screen.writeRecord(Screen.readRecord(180612, 0) + 1, 180612, 0);
        SceneManager.setMode(0);
        switch (itemId) {
            case 1:
            case 2:
                gameScreen.eventControl.clear();
                break;
            case 10:
                gameScreen.eventControl.apply();
                break;
            case 11:
                gameScreen.eventControl.apply();
                break;
            case 12:
                gameScreen.setState(20);
                // Item 12 sets the game screen to state 20 and plays the options sound once.
                Screen.playOnce(stateOptions);
                break;
            default:
                break;
        }
        Screen.commit();
    }
}
