import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/** Test helper: starts the real MIDlet once per JVM in MicroEmulator's headless host and presses its keys. */
public class Phone {
    /**
     * Key codes as the canvas receives them; digit keys are passed as their characters '0' to '9'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    // What the start showed: the first screen, when the title came up and when the menu did.
    static Displayable firstScreen;
    static long titleShownAt;
    static long menuShownAt;

    private static boolean booted;

    /**
     * synchronized with the booted flag so that a second test class reuses the MIDlet already
     * running.
     */
    static synchronized void boot() {
        if (booted) {
            return;
        }
        booted = true;
        // The tests read and write MFMain's statics directly, so the MIDlet must load through the
        // system class loader; the 240 x 320 size matches the pixel checks.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "MFMain"});
        waitFor(() -> MFMain.instance != null && Display.getDisplay(MFMain.instance).getCurrent() != null, 5000);
        firstScreen = Display.getDisplay(MFMain.instance).getCurrent();
        // Times are recorded only when a state is reached; otherwise they stay 0 and t01 fails.
        if (waitFor(() -> MFMain.screenState == 6 && MFMain.titleImage != null, 10000)) {
            titleShownAt = System.currentTimeMillis();
        }
        // 20 s covers the splash, the title's 1.5 s and its 9.3 s tune.
        if (waitFor(() -> MFMain.screenState == 1, 20000)) {
            menuShownAt = System.currentTimeMillis();
        }
    }

    static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Polls every 5 ms; on time-out it returns false without checking the condition again.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(5);
        }
        return true;
    }

    static void expect(String what, BooleanSupplier condition, long millis) {
        if (!waitFor(condition, millis)) {
            throw new AssertionError(what);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Made unchecked so that callers need not declare InterruptedException.
            throw new RuntimeException(e);
        }
    }

    /** Holds a key long enough for the game loop (a frame every 50 ms) to see it once. */
    static void press(int code) {
        hold(code, 120);
    }

    static void hold(int code, long millis) {
        MFMain.gameView.keyPressed(code);
        sleep(millis);
        MFMain.gameView.keyReleased(code);
    }

    /** Moves the main menu's cursor with the down key. */
    static void moveCursor(int item) {
        expect("main menu up", () -> MFMain.screenState == 1, 3000);
        // Only down is pressed; the cursor wraps from 5 to 0, so six presses reach any item.
        while (MFMain.menuCursor != item) {
            press(DOWN);
        }
    }

    static void openMenuItem(int item) {
        moveCursor(item);
        press(SELECT);
    }

    /** Right soft key: back from 积分榜 / 设置 / 帮助 to the menu. */
    static void backToMenu() {
        press(RIGHT_SOFT);
        expect("back to the menu", () -> MFMain.screenState == 1, 1000);
    }

    /** Starts the selected level from the menu and waits out its intro card. */
    static void play() {
        openMenuItem(0);
        // waitFor, not expect: play() does not fail if the countdown never starts.
        waitFor(() -> MFMain.screenState == 0 && MFMain.countdownActive, 5000);
    }

    /** Ends the game from the pause box and waits for the menu. */
    static void quitGame() {
        // The pause box is opened from play, so the intro card must be gone first.
        expect("intro over", () -> !MFMain.introActive, 4000);
        press('0');
        press(LEFT_SOFT);
        expect("game ended, back at the menu", () -> MFMain.screenState == 1, 5000);
    }

    /** Kills the ball on a deadly tile put under it, then puts the old tile back. */
    static void die() {
        int tile = tileUnderBall();
        byte old = TileMap.tiles[tile];
        // Tile 1 kills the ball.
        TileMap.tiles[tile] = 1;
        expect("ball dead", () -> !Ball.alive, 1000);
        // Put back so the map is unchanged for later tests.
        TileMap.tiles[tile] = old;
    }

    /** Index into TileMap.tiles of the tile under the ball's centre. */
    static int tileUnderBall() {
        // 16.16 positions become pixels, + 8 finds the centre, >> 4 gives 16-pixel tiles, with 40
        // tiles a row. At (320, 328) this is row 21, column 20, index 860.
        return ((Ball.posY >> 16) + 8 >> 4) * 40 + ((Ball.posX >> 16) + 8 >> 4);
    }

    static Object field(Object target, String name) throws Exception {
        // Finds only fields declared on the object's own class, not inherited ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
