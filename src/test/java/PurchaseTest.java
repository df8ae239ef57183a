/*
 * Drives the purchase pages opened from the treasure menu (23), the main menu and state 34, and
 * checks the counters kept in the record memory. SceneManager.busy stays above 0 while a page is
 * open and drops to 0 when it closes, and sm.scene tells which page is shown. Payments are refused
 * unless paid() installs a Billing whose pay always returns true. Most tests start through
 * Host.fresh, so the counters begin from an empty record store. Records are read by address and
 * index with Screen.readRecord.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The purchase screen, reached as the program reaches it; paid only where a test sets it. */
public class PurchaseTest {
    private Host host;
    private GameScreen gs;
    private SceneManager sm;

    /** A fresh record memory and a new game, on the treasure menu. */
    private void start() throws Exception {
        Screen.soundLevel = 0;
        // fresh deletes the record store and resets the SceneManager mode before it builds the
        // Host.
        host = Host.fresh();
        sm = host.game.sceneManager;
        gs = host.gameScreen();
        gs.resetData();
        gs.setState(23);
        GameCanvas.setNextState(16);
        host.frames(1);
    }

    /** Opens the treasure menu (left soft key while walking) and picks an entry. */
    private void pick(int entry) {
        gs.setState(23);
        // Three frames let the menu appear before DOWN is pressed entry times and FIRE picks.
        host.frames(3);
        for (int i = 0; i < entry; i++) host.press(Host.DOWN);
        host.press(Host.FIRE);
    }

    /** Picks an entry, confirms the purchase and closes the page. */
    private void buy(int entry) {
        pick(entry);
        // The first FIRE answers the offer and the second closes the page.
        host.press(Host.FIRE).press(Host.FIRE);
    }

    private static int count(int address, int index) {
        return Screen.readRecord(address, index);
    }

    private void paid() {
        sm.billing = new Billing() {
            public boolean pay(int id) {
                return true;
            }
        };
    }

    @Test
    public void treasureMenuOpensThePageOfEachEntry() throws Exception {
        start();
        for (int entry = 0; entry < 7; entry++) {
            pick(entry);
            // Entry n opens page 3 + n, except entry 3, which opens page 6 at the starting level.
            // The right soft key closes the page, clears busy and returns to state 23.
            assertEquals(entry == 3 ? 6 : 3 + entry, sm.scene);
            assertTrue(SceneManager.busy > 0);
            host.press(Host.SOFT_RIGHT);
            assertEquals(0, SceneManager.busy);
            assertEquals(23, gs.state);
        }
    }

    @Test
    public void pageReportsUnpaidAndClosesWhereTheGameWas() throws Exception {
        start();
        final int[] applied = {0};
        // apply is overridden to count how many times it is called.
        gs.eventControl = new SpriteSet(gs) {
            void apply() {
                applied[0]++;
            }
        };
        gs.player.results[0].append("\u80dc\u5229");
        // A result line together with pendingUnlock 1 makes state 34 open page 10 within ten
        // frames.
        gs.player.pendingUnlock = 1;
        gs.setState(34);
        host.frames(10);
        assertEquals(10, sm.scene);
        assertTrue(SceneManager.busy > 0);
        // The first FIRE without payment keeps the page open, and record 180548 index 0 stays at
        // 0. The second FIRE closes the page and returns to state 34, apply runs once, and 180612
        // index 0 becomes 1.
        host.press(Host.FIRE);
        assertTrue("the unpaid answer stays on the page", SceneManager.busy > 0);
        assertEquals(0, count(180548, 0));
        host.press(Host.FIRE);
        assertEquals(0, SceneManager.busy);
        assertEquals(34, gs.state);
        assertEquals(1, applied[0]);
        assertEquals(1, count(180612, 0));

        // Closing a second page raises 180612 index 0 to 2, while 180676 index 5 stays at 0
        // because nothing was bought.
        pick(2);
        host.press(Host.SOFT_RIGHT);
        assertEquals(0, SceneManager.busy);
        assertEquals(23, gs.state);
        assertEquals(2, count(180612, 0));
        assertEquals(0, count(180676, 5));
    }

