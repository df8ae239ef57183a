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

    void drawBattle(Graphics g) {
    }

    void drawQuestInfo(Graphics g) {
    }

    void clearMessages() {
    }

    void applyEvents(int kind, int scene) {
    }

    /**
     * Writes the game into save slot 0..2 of the record memory and commits it. Besides the fixed
     * addresses (1 slot used, 3553 levels, 5761 appearances, 28609 party flags) a slot keeps its
     * ints from SLOT_BASE + slot * SLOT_SIZE.
     */
    void saveGame(int slot) {
        loadSlot = slot;
        saving = true;
        transfer();
        Screen.writeRecord(1, 1, slot);
        Screen.commit();
    }

    /**
     * From the load menu: a used slot is remembered and state 26 opens. From state 26, once its
     * screen is shown (its argument is always 0): the remembered slot is read back and the player
     * put on its map.
     */
    void loadGame(int slot) {
        if (screen.state != 26) {
            if (Screen.readRecord(1, slot) != 1) return;
            loadSlot = slot;
            screen.mapLoaded = false;
            screen.setState(26);
            GameCanvas.setNextState(16);
            return;
        }
        screen.resetData();
        saving = false;
        int map = transfer();
        SaveData lead = screen.units[screen.currentUnit];
        screen.loadScene(map, lead.getX() / Monster.tileWidth, lead.getY() / Monster.tileHeight);
        screen.setState(0);
    }

    static final int SLOT_BASE = 30000;
    static final int SLOT_SIZE = 40000;
    private int loadSlot;
    private boolean saving;
    private int saveIndex;

    /** Saves or loads one int at an address; the value stored there is returned. */
    private int io(int value, int base, int index) {
        if (saving) Screen.writeRecord(value, base, index);
        return Screen.readRecord(base, index);
    }

    /** Saves or loads the next int of the slot's own range. */
    private int io(int value) {
        return io(value, SLOT_BASE + loadSlot * SLOT_SIZE, saveIndex++);
    }

    /** Saves or loads the whole game state of loadSlot; returns the map id. */
    private int transfer() {
        int slot = loadSlot;
        saveIndex = 0;
        for (int u = 0; u < 38; u++) {
            SaveData unit = screen.units[u];
            unit.appearance = io(unit.appearance, 5761, u + slot * 38);
            if (u < 8) {
                unit.level = io(unit.level, 3553, u + (slot << 3));
                partyFlags[u] = io(partyFlags[u], 28609, u + (slot << 3));
                partyJoined[u] = io(partyJoined[u]);
            } else {
                unit.level = io(unit.level);
            }
            unit.active = io(unit.active ? 1 : 0) == 1;
            unit.health = io(unit.health);
            unit.energy = io(unit.energy);
            unit.facing = io(unit.facing);
            unit.setX(io(unit.getX()));
            unit.setY(io(unit.getY()));
            unit.setLayer(io(unit.getLayer()));
            for (int i = 0; i < 6; i++) {
                unit.equipIds[i] = (short) io(unit.equipIds[i]);
                unit.equipExtra[i] = (short) io(unit.equipExtra[i]);
                unit.equipPlus[i] = (short) io(unit.equipPlus[i]);
                unit.equipGrade[i] = (short) io(unit.equipGrade[i]);
            }
            for (int i = 0; i < 8; i++) {
                unit.skillLevels[i] = io(unit.skillLevels[i]);
                unit.skillExp[i] = (short) io(unit.skillExp[i]);
            }
            unit.trainingSkill = (short) io(unit.trainingSkill);
        }
        screen.currentUnit = io(screen.currentUnit);
        money = io(money);
        weatherType = io(weatherType);
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = io(itemCounts[i]);
        }
        equipData.setLength(io(equipData.length()));
        for (int i = 0; i < equipData.length(); i++) {
            equipData.setCharAt(i, (char) io(equipData.charAt(i)));
        }
        for (int i = 0; i < questStates.length; i++) {
            questStates[i] = io(questStates[i]);
        }
        for (int i = 0; i < 100; i++) {
            screen.eventControl.vars[i] = io(screen.eventControl.vars[i]);
        }
        for (int i = 0; i < 64; i++) {
            Config.varsA[i] = (short) io(Config.varsA[i]);
            Config.varsB[i] = (short) io(Config.varsB[i]);
        }
        return io(Config.mapId);
    }

    void resetProgress() {
    }

    void initState() {
    }
}
