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
    int weatherCount = 10;
    int[] weatherX = {12, 60, 108, 156, 204, 36, 84, 132, 180, 228};
    int[] weatherY = {10, 150, 40, 290, 80, 220, 20, 110, 250, 60};
    int[] weatherSize = {0, 1, 0, 1, 0, 1, 0, 1, 0, 1};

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

    void drawBattle(Graphics g) {
    }

    void drawQuestInfo(Graphics g) {
    }

    void clearMessages() {
    }

    void applyEvents(int kind, int scene) {
    }

    void saveGame(int slot) {
    }

    void loadGame(int slot) {
    }

    void resetProgress() {
    }

    void initState() {
    }
}
