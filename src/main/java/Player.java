import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/** The party's goods, quests, battle and saved games, and the panels that draw them. */
public class Player {
    final GameScreen screen;
    Table itemNames;
    Table equipNames;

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

    // battle party: five slots, 4 the lead unit, 0..3 other party members; unitIndex -1 is an
    // empty slot; unitFlag 0 empty, 1 standing, 2 fallen; a slot's attack includes its
    // weaponLevels entry (feature 12 raises the lead's)
    int[] weaponLevels = new int[5];
    boolean statsReady;
    int[] unitIndex = new int[5];
    int[] unitFlag = new int[5];
    int[] attack = new int[5];
    int[] defense = new int[5];
    /** Experience of units 0..7 toward their next level, which takes level * 10. */
    int[] experience = new int[8];
    private int battleRecord;
    private int battlePhase; // 0 choosing an action, 1 choosing the target
    private int actor;
    private int battleCursor; // the action (0 attack, 1 defend) or the enemy's slot
    private boolean[] defending = new boolean[5];
    private int[] enemyHealth = new int[4];
    private String battleText = "";
    private final Random random = new Random();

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
    int weatherCount = 10;
    int[] weatherX = {12, 60, 108, 156, 204, 36, 84, 132, 180, 228};
    int[] weatherY = {10, 150, 40, 290, 80, 220, 20, 110, 250, 60};
    int[] weatherSize = {0, 1, 0, 1, 0, 1, 0, 1, 0, 1};

    public Player(GameScreen screen) {
        this.screen = screen;
    }

