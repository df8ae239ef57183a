/*
 * Checks the field menu and the party screens opened from it (equipment, inventory, skills,
 * quests, forge, system menu and shop), together with Player's equipment records and the price
 * formulas. start builds a Host, clears the game data and sets money and sound to zero. open then
 * shows a GameScreen state under canvas state 16 for three frames before any key is pressed. Each
 * piece of equipment is four characters in equipData: its id, a field addEquip leaves at 0, its
 * plus and its grade. listEntries holds indexes into a list, one character each.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class PartyTest {
    private Host host;
    private GameScreen gs;
    private Player p;

    /** A fresh game behind the licence, with nothing owned. */
    private void start() throws Exception {
        host = new Host();
        gs = host.gameScreen();
        gs.resetData();
        p = gs.player;
        p.money = 0;
        Screen.soundLevel = 0;
    }

    /** Opens a game screen state as the program shows it. */
    private void open(int state) {
        // Canvas state 16 runs the game screen, so the frames show the state just set, and keys
        // are pressed only after these three frames.
        gs.setState(state);
        GameCanvas.setNextState(16);
        host.frames(3);
    }

    private void shop(int type) {
        // The tests use type 0 to sell equipment, 1 for items and 2 for buying back the player's
        // own pieces. Pieces sold get weaponLevel as their grade, as the "\0\0\5\1" result in the
        // shop test shows.
        gs.shopType = type;
        gs.slotIndex = 0;
        gs.weaponLevel = 1;
        open(16);
    }

    @Test
    public void fieldMenuStepsSixIconsOpensScreensAndGoesBack() throws Exception {
        // The six icons open states 9 to 14 starting from the first icon. Two RIGHT presses reach
        // the skills screen, LEFT wraps to the system menu, and the right soft key goes back to
        // state 0.
        start();
        open(8);
        host.press(Host.RIGHT).press(Host.RIGHT).press(Host.FIRE);
        assertEquals(11, gs.state);
        open(8);
        host.press(Host.LEFT).press(Host.FIRE);
        assertEquals(14, gs.state);
        open(8);
        host.press(Host.SOFT_RIGHT);
        assertEquals(0, gs.state);
    }

    @Test
    public void equippingSwapsThePieceWithTheInventory() throws Exception {
        start();
        // Unit 0 wears piece 1 at plus 1 and grade 0 in slot 0. partyFlags[3] adds member 3 to the
        // party, so RIGHT passes over members 1 and 2.
        gs.units[0].equipIds[0] = 1;
        gs.units[0].equipPlus[0] = 1;
        gs.units[0].equipGrade[0] = 0;
        p.partyFlags[3] = 1;
        p.addEquip(3, 0, 0);
        p.addEquip(7, 2, 1);
        int attack = gs.units[0].getAttack();
        open(9);
        host.press(Host.RIGHT);
        assertEquals(3, gs.selectedUnit);
        // RIGHT from member 3 wraps back to 0, and FIRE opens the list for slot 0, where only
        // piece 7 fits.
        host.press(Host.RIGHT).press(Host.FIRE).frames(3);
        assertEquals(35, gs.state);
        assertEquals("only the weapon fits slot 0", 1, p.listEntries.length());
        // The swap puts the worn piece back into the inventory as (1,0,1,0), after the remaining
        // piece 3, and the attack rises by 9.
        host.press(Host.FIRE);
        assertEquals(9, gs.state);
        assertEquals(7, gs.units[0].equipIds[0]);
        assertEquals(2, gs.units[0].equipPlus[0]);
        assertEquals(1, gs.units[0].equipGrade[0]);
        assertEquals("\3\0\0\0\1\0\1\0", p.equipData.toString());
        assertEquals("the stats shown change", attack + 9, gs.units[0].getAttack());
    }

    @Test
    public void inventoryHasThreeTabsThatScroll() throws Exception {
        start();
        // The item tab lists only owned indexes, so counts at 0 and 4 give "\0\4". Of the twelve
        // pieces, with ids 0 to 6 repeating, eleven go on the equipment tab and the id 6 piece,
        // entry 6, goes on the treasure tab.
        p.itemCounts[0] = 2;
        p.itemCounts[4] = 1;
        for (int i = 0; i < 12; i++) p.addEquip(i % 7, 0, 0);
        open(10);
        assertEquals("\0\4", p.listEntries.toString());
        host.press(Host.RIGHT);
        assertEquals(11, p.listEntries.length());
        // Nine DOWN presses scroll the list by one. The two UP presses then move the cursor inside
        // the view and leave the scroll unchanged.
        for (int i = 0; i < 9; i++) host.press(Host.DOWN);
        assertEquals(1, p.listScroll);
        host.press(Host.UP).press(Host.UP);
        assertEquals(1, p.listScroll);
        host.press(Host.RIGHT);
        assertEquals("the treasure, entry 6", "\6", p.listEntries.toString());
    }

    @Test
    public void skillsLearnedInAScenesEventsTrainWhenChosenInWonBattlesUpToNinetyNine() throws Exception {
        start();
        // The rest of the test shows that these events taught skill 0 to unit 0 and skill 1 to
        // unit 1.
        p.applyEvents(2, 4);
        assertEquals("主角学会剑法 同伴甲学会刀法", p.results[2] + " " + p.results[3]);
        open(11);
        // Choosing a skill that has not been learned leaves trainingSkill at -1.
        host.press(Host.DOWN).press(Host.FIRE);
        assertEquals("only a learned skill is chosen", -1, gs.units[0].trainingSkill);
        host.press(Host.UP).press(Host.FIRE);
        assertEquals(0, gs.units[0].trainingSkill);
        host.press(Host.RIGHT).press(Host.DOWN).press(Host.FIRE);
        assertEquals(1, gs.units[1].trainingSkill);
        // With skill 1 at 80 and every attack at 99, four FIRE presses win the battle and end at
        // state 34. Unit 0 gains the battle's 40, while unit 1's skill stops at 99.
        gs.units[1].skillExp[1] = 80;
        p.startBattle(0);
        host.frames(3);
        Arrays.fill(p.attack, 99);
        host.press(Host.FIRE).press(Host.FIRE).press(Host.FIRE).press(Host.FIRE);
        assertEquals(34, gs.state);
        assertEquals("the battle's 40, and the cap", "40 99", gs.units[0].skillExp[0] + " " + gs.units[1].skillExp[1]);
    }

    @Test
    public void questsListStatesOneAndTwoAndShowTheirText() throws Exception {
        start();
        // Quests in states 1 and 2 are listed and the one in state 3 is not, so the count is 2.
        // DOWN then reaches quest 2, whose text state 33 shows.
        p.questStates = new int[] {1, 3, 2};
        open(12);
        assertEquals(2, p.questCount);
        host.press(Host.DOWN).press(Host.FIRE).frames(2);
        assertEquals(33, gs.state);
        assertEquals(gs.questText.get(2), p.questInfo);
        host.press(Host.SOFT_RIGHT);
        assertEquals(12, gs.state);
        // When no quest is listed, FIRE does nothing and the screen stays at 12.
        p.questStates = new int[3];
        open(12);
        host.press(Host.FIRE);
        assertEquals(0, p.questCount);
        assertEquals(12, gs.state);
    }

    @Test
    public void forgeRaisesTheGradeForItsCost() throws Exception {
        start();
        p.addEquip(1, 1, 0);
        p.money = 128;
        open(13);
        // FIRE asks for confirmation (37), and the right soft key backs out to the forge.
        host.press(Host.FIRE);
        assertEquals(37, gs.state);
        host.press(Host.SOFT_RIGHT);
        assertEquals(13, gs.state);
        // Raising the grade to 1 costs 18 + 10 + 100 = 128, exactly the money held, so confirming
        // leaves 0. Opening the forge again then finds too little money and shows the shortage
        // text in state 2.
        host.press(Host.FIRE);
        assertEquals("18 + 10 + 100 at grade 1", 128, p.forgeCost);
        host.press(Host.FIRE);
        assertEquals(1, p.getEquipField(0, 3));
        assertEquals(0, p.money);
        open(13);
        host.press(Host.FIRE);
        assertEquals(2, gs.state);
        assertEquals("你的银子不够", Host.field(gs, "currentText"));
    }

    @Test
    public void shopSellsEquipmentAtPlusFiveAndWeaponLevel() throws Exception {
        start();
        p.money = 160;
        shop(0);
        // The first piece is sold at plus 5 with grade 1 for 8 + 50 + 100 = 158, which leaves 2.
        // The second attempt fails, so equipData keeps a single four-character entry.
        host.press(Host.FIRE).press(Host.FIRE);
        assertEquals("\0\0\5\1", p.equipData.toString());
        assertEquals("160 - (8 + 50 + 100)", 2, p.money);
        shop(0);
        host.press(Host.FIRE).press(Host.FIRE);
        assertEquals("你的银子不够", Host.field(gs, "currentText"));
        assertEquals(4, p.equipData.length());
    }

    @Test
    public void systemMenuSetsSoundAndRestsToTheMainMenu() throws Exception {
        start();
        open(14);
        // DOWN and FIRE open the sound entry, RIGHT raises the level from 0 to 16, and FIRE
        // returns to the system menu. Two DOWN presses then reach the entry whose two FIRE presses
        // go to the main menu.
        host.press(Host.DOWN).press(Host.FIRE).press(Host.RIGHT).press(Host.FIRE);
        assertEquals(16, Screen.soundLevel);
        assertEquals(14, gs.state);
        host.frames(3).press(Host.DOWN).press(Host.DOWN).press(Host.FIRE).press(Host.FIRE).frames(1);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void pricesHaveAFloorOfEight() throws Exception {
        start();
        // Any computed price below 8 is raised to 8. Item 0 gives 3*3/2 = 4, and piece 5 at plus 0
        // and grade 0 gives 2. Piece 7 at plus 2 and grade 3 costs 50 + 20 + 300.
        assertEquals("3 * 3 / 2 = 4", 8, GameScreen.itemPrice(0));
        assertEquals(98, GameScreen.itemPrice(5));
        assertEquals("2 * 2 / 2 = 2", 8, GameScreen.equipPrice(5, 0, 0));
        assertEquals(50 + 20 + 300, GameScreen.equipPrice(7, 2, 3));
    }

    @Test
    public void itemsStopAtNinetyNineAndSellingPaysAQuarter() throws Exception {
        start();
        p.money = 100;
        // At 99 the count stays at 99, but the purchase still takes item 1's price of 12, which
        // leaves 88.
        p.itemCounts[1] = 99;
        shop(1);
        host.press(Host.DOWN).press(Host.FIRE).press(Host.FIRE);
        assertEquals(99, p.itemCounts[1]);
        assertEquals("5 * 5 / 2 = 12", 88, p.money);
        p.addEquip(3, 2, 0);
        p.addEquip(7, 0, 0);
        shop(2);
        // In the sell list DOWN picks piece 7, which pays a quarter of 50, that is 12, bringing 88
        // back to 100. The list is then rebuilt with the one piece left.
        host.press(Host.DOWN).press(Host.FIRE).press(Host.FIRE);
        assertEquals("50 / 4", 100, p.money);
        assertEquals("\3\0\2\0", p.equipData.toString());
        assertEquals("the list is reloaded", 1, p.listEntries.length());
    }

    @Test
    public void equipmentEntriesKeepTheirFieldsAndListByType() throws Exception {
        start();
        p.addEquip(1, 3, 2);
        p.addEquip(6, 0, 1);
        p.addEquip(2, 1, 0);
        // Removing entry 0 moves the later pieces down by one, so piece 6 becomes entry 0 and
        // piece 2 becomes entry 1.
        p.removeEquip(0);
        assertEquals(6, p.getEquipField(0, 0));
        assertEquals(1, p.getEquipField(0, 3));
        assertEquals(2, p.getEquipField(1, 0));
        assertEquals(1, p.getEquipField(1, 2));
        assertEquals(0, p.getEquipField(1, 1));
        p.listEquips(-1, p.slotTypes[5]);
        assertEquals("\0", p.listEntries.toString());
        p.listEquips(0, p.slotTypes[1]);
        assertEquals("\1", p.listEntries.toString());
        p.listEquips(-1, 1023);
        assertEquals("\1", p.listEntries.toString());
    }

    @Test
    public void partyStepsSkipOthersAndWrap() {
        // Members 0 and 3, whose flags are 1, are stepped through with wrap-around. Member 5,
        // which holds 128, is passed over just like the zero entries, and a lone member steps to
        // itself.
        int[] flags = {1, 0, 0, 1, 0, 128, 0, 0};
        assertEquals(3, Player.nextMember(0, flags, 1, 127));
        assertEquals(0, Player.nextMember(3, flags, 1, 127));
        assertEquals(3, Player.prevMember(0, flags, 1, 127));
        assertEquals(0, Player.prevMember(3, flags, 1, 127));
        assertEquals(3, Player.nextMember(3, new int[] {0, 0, 0, 1, 0, 0, 0, 0}, 1, 127));
    }
}
