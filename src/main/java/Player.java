import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/** The party's goods, quests, battle and saved games, and the panels that draw them. */
public class Player {
    final GameScreen screen;
    Table dialogTable;
    Table dialogTextTable;

    // encounter records
    int recordCount;
    byte[] slotKind;
    short[] slotValue;
    byte[] slotParam;
    byte[] slotState;
    byte[] slotExtra;
    int[] recordFlags;
    byte[] recordKind;
    short[] recordValue;

    // battle party
    int[] weaponLevels = new int[5];
    boolean statsReady;
    int[] unitIndex = new int[5];
    int[] unitFlag = new int[5];
    int[] attack = new int[5];
    int[] defense = new int[5];

    int money;
    static int[] equipValues = new int[0];
    static int[] itemValues = new int[0];
    int[] itemCounts = new int[0];
    int itemTypeCount;
    int[] counters = new int[4];
    int[] partyFlags = new int[8];
    int[] partyJoined = new int[8];
    int[] slotTypes = new int[6];
    StringBuffer equipData = new StringBuffer();
    StringBuffer listEntries = new StringBuffer();
    int listCursor;
    int listScroll;
    int listTick;
    char chosenEntry;
    int forgeIndex;
    int forgeCost;

    int[] questStates = new int[0];
    StringBuffer questList = new StringBuffer();
    int questCursor;
    int questCount;
    int questPages;
    int questPage;
    String questInfo;

    StringBuffer[] results = {new StringBuffer(), new StringBuffer(), new StringBuffer(), new StringBuffer()};
    int pendingUnlock;
    boolean messageShowing;

    int weatherType;
    int weatherCount;
    int[] weatherX = new int[0];
    int[] weatherY = new int[0];
    int[] weatherSize = new int[0];

    public Player(GameScreen screen) {
        this.screen = screen;
    }

    void readPlayer(DataInputStream in) throws IOException {
    }

    void readItems(DataInputStream in) throws IOException {
    }

    void initRecords() {
    }

    void recalc() {
    }

    void updateSlot(int slot) {
    }

    static boolean isLocked() {
        return false;
    }

    static boolean isResetBlocked() {
        return false;
    }

    static boolean isLoadBlocked() {
        return false;
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static int nextMember(int index, int[] flags, int a, int b) {
        return index;
    }

    static int prevMember(int index, int[] flags, int a, int b) {
        return index;
    }

    static int scale(int max, int value, int size) {
        return value * size / max;
    }

    void listItems(int[] counts) {
    }

    void listEquips(int unit, int mask) {
    }

    void loadShop(int shopType, int slotIndex) {
    }

    void addEquip(int id, int plus, int grade) {
    }

    void removeEquip(int entry) {
    }

    int getEquipField(int entry, int field) {
        return 0;
    }

    String getEquipName(int id) {
        return "";
    }

    /** A panel: the fill with a one-pixel border, framed panels with a second, inner border. */
    void drawFrame(Graphics g, int x, int y, int w, int h, boolean framed) {
        g.setColor(0xf0e6c8);
        g.fillRect(x, y, w, h);
        g.setColor(0x2a4c77);
        g.drawRect(x, y, w - 1, h - 1);
        if (framed) {
            g.setColor(0x5476a1);
            g.drawRect(x + 2, y + 2, w - 5, h - 5);
        }
    }

    void drawNumber(String s, int x, int y) {
    }

    void drawEquipInfo(Graphics g, int x, int y, int id, int plus, int grade) {
    }

    void drawEquipList(int top, Graphics g, int cursor) {
    }

    void drawItemList(Graphics g, int cursor) {
    }

    void startBattle(int record) {
        screen.setState(3);
    }

    void drawBattle(Graphics g) {
    }

    void drawQuestInfo(Graphics g) {
    }

    /** Empties the result lines that state 34 shows, and asks for no purchase. */
    void clearMessages() {
        for (int i = 0; i < results.length; i++) {
            results[i].setLength(0);
        }
        pendingUnlock = 0;
    }

    private static final String[] QUEST_NEWS = {"", "接到新任务", "任务有了进展", "完成了任务"};

    /**
     * Applies the events that Clock's schedule names for this kind of moment and id (kind 2: the
     * scene whose dialogue ended), each told in a line of results.
     */
    void applyEvents(int kind, int id) {
        for (int w = 0; w < Clock.whenKind.length; w++) {
            if (Clock.whenKind[w] != kind || Clock.whenId[w] != id) {
                continue;
            }
            for (int e = Clock.firstEvent[w]; e < Clock.firstEvent[w] + Clock.eventCount[w]; e++) {
                int a = Clock.eventA[e];
                int b = Clock.eventB[e];
                switch (Clock.eventType[e]) {
                case Clock.MONEY:
                    money += a;
                    nextResult().append("得到").append(a).append("两银子");
                    break;
                case Clock.ITEM:
                    // stacks stop at 99, as everywhere items are given
                    itemCounts[a] = Math.min(itemCounts[a] + b, 99);
                    nextResult().append("得到").append(dialogTable.get(a)).append("X").append(b);
                    break;
                case Clock.EQUIP:
                    addEquip(a, b, 0);
                    nextResult().append("得到+").append(b).append(" ").append(getEquipName(a));
                    break;
                case Clock.QUEST:
                    questStates[a] = b;
                    nextResult().append(QUEST_NEWS[b]);
                    break;
                case Clock.MEMBER:
                    partyFlags[a] = 1;
                    partyJoined[a] = 1;
                    nextResult().append(screen.unitNames.get(a)).append("加入了队伍");
                    break;
                }
            }
        }
    }

    /** The first empty result line; the last one when all are used. */
    private StringBuffer nextResult() {
        int i = 0;
        while (i < results.length - 1 && results[i].length() != 0) {
            i++;
        }
        return results[i];
    }

    void saveGame(int slot) {
    }

    void loadGame(int slot) {
    }

    /** A new or loaded game: no quest known yet, and no script left running from the last game. */
    void resetProgress() {
        for (int i = 0; i < questStates.length; i++) {
            questStates[i] = 0;
        }
        screen.eventControl.running = false;
    }

    /** Nothing left over on the screens from the last game: no results, purchase or message. */
    void initState() {
        clearMessages();
        messageShowing = false;
    }
}