    /** The equipment table: a count byte, a type byte and a value short a piece, then six slot masks (shorts). */
    void readEquipment(DataInputStream in) throws IOException {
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

    /** Marks in recordFlags which of a record's four slots hold an enemy (bit n for slot n). */
    void initRecords() {
        for (int rec = 0; rec < recordCount; rec++) {
            recordFlags[rec] = 0;
            for (int slot = 0; slot < 4; slot++) {
                if (slotKind[(rec << 2) + slot] >= 0) recordFlags[rec] |= 1 << slot;
            }
        }
    }

    /** Takes attack and defense of the filled slots from their units, unless they are ready. */
    void recalc() {
        if (statsReady) return;
        for (int j = 0; j < 5; j++) {
            if (unitIndex[j] >= 0) {
                defense[j] = screen.units[unitIndex[j]].getDefense();
                updateSlot(j);
            }
        }
        statsReady = true;
    }

    /** A slot's attack: its unit's, plus the slot's weapon level. */
    void updateSlot(int slot) {
        if (unitIndex[slot] >= 0) {
            attack[slot] = screen.units[unitIndex[slot]].getAttack() + weaponLevels[slot];
        }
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
        return equipNames.get(id);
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
            screen.drawEquipName(getEquipField(entry, 0), getEquipField(entry, 2), getEquipField(entry, 3), 10, top + 8 + (i - first) * 18, 20);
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
            g.drawString(itemNames.get(item) + " x" + itemCounts[item], 10, 98 + (i - first) * 18, Graphics.TOP | Graphics.LEFT);
        }
        if (cursor < listEntries.length()) {
            char item = listEntries.charAt(cursor);
            g.drawString(itemNames.get(item), 180, 102, Graphics.TOP | Graphics.HCENTER);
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

    /**
     * Sets up the fight against the enemies of encounter record `record`: the lead unit in slot
     * 4 and up to four other party members in slots 0..3, each at full health, then state 3.
     */
    void startBattle(int record) {
        battleRecord = record;
        pendingUnlock = 0;
        int slot = 0;
        for (int j = 0; j < 5; j++) {
            unitIndex[j] = -1;
        }
        unitIndex[4] = screen.currentUnit;
        for (int u = 0; u < 8 && slot < 4; u++) {
            if (partyFlags[u] == 1 && u != screen.currentUnit) unitIndex[slot++] = u;
        }
        for (int j = 0; j < 5; j++) {
            unitFlag[j] = unitIndex[j] < 0 ? 0 : 1;
            defending[j] = false;
            if (unitIndex[j] >= 0) {
                screen.units[unitIndex[j]].health = screen.units[unitIndex[j]].computeHealth();
            }
        }
        for (int n = 0; n < 4; n++) {
            slotState[(record << 2) + n] = (byte) ((recordFlags[record] >> n & 1) == 0 ? 1 : 0);
            enemyHealth[n] = slotValue[(record << 2) + n];
        }
        statsReady = false;
        recalc();
        battlePhase = 0;
        battleCursor = 0;
        actor = nextStanding(-1);
        battleText = "";
        screen.setState(3);
    }

    /**
     * State 3: the enemies, the party and the actions. Up/down choose the action, then the
     * target; fire acts, the right soft key goes back from the target to the action. Once every
     * standing slot has acted, each standing enemy strikes the first standing slot.
     */
    void drawBattle(Graphics g) {
        int first = battleRecord << 2;
        if (screen.tick > 2) {
            switch (Screen.key) {
                case -1:
                case 50:
                    battleCursor = battlePhase == 0 ? Screen.prev(battleCursor, 2, true) : nextEnemy(battleCursor, 3);
                    break;
                case -2:
                case 56:
                    battleCursor = battlePhase == 0 ? Screen.next(battleCursor, 2, true) : nextEnemy(battleCursor, 1);
                    break;
                case -7:
                    battlePhase = 0;
                    battleCursor = 0;
                    break;
                case -6:
                case -5:
                case 53:
                    act();
                    if (screen.state != 3) return;
                    break;
            }
        }
        Screen.fillScreen(0x101230);
        screen.drawBox(g, 0, 0, 240, 110);
        for (int n = 0; n < 4; n++) {
            if (slotState[first + n] != 0) continue;
            if (battlePhase == 1 && n == battleCursor) highlight(g, 6, 8 + 24 * n, 228);
            g.setColor(0x101230);
            g.drawString(screen.enemyTable.get(slotKind[first + n]), 16, 10 + 24 * n, 20);
            g.drawString("生命" + enemyHealth[n], 224, 10 + 24 * n, 24);
        }
        screen.drawBoxPlain(g, 0, 110, 240, 30);
        g.setColor(0x101230);
        g.drawString(battleText, 120, 116, 17);
        screen.drawBox(g, 0, 140, 170, 150);
        for (int j = 0, y = 150; j < 5; j++) {
            if (unitIndex[j] < 0) continue;
            SaveData unit = screen.units[unitIndex[j]];
            if (j == actor) highlight(g, 6, y, 158);
            g.setColor(0x101230);
            g.drawString(screen.unitNames.get(unitIndex[j]), 12, y + 2, 20);
            g.drawString(unitFlag[j] == 1 ? "生命" + unit.health : "倒下", 160, y + 2, 24);
            y += 26;
        }
        screen.drawBox(g, 170, 140, 70, 150);
        if (battlePhase == 0) highlight(g, 176, 150 + 26 * battleCursor, 58);
        g.setColor(0x101230);
        g.drawString("攻击", 205, 152, 17);
        g.drawString("防御", 205, 178, 17);
        GameCanvas.showMessage("确定", 0xffffff);
        if (battlePhase == 1) GameCanvas.showMessageRight("返回", 0xffffff);
    }

    private static void highlight(Graphics g, int x, int y, int w) {
        g.setColor(0x5476a1);
        g.fillRect(x, y, w, 22);
        g.setColor(0x2a4c77);
        g.drawRect(x, y, w, 22);
    }

    /** The fire key: an action is chosen, or the chosen target is struck. */
    private void act() {
        int first = battleRecord << 2;
        String name = screen.unitNames.get(unitIndex[actor]);
        if (battlePhase == 0 && battleCursor == 0) {
            battlePhase = 1;
            battleCursor = nextEnemy(3, 1);
            return;
        }
        if (battlePhase == 0) {
            defending[actor] = true;
            battleText = name + "防御";
        } else {
            int hit = damage(attack[actor], 0);
            enemyHealth[battleCursor] -= hit;
            battleText = name + "攻击" + screen.enemyTable.get(slotKind[first + battleCursor]) + "，伤害" + hit;
            if (enemyHealth[battleCursor] <= 0) slotState[first + battleCursor] = 1;
            if (slotState[first + nextEnemy(battleCursor, 1)] != 0) {
                winBattle();
                return;
            }
        }
        battlePhase = 0;
        battleCursor = 0;
        actor = nextStanding(actor);
        if (actor >= 0) return;
        // the enemies' turn
        for (int n = 0; n < 4; n++) {
            int j = nextStanding(-1);
            if (slotState[first + n] != 0 || j < 0) continue;
            SaveData unit = screen.units[unitIndex[j]];
            int hit = damage(slotParam[first + n], defending[j] ? defense[j] * 2 : defense[j]);
            unit.health -= hit;
            battleText = screen.enemyTable.get(slotKind[first + n]) + "攻击" + screen.unitNames.get(unitIndex[j]) + "，伤害" + hit;
            if (unit.health <= 0) {
                unit.health = 0;
                unitFlag[j] = 2;
            }
        }
        actor = nextStanding(-1);
        if (actor < 0) {
            // the fallen party is offered feature 12; closing its page (useItemDone) ends the game
            screen.game.sceneManager.show(12, false, false);
            return;
        }
        for (int j = 0; j < 5; j++) {
            defending[j] = false;
        }
    }

    /** Damage of a blow: attack less defense, at least 1. */
    static int damage(int attack, int defense) {
        return Math.max(1, attack - defense);
    }

    /** The next standing party slot after `slot`, or -1. */
    private int nextStanding(int slot) {
        while (++slot < 5) {
            if (unitFlag[slot] == 1) return slot;
        }
        return -1;
    }

    /** The next standing enemy's slot, `step` (1 on, 3 back) at a time round the four; else `slot`. */
    private int nextEnemy(int slot, int step) {
        for (int n = 1; n <= 4; n++) {
            int next = (slot + step * n) & 3;
            if (slotState[(battleRecord << 2) + next] == 0) return next;
        }
        return slot;
    }

    /**
     * The gains of a won fight into results, then state 34: experience (the enemies' health,
     * doubled with feature 7) for each standing unit, money (recordValue, four times with
     * feature 8), and the treasure item recordKind (1 in 4, always with feature 9). The experience
     * also trains each standing unit's learned training skill, up to 99.
     */
    private void winBattle() {
        int exp = 0;
        for (int n = 0; n < 4; n++) {
            if ((recordFlags[battleRecord] >> n & 1) != 0) exp += slotValue[(battleRecord << 2) + n];
        }
        if (bought(7)) exp *= 2;
        int gold = recordValue[battleRecord];
        if (bought(8)) gold *= 4;
        money += gold;
        for (int i = 0; i < 4; i++) {
            results[i].setLength(0);
        }
        results[0].append("获得经验").append(exp);
        results[1].append("获得银两").append(gold);
        int item = recordKind[battleRecord];
        if (item >= 0 && random.nextInt(4) < (bought(9) ? 4 : 1)) {
            addItem(item, 1);
            results[2].append("得到").append(itemNames.get(item));
        }
        for (int j = 0; j < 5; j++) {
            if (unitFlag[j] != 1) continue;
            SaveData unit = screen.units[unitIndex[j]];
            int skill = unit.trainingSkill;
            if (skill >= 0 && unit.skillLevels[skill] > 0) {
                unit.skillExp[skill] = (short) Math.min(unit.skillExp[skill] + exp, 99);
            }
            if (gainExperience(unitIndex[j], exp)) {
                results[3].append(screen.unitNames.get(unitIndex[j])).append(' ');
            }
        }
        if (results[3].length() != 0) results[3].append("升级");
        screen.setState(34);
    }

    /**
     * Adds experience to a unit and raises it a level (SaveData.levelUp) for each level * 10 of
     * it, up to 99. At level 15 (30) while feature 10 (11) is not bought it stops there and asks
     * for the feature: pendingUnlock 1 (2). Returns whether the unit rose.
     */
    boolean gainExperience(int u, int exp) {
        SaveData unit = screen.units[u];
        boolean rose = false;
        experience[u] += exp;
        while (unit.level < 99 && experience[u] >= unit.level * 10) {
            if (unit.level == 15 && !bought(10) || unit.level == 30 && !bought(11)) {
                pendingUnlock = unit.level == 15 ? 1 : 2;
                break;
            }
            experience[u] -= unit.level * 10;
            unit.levelUp();
            rose = true;
        }
        return rose;
    }

    /** Whether paid feature `id` is bought. */
    private static boolean bought(int id) {
        return Screen.readRecord(180676, id) > 0;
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
        g.drawString(screen.questNames.get(questList.charAt(questCursor)) + "事件", 120, 54, Graphics.TOP | Graphics.HCENTER);
        screen.drawText(g, questInfo, 19, 84, 0x101230, false, screen.lineLengths[0]);
        GameCanvas.showMessageRight("返回", 0x101230);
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
                    addItem(a, b);
                    nextResult().append("得到").append(itemNames.get(a)).append("X").append(b);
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
                case Clock.LEARN:
                    screen.units[a].skillLevels[b] = 1;
                    nextResult().append(screen.unitNames.get(a)).append("学会").append(screen.statNames.get(b));
                    break;
                }
            }
        }
    }

    /** Gives count of an item; stacks stop at 99, as everywhere items are given. */
    private void addItem(int item, int count) {
        itemCounts[item] = Math.min(itemCounts[item] + count, 99);
    }

    /** The first empty result line; the last one when all are used. */
    private StringBuffer nextResult() {
        int i = 0;
        while (i < results.length - 1 && results[i].length() != 0) {
            i++;
        }
        return results[i];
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
        for (int u = 0; u < 8; u++) {
            experience[u] = io(experience[u]);
        }
        for (int j = 0; j < 5; j++) {
            weaponLevels[j] = io(weaponLevels[j]);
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

    /**
     * A new or loaded game: no quest known yet, no experience, and no script left running from the
     * last game.
     */
    void resetProgress() {
        for (int i = 0; i < questStates.length; i++) {
            questStates[i] = 0;
        }
        for (int u = 0; u < 8; u++) {
            experience[u] = 0;
        }
        screen.eventControl.running = false;
    }

    /** Nothing left over on the screens from the last game: no results, purchase or message. */
    void initState() {
        clearMessages();
        messageShowing = false;
    }
}
