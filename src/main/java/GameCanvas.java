import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
    public static MFMain game;
    public static boolean[] keyStates;
    public static boolean keyHeld;

    public GameCanvas(final MFMain obj) {
        this.setFullScreenMode(true);
        GameCanvas.game = obj;
        GameUtil.setupScreen(this);
        keyStates = new boolean[21];
        keyHeld = false;
        this.clearKeys();
    }

    protected void paint(final Graphics graphics) {
        GameCanvas.game.drawFrame(graphics);
    }

    protected void keyPressed(final int n) {
        this.setKeyState(n, true);
        keyHeld = true;
    }

    protected void keyReleased(final int n) {
        this.setKeyState(n, false);
        keyHeld = false;
    }

    public void setKeyState(final int n, final boolean b) {
        if (n < 0 && n >= -11) {
            keyStates[n + 21] = b;
        }
        else if (n >= 48 && n <= 57) {
            keyStates[n - 48] = b;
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
        this.clearKeys();
        MFMain.paused = true;
    }
}
