/*
 * Saves a game through the system menu after buying saving, then builds a new Host on the same
 * record store and loads the game back from the main menu's load screen, comparing each saved
 * value. game() prepares map 0 with unit 0 at tile (9, 12), at sixteen pixels per tile, and leaves
 * it on the system menu. buySaving makes the payment succeed and buys the feature, which ends on
 * the save screen (18). A second test checks that a used slot asks before it is overwritten and
 * that the overwrite is what loads back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveTest {
    private Host host;
    private GameScreen gs;

    /** A fresh record store, and a game on map 0 in the system menu. */
    private void game() throws Exception {
        host = Host.fresh();
        gs = host.gameScreen();
        gs.resetData();
        gs.loadScene(0, 7, 10);
        gs.units[0].setX(9 * 16);
        gs.units[0].setY(12 * 16);
        gs.setState(14);
        GameCanvas.setNextState(16);
        host.frames(3);
    }

    /** Buys feature 4 from the system menu, with the billing stand-in set to paid. */
    private void buySaving() {
        host.game.sceneManager.billing = new Billing() {
            public boolean pay(int id) {
                return true;
            }
        };
        // The three FIRE presses pick system entry 0, confirm the payment and close the page.
        host.press(Host.FIRE).press(Host.FIRE).press(Host.FIRE).frames(3);
    }

    @Test
    public void savedGameLoadsBackAfterARestartWithEverythingAsItWas() throws Exception {
        game();
        buySaving();
        assertEquals(18, gs.state);
        Player p = gs.player;
        p.money = 1234;
        p.itemCounts[3] = 5;
        p.addEquip(4, 2, 1);
        p.questStates[1] = 2;
        p.experience[0] = 17;
        gs.units[0].level = 7;
        gs.eventControl.vars[5] = 9;
        // Slot 0 is empty, so FIRE saves at once. readRecord(1, 0) then marks slot 0 as used and
        // readRecord(1, 1) leaves slot 1 empty.
        host.press(Host.FIRE);
        assertEquals("an empty slot saves at once", 2, gs.state);
        assertEquals(1, Screen.readRecord(1, 0));
        assertEquals(0, Screen.readRecord(1, 1));
        assertEquals("slot display: leader level", 7, Screen.readRecord(3553, 0));
        assertEquals("slot display: leader look", gs.units[0].appearance, Screen.readRecord(5761, 0));
        assertEquals("slot display: in the party", 1, Screen.readRecord(28609, 0));

        // the program is started again: the record memory comes back from the RecordStore
        host = new Host().toMenu();
        gs = host.gameScreen();
        // UP picks the sixth main menu entry, the load screen. DOWN and FIRE on the empty second
        // slot stay on that screen, and UP with FIRE loads slot 0 into the game.
        host.press(Host.UP).press(Host.FIRE).frames(4);
        assertEquals(22, GameCanvas.state);
        host.press(Host.DOWN).press(Host.FIRE).frames(4);
        assertEquals("an empty slot does not load", 22, GameCanvas.state);
        host.press(Host.UP).press(Host.FIRE).frames(5);
        assertEquals(16, GameCanvas.state);
        assertEquals(0, gs.state);
        p = gs.player;
        assertEquals(1234, p.money);
        assertEquals(5, p.itemCounts[3]);
        // Each piece is four characters long, so length / 4 - 1 is the last piece, the one added
        // before saving.
        assertEquals(4, p.getEquipField(p.equipData.length() / 4 - 1, 0));
        assertEquals(1, p.getEquipField(p.equipData.length() / 4 - 1, 3));
        assertEquals(2, p.questStates[1]);
        assertEquals(17, p.experience[0]);
        assertEquals(7, gs.units[0].level);
        assertEquals(9, gs.eventControl.vars[5]);
        assertEquals(0, Config.mapId);
        assertEquals(9 * 16, gs.units[0].getX());
        assertEquals(12 * 16, gs.units[0].getY());
    }

    @Test
    public void aUsedSlotAsksBeforeItIsOverwritten() throws Exception {
        game();
        buySaving();
        gs.player.money = 50;
        // The first FIRE saves 50 into the empty slot 0. Ten frames and a second FIRE then come
        // back to the save screen.
        host.press(Host.FIRE).frames(10).press(Host.FIRE).frames(3);
        assertEquals(18, gs.state);
        gs.player.money = 60;
        // Slot 0 is now used, so FIRE asks first (37), and the right soft key cancels back to 18
        // with the slot still marked as used.
        host.press(Host.FIRE);
        assertEquals("要覆盖记录么？", 37, gs.state);
        host.press(Host.SOFT_RIGHT);
        assertEquals(18, gs.state);
        assertEquals(1, Screen.readRecord(1, 0));
        // Confirming overwrites the slot with 60. Setting money to 0 and entering state 26 reads
        // the save back, which restores 60.
        host.frames(3).press(Host.FIRE).press(Host.FIRE);
        assertEquals("存储完成！", 2, gs.state);
        gs.player.money = 0;
        gs.setState(26);
        host.frames(4);
        assertEquals(60, gs.player.money);
    }
}