    @Test
    public void mainMenuEntryFourOpensSceneSixAndReturns() throws Exception {
        SceneManager.setMode(0);
        host = new Host().toMenu();
        sm = host.game.sceneManager;
        // Opening the fourth main menu entry, page 6, clears Counter.value from 9 to 0. Two FIRE
        // presses then close the page and return to the main menu.
        Counter.value = 9;
        host.press(Host.DOWN).press(Host.DOWN).press(Host.DOWN).press(Host.FIRE);
        assertEquals(17413, SceneManager.busy);
        assertEquals(6, sm.scene);
        assertEquals(0, Counter.value);
        host.press(Host.FIRE).press(Host.FIRE).frames(1);
        assertEquals(0, SceneManager.busy);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void paidFeaturesAreDelivered() throws Exception {
        start();
        paid();
        int money = gs.player.money;
        // Entry 0 adds 3000 money, entry 1 opens saving (18), entry 2 sets 180676 index 5, and
        // entry 3 raises every party member one level.
        buy(0);
        assertEquals(money + 3000, gs.player.money);
        buy(1);
        assertEquals("saving opens", 18, gs.state);
        buy(2);
        assertTrue("flight allowed", count(180676, 5) > 0);
        buy(3);
        assertEquals("\u5168\u5458\u5347\u7ea7!", Host.field(gs, "currentText"));
        assertEquals("every party member a level up", 2, gs.units[0].level);
        // At level 30, two more purchases of entry 3 set 180676 indexes 10 and 11, after which
        // entry 3 opens page 6.
        gs.units[0].level = 30;
        buy(3);
        buy(3);
        assertEquals(1, count(180676, 10));
        assertEquals(1, count(180676, 11));
        pick(3);
        assertEquals("both level gates lifted", 6, sm.scene);
        host.press(Host.SOFT_RIGHT);
        // Six pages were paid and seven were shown, so 180548 index 0 reaches 6 and 180612 index 0
        // reaches 7.
        assertEquals(6, count(180548, 0));
        assertEquals(7, count(180612, 0));
        assertEquals(1, count(180676, 6));
    }

    @Test
    public void entryThreeFollowsTheLevelsAndBoughtEntriesActAsTheMenuSays() throws Exception {
        start();
        // At level 15 entry 3 opens page 10. With index 10 set it opens page 6, and at level 99 it
        // opens no page and shows a message instead.
        gs.units[0].level = 15;
        pick(3);
        assertEquals(10, sm.scene);
        host.press(Host.SOFT_RIGHT);
        Screen.writeRecord(1, 180676, 10);
        pick(3);
        assertEquals("gate 10 bought, below 30", 6, sm.scene);
        host.press(Host.SOFT_RIGHT);
        gs.units[0].level = 99;
        pick(3);
        assertEquals(0, SceneManager.busy);
        assertEquals("\u7b49\u7ea7\u5df2\u6ee1", Host.field(gs, "currentText"));

        // With index 3 set, entry 0 still opens page 3. With index 4 set, entry 1 opens no page
        // and goes straight to the system menu.
        Screen.writeRecord(1, 180676, 3);
        pick(0);
        assertEquals(3, sm.scene);
        host.press(Host.SOFT_RIGHT);
        Screen.writeRecord(1, 180676, 4);
        pick(1);
        assertEquals(0, SceneManager.busy);
        assertEquals("system menu", 14, gs.state);
    }

    @Test
    public void eachPageStartsAtTheOfferAndDeliversOnce() throws Exception {
        start();
        int money = gs.player.money;
        pick(0);
        // Unpaid, the DOWN, '7' and FIRE presses leave the page open, and the left soft key closes
        // it.
        host.press(Host.DOWN).press('7').press(Host.FIRE);
        assertTrue("other keys leave the page open", SceneManager.busy > 0);
        host.press(Host.SOFT_LEFT);
        assertEquals(0, SceneManager.busy);
        paid();
        pick(0);
        // Once paying, the reopened page takes the first FIRE as a new purchase, and closing it
        // plus two frames adds nothing more.
        host.press(Host.FIRE);
        assertEquals("a reopened page asks again", money + 3000, gs.player.money);
        host.press(Host.SOFT_LEFT).frames(2);
        assertEquals(money + 3000, gs.player.money);
        assertEquals(1, count(180676, 3));
        assertEquals(1, count(180548, 0));
        assertEquals(2, count(180612, 0));
    }
}
