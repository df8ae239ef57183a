/*
 * Drives the game through the Host harness with simulated key presses and frames, and checks the
 * opening story script: the new-game intro, dialogue paging, script steps, choices, the ending,
 * game over and scene events. The helpers build on each other. begin enters the game from the main
 * menu, newGame waits until the script is running, until repeats a key until a condition holds,
 * and walk plays the script through, answering each screen by its state. Each test builds its own
 * Host. Assertions also read static state such as GameCanvas.state, Config.mapId and stored
 * records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class StoryTest {
    /** Main menu entry 1. */
    private static GameScreen begin(Host h) throws Exception {
        GameScreen gs = h.gameScreen();
        h.toMenu().press(Host.FIRE).frames(1);
        return gs;
    }

    private static GameScreen newGame(Host h) throws Exception {
        GameScreen gs = begin(h);
        until(h, Screen.NO_KEY, () -> gs.eventControl.running);
        return gs;
    }

    /**
     * Presses the key at most 500 times and stops as soon as done holds. Reaching the limit
     * returns without failing, so the assertion that follows is what catches a script that never
     * gets there.
     */
    private static void until(Host h, int key, BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) h.press(key);
    }

    /** The opening script as a player goes: fire, "no", the given choices, a won battle. */
    private static String walk(Host h, GameScreen gs, int... picks) {
        StringBuilder seen = new StringBuilder();
        // Runs at most 3000 iterations while the script runs. state and pc hold the last recorded
        // screen state and script position, and pick indexes the next entry of picks.
        for (int i = 0, state = -1, pc = -1, pick = 0; i < 3000 && gs.eventControl.running; i++) {
            // Records the current state whenever either the state or the script position changes,
            // so one state reached by consecutive steps appears twice, as in "34 1 34".
            if (gs.state != state || gs.eventControl.pc != pc) seen.append(state = gs.state).append(' ');
            pc = gs.eventControl.pc;
            // State 29 is a choice list: after 3 frames it presses DOWN picks[pick] times and then
            // FIRE. walk(h, gs, 2, 1, 0) therefore takes the third, second and first option at the
            // three lists.
            if (state == 29) {
                h.frames(3);
                for (int d = picks[pick++]; d > 0; d--) h.press(Host.DOWN);
                h.press(Host.FIRE);
            } else if (state == 27) {
                // SOFT_RIGHT answers the state-27 question with "no", as the step test below
                // confirms with state 1 at pc 12.
                h.frames(3).press(Host.SOFT_RIGHT);
            } else {
                h.press(state == 1 || state == 2 || state == 3 || state == 30 ? Host.FIRE : Screen.NO_KEY);
            }
        }
        // The final state is appended even when it repeats, so the string ends with the state the
        // script left behind.
        return seen.append(gs.state).toString();
    }

    @Test
    public void newGameRunsTheIntroResetsThePartyAndStartsTheScript() throws Exception {
        Host h = new Host();
        GameScreen gs = begin(h);
        // Right after the menu press the canvas is in state 16 and the game screen in 17.
        assertEquals("16 17", GameCanvas.state + " " + gs.state);
        h.frames(100);
        // 100 frames are not enough for the intro to finish, which is why newGame waits with
        // until.
        assertFalse("still the intro", gs.eventControl.running);
        until(h, Screen.NO_KEY, () -> gs.eventControl.running);
        Player p = gs.player;
        assertEquals("weapon, items 0, 2, money, transition", "1 2 2 10 6",
                gs.units[0].equipIds[0] + " " + p.itemCounts[0] + " " + p.itemCounts[2] + " " + p.money + " " + gs.state);
        assertEquals("[1, 0, 0, 0, 0, 0, 0, 0]", Arrays.toString(p.partyFlags));
    }

    @Test
    public void dialogueTypesTurnsPagesAndAppliesTheScenesEvents() throws Exception {
        Host h = new Host();
        GameScreen gs = newGame(h);
        until(h, Screen.NO_KEY, () -> gs.state == 1);
        // Host.field reads a private field of the screen by name.
        assertTrue(((String) Host.field(gs, "currentText")).startsWith("村长："));
        h.frames(2);
        assertFalse((Boolean) Host.field(gs, "lineDone"));
        h.press(Host.FIRE);
        assertTrue("the page whole", (Boolean) Host.field(gs, "lineDone"));
        h.press(Host.FIRE);
        assertEquals("a page of more", 3, gs.charPos);
        until(h, Host.FIRE, () -> gs.charPos == 0);
        assertEquals("a portrait, no name", "多谢村长相救，我这就去。", Host.field(gs, "currentText"));
        until(h, Host.FIRE, () -> gs.state != 1);
        Player p = gs.player;
        assertEquals("34 接到新任务 得到50两银子 60 1", gs.state + " " + p.results[0] + " " + p.results[1] + " " + p.money + " " + p.questStates[0]);
        h.frames(20);
        assertEquals("the script goes on", 6, gs.state);
    }

    @Test
    public void everyOtherStepOfTheOpeningScriptRuns() throws Exception {
        Host h = new Host();
        GameScreen gs = newGame(h);
        // Each number is a screen state in the order walk met it, produced with the choices 2, 1
        // and 0.
        assertEquals("6 31 1 34 6 2 7 1 34 7 27 1 30 30 5 7 29 6 6 29 6 1 3 34 1 34 31 2 29 19", walk(h, gs, 2, 1, 0));
        Player p = gs.player;
        assertEquals("joined, 2 + 1 of item 1, title align, lead", "1 3 1 0",
                p.partyFlags[1] + " " + p.itemCounts[1] + " " + Host.field(gs, "textAlign") + " " + gs.currentUnit);
        assertEquals("[3, 1, 0]", Arrays.toString(p.questStates));
        assertEquals(1, Config.mapId);
    }

    @Test
    public void theEndingStoresTheBestLevelTotalAndGoesToTheTitle() throws Exception {
        Host h = new Host();
        GameScreen gs = newGame(h);
        // With choices 2 and 0 the script ends through states 1 and then 22, the ending.
        assertTrue(walk(h, gs, 2, 0).endsWith(" 1 22"));
        // Writes 0 to the record first, so the expected 240 can only come from 95 + 95 + 50.
        Screen.writeRecord(0, 182564, 0);
        gs.units[0].level = gs.units[1].level = 95;
        gs.units[5].level = 50;
        h.press(Host.SOFT_RIGHT).frames(1);
        assertEquals("240 80 0", Screen.readRecord(182564, 0) + " " + (Screen.readRecord(182542, 0) & 0xff) + " " + GameCanvas.state);
    }

    @Test
    public void gameOverGoesBackToTheMainMenu() throws Exception {
        Host h = new Host();
        GameScreen gs = begin(h);
        // Forces the game-over state directly; SOFT_RIGHT then returns the canvas to state 2.
        gs.setState(20);
        h.press(Host.SOFT_RIGHT).frames(1);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void stepsRunToAScreenAndBackChoicesAndVarsKeepTheirPlace() throws Exception {
        Host h = new Host();
        GameScreen gs = begin(h);
        gs.resetData(); // the opening script, started at its step numbers
        SpriteSet ev = gs.eventControl;
        // Starting at step 10 switches the lead to unit 1 and waits at the state-27 question with
        // pc already at 12.
        ev.start(10);
        assertEquals("switch, question", "1 27 12 true", gs.currentUnit + " " + gs.state + " " + ev.pc + " " + ev.waiting);
        h.frames(3).press(Host.SOFT_RIGHT);
        assertEquals("no: its scene", "1 12", gs.state + " " + ev.pc);
        until(h, Host.FIRE, () -> gs.state != 1);
        assertEquals("then the next step", "30 13", gs.state + " " + ev.pc);
        ev.start(26);
        // Backing out with SOFT_RIGHT after moving down shows the same list again with the cursor
        // reset to 0.
        h.frames(3).press(Host.DOWN).press(Host.SOFT_RIGHT);
        assertEquals("back: same choices", "29 27 0", gs.state + " " + ev.pc + " " + gs.cursor);
        h.frames(3).press(Host.DOWN).press(Host.FIRE);
        assertEquals("2nd jump, var 1", "6 33 2", gs.state + " " + ev.pc + " " + ev.vars[1]);
        // Step 37 branches on vars[1]: 0 leads to pc 41 in state 2, and 1 leads to pc 39 in state
        // 1.
        ev.start(37);
        assertEquals("2 41", gs.state + " " + ev.pc);
        ev.vars[1] = 1;
        ev.start(37);
        assertEquals("1 39", gs.state + " " + ev.pc);
        ev.start(45);
        assertEquals("the end", "0 false false", gs.state + " " + ev.running + " " + ev.waiting);
        // Once the script has ended, next() from the results state falls back to walking.
        gs.setState(34);
        ev.next();
        assertEquals("no script: walking", 0, gs.state);
    }

    @Test
    public void sceneEventsGoIntoResultsAndAPurchaseGoesOnOnce() throws Exception {
        Host h = new Host();
        GameScreen gs = begin(h);
        gs.resetData();
        Player p = gs.player;
        p.applyEvents(2, 10);
        assertTrue(Arrays.toString(p.results).matches("\\[完成了任务, 接到新任务, 得到\\+2 .*, \\]"));
        p.clearMessages();
        // 98 plus the 2 granted by the scene comes to 99, as asserted below.
        p.itemCounts[1] = 98;
        p.applyEvents(1, 4);
        p.applyEvents(2, 4);
        assertTrue(Arrays.toString(p.results).matches("\\[同伴甲加入了队伍, 得到.+X2, 主角学会剑法, 同伴甲学会刀法\\]"));
        assertEquals("1 99", p.partyFlags[1] + " " + p.itemCounts[1]);

        SpriteSet ev = gs.eventControl;
        ev.start(14);
        gs.setState(34);
        // The first apply consumes the pending unlock and moves on to state 7 at pc 16. The second
        // apply must not advance again.
        p.pendingUnlock = 1;
        ev.apply();
        ev.apply();
        assertEquals("goes on once", "0 7 16", p.pendingUnlock + " " + gs.state + " " + ev.pc);
        gs.setState(34);
        // With no unlock pending, apply leaves state 34 and clear drops the wait.
        ev.apply();
        ev.clear();
        assertEquals("no purchase waited on", "34 false", gs.state + " " + ev.waiting);
    }
}
