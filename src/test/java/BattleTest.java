/*
 * Drives battles through a Host, pressing keys and running frames, to check damage, level gates,
 * gains and the purchase offers. Each test starts a new game with the script controller and
 * purchase screen replaced by stubs. The stubs count next() calls and record the feature id asked
 * for, so a test can see whether the story went on or a purchase was asked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
    private Host host;
    private GameScreen gs;
    private Player p;
    /**
     * How many times the stubbed script was asked to go on.
     */
    private int nextCalls;
    /**
     * The last feature id the purchase screen was asked to show; 0 means none was asked.
     */
    private int asked;

    /** A new game's party (unit 0 alone, at `level`), and the script and purchase screen watched. */
    private void newGame(int level) throws Exception {
        host = new Host();
        gs = host.gameScreen();
        gs.resetData();
        p = gs.player;
        gs.units[0].level = level;
        gs.eventControl = new SpriteSet(gs) {
            void next() {
                nextCalls++;
            }
        };
        host.game.sceneManager = new SceneManager(host.game) {
            void show(int id, boolean a, boolean b) {
                asked = id;
            }
        };
    }

    /** Starts encounter `record` in a running game; the lead has `health`, `attack`, no defense. */
    private void fight(int record, int health, int attack) {
        p.startBattle(record);
        GameCanvas.setNextState(16);
        // Three frames let the battle set itself up. The values below are written afterwards so
        // that setup does not overwrite them.
        host.frames(3);
        gs.units[0].health = health;
        p.attack[4] = attack;
        p.defense[4] = 0;
    }

    private void strike() {
        // The first press chooses the command and the second confirms the default target.
        host.press(Host.FIRE).press(Host.FIRE);
    }

    @Test
    public void wonBattleShowsGainsThenTheStoryGoesOn() throws Exception {
        newGame(1);
        int money = p.money;
        fight(0, 50, 20);
        assertEquals(3, gs.state);
        host.press(Host.FIRE).press(Host.DOWN).press(Host.FIRE);
        assertEquals("the second enemy was chosen", 1, p.slotState[1]);
        assertEquals(0, p.slotState[0]);
        // 50 health less one counter-blow of 6.
        assertEquals("the first enemy struck back", 44, gs.units[0].health);
        strike();
        assertEquals(34, gs.state);
        assertEquals("获得经验40", p.results[0].toString());
        assertEquals("获得银两30", p.results[1].toString());
        assertEquals(money + 30, p.money);
        assertEquals(3, gs.units[0].level);
        assertEquals("主角 升级", p.results[3].toString());
        // After 10 more frames the gains are still on screen; by 30 the script has been resumed.
        host.frames(10);
        assertEquals("gains still showing", 0, nextCalls);
        host.frames(20);
        assertTrue(nextCalls > 0);
        assertEquals(0, asked);
    }

    @Test
    public void lostBattleEndsOnStartAgainWhichGoesToTheMenu() throws Exception {
        newGame(1);
        fight(0, 10, 1);
        strike();
        // Losing here is a single strike, with 10 health against attack 1.
        assertEquals(2, p.unitFlag[4]);
        assertEquals("the loss offers feature 12", 12, asked);
        host.game.useItemDone(12);
        assertEquals(20, gs.state);
        host.press(Host.SOFT_RIGHT).frames(1);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void levelFifteenWithoutFeatureTenStopsAndAsksForIt() throws Exception {
        newGame(15);
        // With level 15 and no feature 10 bought, the win's experience cannot raise the level. The
        // gate instead sets pendingUnlock, asks for feature 10, and holds the script.
        p.experience[0] = 150;
        fight(0, 50, 20);
        strike();
        strike();
        assertEquals(34, gs.state);
        host.frames(30);
        assertEquals(15, gs.units[0].level);
        assertEquals(1, p.pendingUnlock);
        assertEquals(10, asked);
        assertEquals(0, nextCalls);
    }

    @Test
    public void damageIsAttackLessDefenseAtLeastOneAndDefendingDoublesDefense() throws Exception {
        newGame(1);
        fight(0, 100, 7);
        p.defense[4] = 2;
        host.press(Host.DOWN).press(Host.FIRE);
        // Defending doubles defense from 2 to 4, so each enemy blow of 6 does 2.
        assertEquals("two blows of 6 - 4", 96, gs.units[0].health);
        strike();
        assertEquals("two blows of 6 - 2", 88, gs.units[0].health);
        host.press(Host.FIRE).press(Host.SOFT_RIGHT).press(Host.DOWN).press(Host.FIRE);
        assertEquals("back from the target, then defend", 84, gs.units[0].health);
        // Attack below defense still does 1.
        assertEquals(1, Player.damage(3, 10));
        host.game.useItem(12);
        assertEquals("feature 12: the lead's weapon level", gs.units[0].getAttack() + 3, p.attack[4]);
    }

    @Test
    public void experienceRaisesLevelsUpToTheGates() throws Exception {
        newGame(1);
        // 35 experience buys two levels, from 1 to 3, with 5 left over. 24 more is not enough for
        // the next level.
        assertTrue(p.gainExperience(0, 35));
        assertEquals(3, gs.units[0].level);
        assertEquals(5, p.experience[0]);
        assertFalse(p.gainExperience(0, 24));
        gs.units[0].level = 15;
        assertFalse(p.gainExperience(0, 1000));
        assertEquals(15, gs.units[0].level);
        assertEquals(1, p.pendingUnlock);
        // Marking feature 10 bought lets the held experience go on up to level 20.
        Screen.writeRecord(1, 180676, 10);
        assertTrue(p.gainExperience(0, 0));
        assertEquals(20, gs.units[0].level);
        gs.units[0].level = 30;
        p.gainExperience(0, 10000);
        assertEquals(30, gs.units[0].level);
        assertEquals(2, p.pendingUnlock);
    }

    @Test
    public void boughtFeaturesDoubleExperienceQuadrupleMoneyAndTreasure() throws Exception {
        newGame(1);
        int found = 0;
        for (int i = 0; i < 40; i++) found += win();
        assertTrue("1 in 4: " + found, found > 0 && found < 40);
        assertEquals("获得经验95", p.results[0].toString());
        assertEquals("获得银两100", p.results[1].toString());
        // Buying features 7 to 9 doubles experience from 95 to 190, quadruples money from 100 to
        // 400, and makes each win give its treasure.
        for (int id = 7; id <= 9; id++) Screen.writeRecord(1, 180676, id);
        int items = p.itemCounts[1];
        for (int i = 0; i < 10; i++) found += win();
        assertEquals(items + 10, p.itemCounts[1]);
        assertEquals("获得经验190", p.results[0].toString());
        assertEquals("获得银两400", p.results[1].toString());
        assertEquals("得到回气散", p.results[2].toString());
    }

    /** Wins encounter 1; returns 1 if it gave its treasure. */
    private int win() {
        fight(1, 999, 999);
        for (int n = 0; n < 3; n++) strike();
        assertEquals(34, gs.state);
        return p.results[2].length() != 0 ? 1 : 0;
    }
}
