/*
 * Drives the front screens one frame at a time through Host and checks the canvas state after each
 * key: the sound prompt (7), title (0), main menu (2), help (4), sound settings (8), game (16),
 * pause (6) and load screen (22). Key codes -1 to -7 are the direction, fire and soft keys. The
 * digits act as keypad keys: '2' and '8' step up and down, '4' and '6' left and right, and '5'
 * picks. GameCanvas.state and Screen.soundLevel are static, so most tests begin with a new Host,
 * which starts again at the sound prompt. The last two tests run the Screen thread itself and the
 * step-by-step resource loader.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class FrontScreensTest {

    @Test
    public void soundPromptTurnsSoundOnOrOffAndGoesToTitle() throws Exception {
        // The Host constructor requests state 7 and runs one frame, so the sound prompt is already
        // showing here.
        Host host = new Host();
        assertEquals(7, GameCanvas.state);
        // FIRE accepts sound at the top level of 80, and the right soft key refuses it and leaves
        // 0. Both go on to the title.
        host.press(Host.FIRE).frames(1);
        assertEquals(80, Screen.soundLevel);
        assertEquals(0, GameCanvas.state);

        host = new Host();
        host.press(Host.SOFT_RIGHT).frames(1);
        assertEquals(0, Screen.soundLevel);
        assertEquals(0, GameCanvas.state);
    }

    @Test
    public void titleWaitsOneHundredTwentyFramesForAnyKey() throws Exception {
        // Counting from the frame that shows the title, a key in its 101st frame is ignored and a
        // key in its 122nd frame is taken, so the title's wait ends between the two.
        Host host = new Host().press(Host.SOFT_RIGHT);
        host.frames(100).press('7').frames(1);
        assertEquals(0, GameCanvas.state);
        host.frames(20).press('7').frames(1);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void mainMenuStepsWithWrapAroundAndPicks() throws Exception {
        Host host = new Host().toMenu();
        assertEquals(2, GameCanvas.state);
        // UP from the first entry wraps to the sixth and last entry, and '5' picks it, which opens
        // the load screen.
        host.press(Host.UP).press('5').frames(1);
        assertEquals(22, GameCanvas.state);

        host = new Host().toMenu();
        // DOWN and '8' together move two entries, to help, and the left soft key picks as FIRE
        // does.
        host.press(Host.DOWN).press('8').press(Host.SOFT_LEFT).frames(1);
        assertEquals(4, GameCanvas.state);

        host = new Host().toMenu();
        // Two UP steps from the first entry wrap to entry 5, counting from one. running is set to
        // true first so that clearing it can be seen.
        host.press('2').press('2').frames(1);
        Screen.running = true;
        host.press(Host.FIRE);
        assertFalse("menu entry 5 ends the MIDlet", Screen.running);
    }

    @Test
    public void helpTurnsPagesAndGoesBack() throws Exception {
        Host host = new Host().toMenu();
        // Help is the third entry.
        host.press(Host.DOWN).press(Host.DOWN).press(Host.FIRE).frames(1);
        assertEquals(4, GameCanvas.state);
        assertTrue((Integer) Host.field(host.game, "pageCount") > 1);
        assertEquals(0, Host.field(host.game, "pageIndex"));
        // LEFT on page 0 keeps the index at 0, because the pages do not wrap backwards.
        host.press(Host.LEFT);
        assertEquals(0, Host.field(host.game, "pageIndex"));
        // RIGHT and '6' each step one page forward, and the assert expects the last page after
        // them. '4' then steps back one page.
        host.press(Host.RIGHT).press('6');
        assertEquals(Host.field(host.game, "pageCount"), (Integer) Host.field(host.game, "pageIndex") + 1);
        host.press('4');
        assertEquals(Host.field(host.game, "pageCount"), (Integer) Host.field(host.game, "pageIndex") + 2);
        host.press(Host.SOFT_RIGHT).frames(1);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void soundSettingsStepBySixteenWithinZeroAndEighty() throws Exception {
        Host host = new Host().toMenu();
        // The second entry opens the sound settings. toMenu turned sound off, so LEFT at 0 stays
        // at 0.
        host.press(Host.DOWN).press(Host.FIRE).frames(1);
        assertEquals(8, GameCanvas.state);
        host.press(Host.LEFT);
        assertEquals(0, Screen.soundLevel);
        // Each step is 16, so RIGHT and '6' take the level from 0 to 16 to 32.
        host.press(Host.RIGHT).press('6');
        assertEquals(32, Screen.soundLevel);
        // Five more steps would reach 112, but the level stops at 80.
        for (int i = 0; i < 5; i++) host.press(Host.RIGHT);
        assertEquals(80, Screen.soundLevel);
        host.press('4');
        assertEquals(64, Screen.soundLevel);
        host.press(Host.FIRE).frames(1);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void hidingTheScreenDuringAGamePausesIt() throws Exception {
        Host host = new Host().toMenu();
        host.screen.hideNotify();
        host.frames(1);
        assertEquals("no pause outside a game", 2, GameCanvas.state);
        // FIRE on the first entry starts the game. Hiding the screen then pauses it, FIRE resumes
        // it, and the right soft key in the pause returns to the main menu.
        host.press(Host.FIRE).frames(1);
        assertEquals(16, GameCanvas.state);
        host.screen.hideNotify();
        host.frames(1);
        assertEquals(6, GameCanvas.state);
        host.press(Host.FIRE).frames(1);
        assertEquals(16, GameCanvas.state);
        host.screen.hideNotify();
        host.frames(1).press(Host.SOFT_RIGHT).frames(1);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void startedAsAUserStartsItTheLicenceIsRefusedAndTheProgramEnds() throws Exception {
        // The emulator must be booted before any Screen is built. System.err is swapped to capture
        // the report and is restored in finally even if the join or an assert fails.
        Host.boot();
        PrintStream err = System.err;
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        System.setErr(new PrintStream(report, true));
        try {
            // A Screen run on its own thread without a game attached makes the licence check
            // itself, and its thread must end within ten seconds.
            Screen screen = new Screen(null);
            Thread thread = new Thread(screen);
            thread.start();
            thread.join(10000);
            assertFalse(thread.isAlive());
        } finally {
            System.setErr(err);
        }
        assertTrue(report.toString().contains("licence refused"));
        assertFalse(Screen.running);
        assertEquals("the game never starts", -1, GameCanvas.state);
    }

    @Test
    public void theStepLoaderReadsTheSameStreamsAsLoadResources() throws Exception {
        // fresh starts on an empty record store. loaded is the game screen that loadResources
        // built, kept as the reference.
        Host host = Host.fresh();
        GameCanvas game = host.game;
        GameScreen loaded = host.gameScreen();
        // Step 1 behind its licence check, as the loading screen builds it
        Resource loader = new Resource('r', 0, 0);
        game.sceneManager.load(loader);
        GameScreen stepped = new GameScreen(game);
        stepped.eventControl = new SpriteSet(stepped);
        stepped.player = new Player(stepped);
        stepped.player.itemNames = new Table(loader.openStream());
        Host.set(game, "gameScreen", stepped);
        Host.set(game, "loader", loader);
        Host.set(game, "loadStep", new Integer(2));
        // With loadStep set to 2 and state 9, the loading screen carries on from step 2. Six
        // frames take it to step 7, and the first entry of each table must then match the
        // reference.
        GameCanvas.setNextState(9);
        host.frames(6);
        assertEquals(new Integer(7), Host.field(game, "loadStep"));
        assertEquals(loaded.unitNames.get(0), stepped.unitNames.get(0));
        assertEquals(loaded.titles.get(0), stepped.titles.get(0));
        assertEquals(loaded.player.recordCount, stepped.player.recordCount);
        assertEquals(loaded.enemyTable.get(0), stepped.enemyTable.get(0));
        assertEquals(loaded.questNames.get(0), stepped.questNames.get(0));
        assertEquals(loaded.speakerNames.get(0), stepped.speakerNames.get(0));
        assertEquals(loaded.questText.get(0), stepped.questText.get(0));
    }
}
