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
    /** Base values of the equipment (r/2) and the items (r/11); GameScreen's prices grow from them. */
    static int[] equipValues = new int[0];
    static int[] itemValues = new int[0];
    /** Each equipment id's type, 0..10: listEquips masks match bit (1 << type). */
    int[] equipTypes = new int[0];
    /** shopStocks[shopType][slotIndex]: the ids a shop sells, one char each (r/11). */
    String[][] shopStocks = new String[5][];
    int[] itemCounts = new int[0];
    int itemTypeCount;
    int[] counters = new int[4];
    int[] partyFlags = new int[8];
    int[] partyJoined = new int[8];
    /** Per equipment slot, the mask of the equipment types it takes. */
    int[] slotTypes = new int[6];
    /** The owned equipment not worn: four chars an entry (id, extra, plus, grade); extra is 0. */
    StringBuffer equipData = new StringBuffer();
    /** The list a screen shows: item or equipment ids, or equipData entry numbers. */
    StringBuffer listEntries = new StringBuffer();
    int listCursor;
    int listScroll;
    int listTick;
    char chosenEntry;
    int forgeIndex;
    int forgeCost;

    int[] questStates = new int[3];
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

    /** The equipment table: a count byte, a type byte and a value short a piece, then six slot masks (shorts). */
    void readPlayer(DataInputStream in) throws IOException {
        int count = in.readByte();
        equipTypes = new int[count];
        equipValues = new int[count];
        for (int i = 0; i < count; i++) {
            equipTypes[i] = in.readByte();
            equipValues[i] = in.readShort();
        }
        for (int i = 0; i < 6; i++) {
            slotTypes[i] = in.readShort();
        }
    }

    /**
     * The item table: a count byte and a value short an item; then for each shop type 0..4 a count
     * byte of stocks, each a length byte and that many id bytes.
     */
    void readItems(DataInputStream in) throws IOException {
        itemTypeCount = in.readByte();
        itemCounts = new int[itemTypeCount];
        itemValues = new int[itemTypeCount];
        for (int i = 0; i < itemTypeCount; i++) {
            itemValues[i] = in.readShort();
        }
        for (int type = 0; type < 5; type++) {
            shopStocks[type] = new String[in.readByte()];
            for (int n = 0; n < shopStocks[type].length; n++) {
                char[] ids = new char[in.readByte()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = (char) in.readByte();
                }
                shopStocks[type][n] = new String(ids);
            }
        }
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

    /**
     * The next unit after index, wrapping, whose flag lies in low..high (the party: 1..127); index
     * itself when no other does.
     */
    static int nextMember(int index, int[] flags, int low, int high) {
        return stepMember(index, flags, low, high, 1);
    }

    /** As nextMember, stepping backwards. */
    static int prevMember(int index, int[] flags, int low, int high) {
        return stepMember(index, flags, low, high, flags.length - 1);
    }

    private static int stepMember(int index, int[] flags, int low, int high, int step) {
        for (int i = (index + step) % flags.length; i != index; i = (i + step) % flags.length) {
            if (flags[i] >= low && flags[i] <= high) {
                return i;
            }
        }
        return index;
    }

    static int scale(int max, int value, int size) {
        return value * size / max;
    }

    /** Lists the ids of the items the party has one or more of. */
    void listItems(int[] counts) {
        listEntries.setLength(0);
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > 0) {
                listEntries.append((char) i);
            }
        }
    }

    /**
     * Lists the equipData entries whose type bit is in mask: a slot's mask (slotTypes), 1023 the
     * gear (types 0..9), 1024 the treasures (type 10). unit is the member the list is for, -1 for
     * none; every member can wear every piece, so only the mask sorts.
     */
    void listEquips(int unit, int mask) {
        listEntries.setLength(0);
        for (int entry = 0; entry < equipData.length() >> 2; entry++) {
            if ((1 << equipTypes[getEquipField(entry, 0)] & mask) != 0) {
                listEntries.append((char) entry);
            }
        }
        listTick = 0;
    }

    /**
     * A shop's list: shop types 0, 3 and 4 sell equipment ids and type 1 item ids, from stock
     * slotIndex of that type; type 2 buys the party's equipment, listing every entry.
     */
    void loadShop(int shopType, int slotIndex) {
        if (shopType == 2) {
            listEquips(-1, 2047);
        } else {
            listEntries.setLength(0);
            listEntries.append(shopStocks[shopType][slotIndex]);
        }
    }

    void addEquip(int id, int plus, int grade) {
        equipData.append((char) id).append((char) 0).append((char) plus).append((char) grade);
    }

    void removeEquip(int entry) {
        equipData.delete(entry << 2, (entry << 2) + 4);
    }

    /** Field 0..3 (id, extra, plus, grade) of an equipData entry. */
    int getEquipField(int entry, int field) {
        return equipData.charAt((entry << 2) + field);
    }

    String getEquipName(int id) {
        return dialogTextTable.get(id);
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

    /** A number at x, y (its top left) in the text colour. */
    void drawNumber(String s, int x, int y) {
        Screen.graphics.setColor(0x101230);
        Screen.graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** One piece's name, plus, grade and price, in the 120 px wide panel at x, y; nothing for none. */
    void drawEquipInfo(Graphics g, int x, int y, int id, int plus, int grade) {
        if (id < 0) {
            return;
        }
        g.setColor(0x101230);
        g.drawString(getEquipName(id), x + 60, y + 12, Graphics.TOP | Graphics.HCENTER);
        g.drawString("强化 +" + plus, x + 12, y + 36, Graphics.TOP | Graphics.LEFT);
        g.drawString("品级 " + grade, x + 12, y + 54, Graphics.TOP | Graphics.LEFT);
        g.drawString("价格 " + GameScreen.equipPrice(id, plus, grade), x + 12, y + 72, Graphics.TOP | Graphics.LEFT);
    }

    /** The listed equipData entries from top down, and the chosen one's panel on the right. */
    void drawEquipList(int top, Graphics g, int cursor) {
        int first = scrollTo(g, top, cursor);
        for (int i = first; i < listEntries.length() && i < first + rows(top); i++) {
            char entry = listEntries.charAt(i);
            screen.drawFloatText(getEquipField(entry, 0), getEquipField(entry, 2), getEquipField(entry, 3), 10, top + 8 + (i - first) * 18, 20);
        }
        if (cursor < listEntries.length()) {
            char entry = listEntries.charAt(cursor);
            drawEquipInfo(g, 120, top, getEquipField(entry, 0), getEquipField(entry, 2), getEquipField(entry, 3));
        }
    }

    /** The listed item ids with the counts owned, and the chosen one's name, count and price. */
    void drawItemList(Graphics g, int cursor) {
        int first = scrollTo(g, 90, cursor);
        g.setColor(0x101230);
        for (int i = first; i < listEntries.length() && i < first + rows(90); i++) {
            char item = listEntries.charAt(i);
            g.drawString(dialogTable.get(item) + " x" + itemCounts[item], 10, 98 + (i - first) * 18, Graphics.TOP | Graphics.LEFT);
        }
        if (cursor < listEntries.length()) {
            char item = listEntries.charAt(cursor);
            g.drawString(dialogTable.get(item), 180, 102, Graphics.TOP | Graphics.HCENTER);
            g.drawString("数量 " + itemCounts[item], 132, 126, Graphics.TOP | Graphics.LEFT);
            g.drawString("价格 " + GameScreen.itemPrice(item), 132, 144, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Rows of 18 px that fit a list from top to the bar at 284. */
    private static int rows(int top) {
        return (284 - top - 16) / 18;
    }

    /** Moves listScroll so the cursor's row shows, marks that row, and gives the first row shown. */
    private int scrollTo(Graphics g, int top, int cursor) {
        if (cursor < listScroll) {
            listScroll = cursor;
        } else if (cursor >= listScroll + rows(top)) {
            listScroll = cursor - rows(top) + 1;
        }
        if (cursor < listEntries.length()) {
            g.setColor(0x5476a1);
            g.fillRect(4, top + 8 + (cursor - listScroll) * 18, 112, 18);
        }
        return listScroll;
    }

    void drawBattle(Graphics g) {
    }

    /** State 33: the chosen quest's name and its text as drawQuestList wrapped it; back to the list. */
    void drawQuestInfo(Graphics g) {
        if (Screen.key == -7) {
            screen.setState(12);
            return;
        }
        g.drawImage(screen.game.imageSet.getImage(5), 0, 0, 20);
        screen.drawBox(g, 0, 40, 240, 240);
        g.setColor(0x101230);
        g.drawString(screen.eventText.get(questList.charAt(questCursor)) + "事件", 120, 54, Graphics.TOP | Graphics.HCENTER);
        screen.drawText(g, questInfo, 19, 84, 0x101230, false, screen.lineLengths[0]);
        GameCanvas.showMessageRight("返回", 0x101230);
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
