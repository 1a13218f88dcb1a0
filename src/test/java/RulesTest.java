/*
 * Checks the rules under the player jobs one at a time on the running MIDlet: key mapping, tile
 * effects, the countdown digits, heart pickup, level and page advance, the score table and tune
 * building. Tests run by name, r1 to r7, and share state: r2 starts a game that r3 to r5 go on
 * playing, r6 ends it, and r7 only builds tunes. Each test changes the game's static fields or
 * tiles directly and waits with Phone.expect for the game loop to react. Tiles put in are put back
 * afterwards, so later moves see the map as loaded.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the jobs rest on, in one flow through the running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    @BeforeClass
    public static void start() {
        Phone.boot();
    }

    @Test
    public void r1_keyCodesMapToKeyStatesOthersIgnored() {
        // on the menu with the cursor on 开始, none of these is consumed
        int[][] codeToIndex = {{Phone.LEFT, 18}, {Phone.RIGHT_SOFT, 14}, {-11, 10}, {'0', 0}, {'9', 9}};
        // Each code sets its slot, and releasing it clears the slot again.
        for (int[] pair : codeToIndex) {
            MFMain.gameView.setKeyState(pair[0], true);
            assertTrue("code " + pair[0], GameCanvas.keyStates[pair[1]]);
            MFMain.gameView.setKeyState(pair[0], false);
            assertFalse(GameCanvas.keyStates[pair[1]]);
        }
        // Codes with no slot: -12, 0, the characters just below '0' and just above '9', and 'a'.
        for (int code : new int[] {-12, 0, '0' - 1, '9' + 1, 'a'}) {
            MFMain.gameView.setKeyState(code, true);
        }
        // A fresh boolean[21] is all false, so the array must have 21 slots and none of these
        // codes may set any of them.
        assertArrayEquals(new boolean[21], GameCanvas.keyStates);
    }

    @Test
    public void r2_tileRulesPushGripSpeedAndWalls() {
        Phone.play();
        onTile(15, () -> Ball.velY < 0, "15 pushes up");
        onTile(16, () -> Ball.velX > 0, "16 pushes right");
        onTile(17, () -> Ball.velY > 0, "17 pushes down");
        onTile(18, () -> Ball.velX < 0, "18 pushes left");
        // Tile 19 lowers accel and friction from 18022 and 14745 to 9830 and 7864; once onTile
        // sets the tile back to 0, the normal values return.
        onTile(19, () -> Ball.accel == 9830 && Ball.friction == 7864, "19 is slippery");
        Phone.expect("grip back off the tile", () -> Ball.accel == 18022 && Ball.friction == 14745, 1000);
        // Tile 20 caps speed at 65536 each way, one pixel a step in 16.16 fixed point, and it
        // stays under the ball so the cap can be measured.
        int slow = onTile(20, () -> Ball.maxSpeed == 65536 && Ball.minSpeed == -65536, "20 is slow");
        int top = 0;
        MFMain.gameView.keyPressed(Phone.RIGHT);
        // Samples velX every millisecond for 200 ms while right is held; the peak must stay within
        // the cap.
        for (long end = System.currentTimeMillis() + 200; System.currentTimeMillis() < end; Phone.sleep(1)) {
            top = Math.max(top, Ball.velX);
        }
        MFMain.gameView.keyReleased(Phone.RIGHT);
        TileMap.tiles[slow] = 0;
        assertTrue(top > 0 && top <= 65536);

        // a wall two tiles left of the ball: rolling into it reverses and halves the velocity
        Phone.expect("ball still", () -> Ball.velX == 0 && Ball.velY == 0, 3000);
        // The wall goes two tiles left of the column holding the ball's left edge plus 2 pixels:
        // for a ball at pixel (320, 328), (320 + 2) >> 4 = 20, so the wall is column 18.
        int wall = ((Ball.posX >> 16) + 2 >> 4) - 2;
        int top1 = ((Ball.posY >> 16) + 2 >> 4) * 40 + wall;
        // Rows 2 and 14 pixels below the ball's top cover both rows it may span: 330 >> 4 = 20 and
        // 342 >> 4 = 21, giving tiles 818 and 858.
        int top2 = ((Ball.posY >> 16) + 14 >> 4) * 40 + wall;
        TileMap.tiles[top1] = TileMap.tiles[top2] = 4;
        // in keeps the most negative velocity, the speed into the wall; out keeps the first
        // positive one, which ends the loop.
        int in = 0;
        int out = 0;
        MFMain.gameView.keyPressed(Phone.LEFT);
        for (long end = System.currentTimeMillis() + 3000; out == 0 && System.currentTimeMillis() < end; Phone.sleep(1)) {
            int velocity = Ball.velX;
            in = Math.min(in, velocity);
            out = Math.max(out, velocity);
            if (((Ball.posX >> 16) + 2 >> 4) <= wall) {
                // not a step read between move() and its bounce: the ball must still be there a moment later
                Phone.sleep(2);
                assertTrue("ball kept out of the wall", ((Ball.posX >> 16) + 2 >> 4) > wall);
            }
        }
        MFMain.gameView.keyReleased(Phone.LEFT);
        TileMap.tiles[top1] = TileMap.tiles[top2] = 0;
        assertTrue("bounced back", out > 0);
        // The rebound is at most half the speed going in, plus 18022, the normal accel, as slack.
        assertTrue("halved", out <= -in / 2 + 18022);
    }

    /** Puts a tile under the still ball until the effect shows; returns the tile's index. */
    private static int onTile(int tile, BooleanSupplier effect, String what) {
        // The ball must be still so the tile stays under its centre until the effect shows.
        Phone.expect("ball still", () -> Ball.velX == 0 && Ball.velY == 0, 3000);
        int index = Phone.tileUnderBall();
        TileMap.tiles[index] = (byte) tile;
        Phone.expect(what, effect, 1000);
        // Tile 20 stays in place for r2's speed check, which clears it afterwards.
        if (tile != 20) {
            TileMap.tiles[index] = 0;
        }
        return index;
    }

    @Test
    public void r3_countdownDigitsBorrowAcrossTheMinute() {
        // 61 s, shown as 1:01, with the digit fields set to match.
        MFMain.timeLeft = 61;
        MFMain.minutes = 1;
        MFMain.secondsTens = 0;
        MFMain.secondsOnes = 1;
        Phone.expect("a tick", () -> MFMain.timeLeft == 60, 1500);
        // Waits a moment so the digit fields follow the new timeLeft.
        Phone.sleep(100);
        assertArrayEquals(new int[] {1, 0, 0}, new int[] {MFMain.minutes, MFMain.secondsTens, MFMain.secondsOnes});
        Phone.expect("a tick", () -> MFMain.timeLeft == 59, 1500);
        Phone.sleep(100);
        // 59 borrows from the minute: 1:00 becomes 0:59.
        assertArrayEquals(new int[] {0, 5, 9}, new int[] {MFMain.minutes, MFMain.secondsTens, MFMain.secondsOnes});
    }

    @Test
    public void r4_onlyHeartsOnScreenAndNotTakenCount() {
        // while hidden nothing is drawn, so nothing marks a heart as on screen
        MFMain.gameView.hideNotify();
        int collected = MFMain.collected;
        // Heart 0 is put at the ball's pixel position, alive but not marked as on screen.
        MFMain.heartX[0] = Ball.posX >> 16;
        MFMain.heartY[0] = Ball.posY >> 16;
        MFMain.heartAlive[0] = true;
        MFMain.heartOnScreen[0] = false;
        // Several frames pass with no pickup.
        Phone.sleep(200);
        assertEquals(collected, MFMain.collected);
        MFMain.heartOnScreen[0] = true;
        // Once marked as on screen, the same heart is taken.
        Phone.expect("heart on screen taken", () -> MFMain.collected == collected + 1, 1000);
        assertFalse(MFMain.heartAlive[0]);
        // A further wait shows the heart is counted only once, since it is no longer alive.
        Phone.sleep(200);
        assertEquals("taken once", collected + 1, MFMain.collected);
        MFMain.gameView.showNotify();

        // level 1's heart at the right wall, (38, 20): the view reaches column 38, so rolling onto it takes it
        Phone.press('0');
        Phone.expect("paused", () -> MFMain.inPauseMenu, 1000);
        // The ball is moved while the game is paused, to 16 pixels above heart 6, so the loop
        // cannot move it in between.
        Ball.posX = MFMain.heartX[6] << 16;
        Ball.posY = MFMain.heartY[6] - 16 << 16;
        Phone.press(Phone.RIGHT_SOFT);
        // Holding down rolls the ball onto the heart.
        Phone.hold(Phone.DOWN, 300);
        Phone.expect("heart in column 38 taken", () -> MFMain.collected == collected + 2, 1000);
    }

    @Test
    public void r5_winsAdvanceLevelsAndPagesThenWrap() {
        // Page 2, level 5: a win here wraps to page 0, level 0.
        MFMain.pageIndex = 2;
        MFMain.levelInPage = 5;
        MFMain.collected = 11;
        // 11 hearts, one short, must not win within 300 ms.
        Phone.sleep(300);
        assertEquals("page 3 needs 12 hearts", 0, MFMain.levelResult);
        winWith(12, 0, 0);
        Phone.expect("play begins", () -> MFMain.countdownActive, 4000);
        // Page 0 needs only 10 hearts to go from level 0 to level 1.
        winWith(10, 0, 1);
    }

    private static void winWith(int hearts, int page, int level) {
        MFMain.collected = hearts;
        Phone.expect("won", () -> MFMain.levelResult == 4, 1000);
        Phone.expect("next level", () -> MFMain.introActive && !MFMain.transitioning, 4000);
        assertEquals(page, MFMain.pageIndex);
        assertEquals(level, MFMain.levelInPage);
        assertEquals(level, MFMain.currentLevel);
    }

    @Test
    public void r6_scoresTakeTheirPlaceShiftTheRestAndSave() {
        Phone.expect("play begins", () -> MFMain.countdownActive, 4000);
        // 160 falls between 175 and 150 in the table, so ending the game now asks for a name.
        MFMain.score = 160;
        Phone.press('0');
        Phone.press(Phone.LEFT_SOFT);
        Phone.expect("name entry", () -> MFMain.screenState == 5, 2000);
        // The test relies on up and then left landing on the tick; select then saves a name with
        // no letters.
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        Phone.expect("back at the menu", () -> MFMain.screenState == 1, 2000);
        // 160 takes third place, and the old third and fourth entries shift down one place each.
        assertArrayEquals(new int[] {200, 175, 160, 150, 125}, HighScores.scores);
        // An empty name is saved as four spaces.
        assertEquals("    ", HighScores.names[2].toString());
        assertEquals("TUT ", HighScores.names[3].toString());
        assertEquals("LOU ", HighScores.names[4].toString());
        // Level index 1, reached in r5, is saved as unlocked.
        assertEquals("level reached", 1, MFMain.maxLevel);
        // Cleared in memory, so only the saved copy can bring the values back.
        HighScores.scores[2] = 0;
        MFMain.maxLevel = 0;
        MFMain.scoreboard.loadScores();
        assertEquals(160, HighScores.scores[2]);
        assertEquals(1, MFMain.maxLevel);

        Phone.play();
        // 124 is one below the lowest entry, so quitting goes straight to the menu and the table
        // still ends with 125.
        MFMain.score = 124;
        Phone.quitGame();
        assertEquals("no entry below the table", 125, HighScores.scores[4]);
    }

    @Test
    public void r7_ringtonesDecodeToNotesAndLengths() throws Exception {
        // playTune builds the tune as MIDI bytes in GameUtil.tune, which the JDK's MIDI reader can
        // parse.
        GameUtil.playTune(0, GameUtil.lifeLostTune);
        // tempo 160: C as a sixteenth (93 ms), then G as a dotted quarter (562 ms); a tick is a millisecond
        Sequence death = MidiSystem.getSequence(new ByteArrayInputStream(GameUtil.tune));
        assertEquals("[60@0, 67@93]", notes(death).toString());
        // 93 + 562 = 655 ms, which is 655000 microseconds.
        assertEquals(655000, death.getMicrosecondLength());
        GameUtil.playTune(0, GameUtil.themeTune);
        Sequence title = MidiSystem.getSequence(new ByteArrayInputStream(GameUtil.tune));
        List<String> notes = notes(title);
        // tempo 200, scale 0 then 1, with pauses between the notes
        assertEquals("[69@0, 71@112, 74@262]", notes.subList(0, 3).toString());
        assertEquals("[71@2640, 74@3690]", notes.subList(12, 14).toString());
        // 30 notes over 9293 ms; this is the tune the title screen waits out in JobsTest.
        assertEquals(30, notes.size());
        assertEquals(9293000, title.getMicrosecondLength());

        // Kept to show that a tune asked for with sound off is not even built.
        byte[] last = GameUtil.tune;
        GameUtil.soundVolume = 0;
        GameUtil.playTune(0, GameUtil.gameOverTune);
        // Volume is restored before the asserts, so a failure does not leave sound off for later
        // tests.
        GameUtil.soundVolume = 100;
        assertNull("nothing plays with sound off", GameUtil.tunePlayer);
        assertSame(last, GameUtil.tune);
    }

    /**
     * Lists the NOTE_ON events of the first track as key@tick, in track order.
     */
    private static List<String> notes(Sequence sequence) {
        List<String> notes = new ArrayList<>();
        Track track = sequence.getTracks()[0];
        for (int i = 0; i < track.size(); i++) {
            MidiEvent event = track.get(i);
            if (event.getMessage() instanceof ShortMessage && ((ShortMessage) event.getMessage()).getCommand() == ShortMessage.NOTE_ON) {
                notes.add(((ShortMessage) event.getMessage()).getData1() + "@" + event.getTick());
            }
        }
        return notes;
    }
}
