/*
 * Full-screen MIDP canvas that hands painting to the shared game object. It records digit and
 * negative-coded key presses in a static boolean table that other code polls. Show and hide
 * notifications set the game's pause and redraw flags.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
    public static MFMain game;
    public static boolean[] keyStates;
    public static boolean keyHeld;

    public GameCanvas(final MFMain obj) {
        this.setFullScreenMode(true);
        GameCanvas.game = obj;
        // Runs after full-screen mode is set, so the recorded size is the whole display.
        GameUtil.setupScreen(this);
        keyStates = new boolean[21];
        keyHeld = false;
        this.clearKeys();
    }

    protected void paint(final Graphics graphics) {
        GameCanvas.game.drawFrame(graphics);
    }

    protected void keyPressed(final int keyCode) {
        this.setKeyState(keyCode, true);
        keyHeld = true;
    }

    protected void keyReleased(final int keyCode) {
        this.setKeyState(keyCode, false);
        // keyHeld is one shared flag, so releasing any key clears it even while another key is
        // still down.
        keyHeld = false;
    }

    public void setKeyState(final int keyCode, final boolean down) {
        // Codes -1 to -11 go to slots 20 down to 10, and digits 0 to 9 go to slots 0 to 9; any
        // other code is ignored.
        if (keyCode < 0 && keyCode >= -11) {
            keyStates[keyCode + 21] = down;
        }
        else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            keyStates[keyCode - KEY_NUM0] = down;
        }
    }

    public void clearKeys() {
        for (int i = 0; i < 21; ++i) {
            keyStates[i] = false;
        }
    }

    protected void showNotify() {
        MFMain.paused = false;
        MFMain.needsRedraw = true;
        MFMain.ready = true;
        MFMain.needsBackdrop = true;
    }

    protected void hideNotify() {
        // Clearing here means no key stays down while the canvas is hidden.
        this.clearKeys();
        MFMain.paused = true;
    }
}
