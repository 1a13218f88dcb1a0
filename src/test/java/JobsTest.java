/*
 * Drives the emulated game through each player job in turn, with JUnit running the tests by name
 * so t01 to t16 form one session on one MIDlet. Phone boots the MIDlet, then each test moves it
 * with key presses or by setting its static fields, and waits with expect for the game loop to
 * show the result. Each test starts where the one before left off, whether on the menu or inside a
 * level. Later tests read the score table, unlocked level and lives that earlier ones set up. t16
 * quits the MIDlet, so it must come last.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** One short test a job of ../shared/JOBS.md, in one flow through the running MIDlet; quit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Phone.boot returns at once if this JVM already booted the MIDlet, so any state left by an
     * earlier test class carries over.
     */
    @BeforeClass
    public static void start() {
        Phone.boot();
    }

    @Test
    public void t01_startShowsSplashThenTitleWithItsTuneThenMenu() {
        // firstScreen is the displayable that boot first saw as current, before it waited for the
        // title and the menu.
        assertTrue(Phone.firstScreen instanceof SplashCanvas);
        assertTrue("title shown", Phone.titleShownAt > 0);
        assertTrue("menu shown", Phone.menuShownAt > 0);
        // the title stays 1.5 s, then as long as its tune (9.3 s)
        assertTrue(Phone.menuShownAt - Phone.titleShownAt > 10000);
        // The menu is drawn on the same canvas as the game, so that canvas is the display's
        // current screen.
        assertSame(MFMain.gameView, Display.getDisplay(MFMain.instance).getCurrent());
    }

    @Test
    public void t02_menuMovesWrapsAndOpensItems() {
        // The menu has six items, 0 to 5, so stepping up from 0 lands on 5, and stepping down from
        // 5 lands back on 0.
        assertEquals(0, MFMain.menuCursor);
        Phone.press(Phone.UP);
        Phone.expect("up wraps to 退出", () -> MFMain.menuCursor == 5, 1000);
        Phone.press(Phone.DOWN);
        Phone.expect("down wraps to 开始", () -> MFMain.menuCursor == 0, 1000);
        Phone.press('8');
        Phone.expect("8 moves down", () -> MFMain.menuCursor == 1, 1000);
        Phone.press('2');
        Phone.expect("2 moves up", () -> MFMain.menuCursor == 0, 1000);
        // openMenuItem presses down until the cursor reaches the item, then presses select.
        Phone.openMenuItem(4);
        Phone.expect("select opens 帮助", () -> MFMain.screenState == 4, 1000);
        Phone.backToMenu();
        Phone.press(Phone.LEFT_SOFT);
        Phone.expect("left soft opens 帮助", () -> MFMain.screenState == 4, 1000);
        Phone.backToMenu();
    }

    @Test
    public void t03_scoreTableShowsFiveAndReturns() {
        Phone.openMenuItem(2);
        Phone.expect("积分榜 open", () -> MFMain.screenState == 3, 1000);
        // The table holds five scores, highest first; equal neighbours pass.
        assertEquals(5, HighScores.scores.length);
        for (int i = 1; i < 5; i++) {
            assertTrue(HighScores.scores[i - 1] >= HighScores.scores[i]);
        }
        Phone.backToMenu();
    }

    @Test
    public void t04_settingsKey5TogglesSoundAndMusic() throws Exception {
        Phone.openMenuItem(3);
        Phone.expect("设置 open", () -> MFMain.screenState == 2, 1000);
        // musicPlayer is private, so it is read by reflection; a stopped MMAPI player goes back to
        // PREFETCHED, the state key 5 should leave it in.
        Player music = (Player) Phone.field(MFMain.instance, "musicPlayer");
        assertEquals(Player.STARTED, music.getState());
        Phone.press('5');
        Phone.expect("sound off, music stopped", () -> GameUtil.soundVolume == 0 && music.getState() == Player.PREFETCHED, 1000);
        Phone.press('5');
        Phone.expect("sound on, music started", () -> GameUtil.soundVolume == 100 && music.getState() == Player.STARTED, 1000);
        Phone.backToMenu();
    }

    @Test
    public void t05_helpPagesWithUpAndDown() {
        Phone.openMenuItem(4);
        Phone.expect("帮助 open", () -> MFMain.screenState == 4, 1000);
        assertEquals(0, MFMain.menuScrollOffset);
        // the 21 lines fit one page of a 13-pixel small font: page with the large one, whatever the host's fonts
        Font small = MFMain.smallFont;
        MFMain.smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        try {
            Phone.press(Phone.DOWN);
            Phone.expect("next page", () -> MFMain.menuScrollOffset > 0, 1000);
            Phone.press(Phone.UP);
            Phone.expect("first page", () -> MFMain.menuScrollOffset == 0, 1000);
        } finally {
            // Restored in finally, so a failed wait does not leave later screens drawn with the
            // swapped font.
            MFMain.smallFont = small;
        }
        Phone.backToMenu();
    }

    @Test
    public void t06_levelChoiceStepsThroughUnlockedLevels() {
        // Unlocks level indices 0 to 7, so the left key wraps from index 0 to 7.
        MFMain.maxLevel = 7;
        Phone.moveCursor(1);
        Phone.press(Phone.LEFT);
        Phone.expect("left wraps to the highest level", () -> MFMain.selectedLevel == 7, 1000);
        // Key 6 acts as right: from 7, the highest unlocked index, it wraps to 0.
        Phone.press('6');
        Phone.expect("right wraps to the first level", () -> MFMain.selectedLevel == 0, 1000);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        Phone.expect("level 8 started", () -> MFMain.screenState == 0, 1000);
        // Level index 7 is kept as page 1, level 1 of that page.
        assertEquals(1, MFMain.pageIndex);
        assertEquals(1, MFMain.levelInPage);
        Phone.quitGame();
        // The menu keeps the last choice, 7, so one right press wraps it to 0 and later games
        // start on level 1.
        Phone.moveCursor(1);
        Phone.press(Phone.RIGHT);
        Phone.expect("back at level 1", () -> MFMain.selectedLevel == 0, 1000);
        // Locks the levels again, so t14 can see the finished level 2 raise maxLevel to 1.
        MFMain.maxLevel = 0;
    }

    @Test
    public void t07_levelIntroThenBallRollsWithInertia() {
        Phone.openMenuItem(0);
        Phone.expect("intro card", () -> MFMain.screenState == 0 && MFMain.introActive, 1000);
        long shown = System.currentTimeMillis();
        Phone.expect("play begins", () -> !MFMain.introActive && MFMain.countdownActive, 4000);
        assertTrue(System.currentTimeMillis() - shown > 1500);
        // Ball positions are 16.16 fixed point, with pixels in the high 16 bits, as
        // Phone.tileUnderBall reads them.
        int y = Ball.posY;
        int scroll = MFMain.scrollY;
        // Holding down for 300 ms, about six frames at 50 ms each, builds downward speed.
        Phone.hold(Phone.DOWN, 300);
        assertTrue(Ball.velY > 0);
        int released = Ball.posY;
        // After release only friction acts, so the ball coasts on until velY reaches exactly 0.
        Phone.expect("friction stops the ball", () -> Ball.velY == 0, 2000);
        assertTrue("rolls on after release", Ball.posY > released);
        assertTrue(released > y);
        assertTrue("view follows", MFMain.scrollY > scroll);
    }

    @Test
    public void t08_touchingHeartCollectsIt() {
        // The key is held, not pressed, until the ball reaches the heart below the start, however
        // long that takes.
        MFMain.gameView.keyPressed(Phone.DOWN);
        Phone.expect("heart below the start collected", () -> MFMain.collected == 1, 3000);
        MFMain.gameView.keyReleased(Phone.DOWN);
        // One heart is worth 25 points; it was heart 2 of the level, which is now gone.
        assertEquals(25, MFMain.score);
        assertFalse(MFMain.heartAlive[2]);
    }

    @Test
    public void t09_deadlyTileAndTimeOutCostALife() {
        // die puts a deadly tile under the ball's centre, so the ball must be still for the tile
        // to stay under it.
        Phone.expect("ball still", () -> Ball.velY == 0 && Ball.velX == 0, 2000);
        Phone.die();
        assertEquals(4, MFMain.lives);
        // The ball comes back at pixel (320, 328): by tileUnderBall's rounding that is column (320
        // + 8) >> 4 = 20 and row (328 + 8) >> 4 = 21.
        Phone.expect("back at the start", () -> Ball.alive && Ball.posX == 320 << 16 && Ball.posY == 328 << 16, 3000);
        // With one second left, the next tick runs out the clock.
        MFMain.timeLeft = 1;
        Phone.expect("time-out message", () -> MFMain.levelResult == 3, 3000);
        Phone.expect("timer starts again", () -> MFMain.levelResult == 0 && MFMain.countdownActive, 4000);
        // The time-out also costs a life, 4 to 3, and timeLeft starts again above 320.
        assertEquals(3, MFMain.lives);
        assertTrue(MFMain.timeLeft > 320);
    }

    @Test
    public void t10_hidingClearsKeysAndPausesUntilShown() throws Exception {
        MFMain.gameView.keyPressed(Phone.RIGHT);
        // The platform calls hideNotify when the canvas leaves the screen; the held right key must
        // not stay down behind it.
        MFMain.gameView.hideNotify();
        assertFalse(GameCanvas.keyStates[17]);
        int time = MFMain.timeLeft;
        Phone.sleep(1300);
        // The clock stands still while the canvas is hidden.
        assertEquals(time, MFMain.timeLeft);
        MFMain.gameView.showNotify();
        // showNotify asks for a full redraw.
        assertTrue(MFMain.needsRedraw);
        Phone.expect("clock runs again", () -> MFMain.timeLeft < time, 1500);
        MFMain.gameView.keyReleased(Phone.RIGHT);
        // the host pauses the MIDlet (a call, a minimised window), then starts it again
        MIDletAccess host = MIDletBridge.getMIDletAccess(MFMain.instance);
        // pauseApp and startApp go through the emulator's access to the MIDlet, the same route the
        // host's calls take.
        host.pauseApp();
        int pausedAt = MFMain.timeLeft;
        Phone.sleep(1300);
        assertEquals(pausedAt, MFMain.timeLeft);
        host.startApp();
        Phone.expect("clock runs again after startApp", () -> MFMain.timeLeft < pausedAt, 1500);
    }

    @Test
    public void t11_pauseShowsMapResumesAndEndsGame() {
        Phone.press('0');
        Phone.expect("退出? box", () -> MFMain.inPauseMenu, 1000);
        int time = MFMain.timeLeft;
        // Draws one frame into a 240 by 320 image, the device size Phone.boot asks for.
        Image screen = Image.createImage(240, 320);
        MFMain.instance.drawFrame(screen.getGraphics());
        // minimap at (80, 118), two pixels a tile: the collected heart (20,24) grey, heart (22,5) yellow
        assertEquals(0x707070, pixel(screen, 80 + 40, 118 + 48));
        assertEquals(0xFFFF00, pixel(screen, 80 + 44, 118 + 10));
        // The clock stands still while the box is up.
        Phone.sleep(1100);
        assertEquals(time, MFMain.timeLeft);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.expect("resumed", () -> !MFMain.inPauseMenu, 1000);
        Phone.press('0');
        // Left soft in the box ends the game; the score is below the table, so the menu comes back
        // with no name entry.
        Phone.press(Phone.LEFT_SOFT);
        Phone.expect("game ended, score below the table", () -> MFMain.screenState == 1, 3000);
    }

    /**
     * Reads one pixel as RGB; getRGB gives ARGB, and the mask drops the alpha byte.
     */
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void t12_enoughHeartsWinTheLevel() {
        // play starts the level chosen on the menu, level 1 since t06, and waits for its
        // countdown.
        Phone.play();
        MFMain.collected = 10;
        Phone.expect("棒极了!", () -> MFMain.levelResult == 4, 1000);
        // Read once the win shows, so the bonus must be twice the seconds left: for example, 300 s
        // left adds 600.
        int score = MFMain.score + MFMain.timeLeft * 2;
        Phone.expect("next level", () -> MFMain.introActive && !MFMain.transitioning, 4000);
        assertEquals(score, MFMain.score);
        // The next level is level index 1 on the same page, and the heart count starts over.
        assertEquals(1, MFMain.levelInPage);
        assertEquals(1, MFMain.currentLevel);
        assertEquals(0, MFMain.collected);
    }

    @Test
    public void t13_lastLifeLostEndsGameThenScoreCheck() {
        Phone.expect("play begins", () -> MFMain.countdownActive, 4000);
        MFMain.lives = 1;
        Phone.die();
        Phone.expect("游戏结束", () -> MFMain.levelResult == 1, 1000);
        // The game-over message keeps the game screen up for more than 2.5 s.
        Phone.sleep(2500);
        assertEquals(0, MFMain.screenState);
        // The score is high enough for the table, so name entry follows instead of the menu.
        Phone.expect("name entry for a score in the table", () -> MFMain.screenState == 5, 2000);
    }

    @Test
    public void t14_nameEntrySavesScoreAndLevel() {
        int score = MFMain.score;
        // Select enters the letter under the cursor, A, and right moves to B; unused places show
        // as dashes.
        Phone.press(Phone.SELECT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        Phone.expect("two letters", () -> "AB--".equals(HighScores.enteredName.toString()), 1000);
        // The test relies on up and then three lefts reaching the key that deletes the last
        // letter, and on right from there reaching the tick that saves.
        Phone.press(Phone.UP);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.SELECT);
        Phone.expect("backspace", () -> "A---".equals(HighScores.enteredName.toString()), 1000);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        Phone.expect("tick confirms", () -> MFMain.screenState == 1, 2000);
        // Dashes are saved as spaces, and the old first entry, FISH with 200, moves down one
        // place.
        assertEquals("A   ", HighScores.names[0].toString());
        assertEquals(score, HighScores.scores[0]);
        assertEquals("FISH", HighScores.names[1].toString());
        assertEquals(200, HighScores.scores[1]);
        // Reaching level index 1 in t12 unlocked it.
        assertEquals(1, MFMain.maxLevel);
        // read back from BBHISCR as at the next start
        HighScores.scores[0] = 0;
        MFMain.maxLevel = 0;
        MFMain.scoreboard.loadScores();
        assertEquals(score, HighScores.scores[0]);
        assertEquals(1, MFMain.maxLevel);
        Phone.moveCursor(1);
        Phone.press(Phone.RIGHT);
        Phone.expect("level 2 unlocked", () -> MFMain.selectedLevel == 1, 1000);
        // A second right wraps back to 0, so later games start on level 1.
        Phone.press(Phone.RIGHT);
    }

    @Test
    public void t15_tunesPlayOnlyWithSoundOn() throws Exception {
        assertNotNull("menu tune", GameUtil.tunePlayer);
        Phone.play();
        assertNull("menu tune stopped", GameUtil.tunePlayer);
        Phone.die();
        Phone.expect("death tune", () -> GameUtil.tunePlayer != null, 1000);
        // GameUtil.tune holds the MIDI bytes of the last tune asked for; the death tune lasts 655
        // ms.
        assertEquals(655000, MidiSystem.getSequence(new ByteArrayInputStream(GameUtil.tune)).getMicrosecondLength());
        Phone.quitGame();
        // Key 5 in settings turns sound off before the next game.
        Phone.openMenuItem(3);
        Phone.press('5');
        Phone.backToMenu();
        Phone.play();
        Phone.die();
        // Half a second gives a death tune time to start, had one been asked for.
        Phone.sleep(500);
        assertNull("no death tune with sound off", GameUtil.tunePlayer);
        Phone.quitGame();
        assertNull("no menu tune with sound off", GameUtil.tunePlayer);
        // Sound goes back on, as t16 expects music to be on before quitting.
        Phone.openMenuItem(3);
        Phone.press('5');
        Phone.backToMenu();
    }

    @Test
    public void t16_quitStopsMusicAndEndsMidlet() throws Exception {
        // Item 5 is 退出; choosing it stops the main thread and the music, then destroys the MIDlet.
        Phone.openMenuItem(5);
        Phone.expect("main loop ended", () -> !MFMain.mainThread.isAlive(), 3000);
        assertFalse(MFMain.running);
        assertFalse((Boolean) Phone.field(MFMain.instance, "musicOn"));
        Phone.expect("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != MFMain.instance, 3000);
    }
}
