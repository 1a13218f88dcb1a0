/*
 * Shows two splash images, centred on a white full-screen canvas, for about two seconds and then
 * starts the game. run ticks every 200 ms on its thread. It swaps in the second image on tick 5
 * and repaints on ticks 1 to 9. On tick 10 it drops the image, and once the loop exits it calls
 * startGame.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {
    private boolean running;
    private int frameCount;
    private Image splashImage;

    public SplashCanvas() {
        this.running = true;
        this.frameCount = 0;
        this.setFullScreenMode(true);
        try {
            this.splashImage = Image.createImage("/cmcc.png");
        }
        catch (IOException ex) {}
    }

    public void run() {
        try {
            while (this.running) {
                ++this.frameCount;
                if (this.frameCount == 5) {
                    try {
                        this.splashImage = Image.createImage("/bbx.png");
                    }
                    catch (IOException ex) {}
                }
                if (this.frameCount < 10) {
                    this.repaint();
                }
                else {
                    this.running = false;
                    this.splashImage = null;
                    System.gc();
                }
                Thread.sleep(200L);
            }
            MFMain.instance.startGame();
        }
        catch (InterruptedException ex2) {}
        // 捕获运行时异常
        catch (RuntimeException e) {}
    }

    protected void paint(final Graphics graphics) {
        try {
            final int width = this.getWidth();
            final int height = this.getHeight();
            final int width2 = this.splashImage.getWidth();
            final int height2 = this.splashImage.getHeight();
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, width, height);
            // Anchor 20 is TOP|LEFT, so the computed corner centres the image.
            graphics.drawImage(this.splashImage, (width - width2) / 2, (height - height2) / 2, 20);
        }
        // 捕获运行时异常
        catch (RuntimeException e) {}
    }

    protected void keyPressed(int n) {
        // A null image makes paint throw before drawing anything, and the catch swallows it. So a
        // key press freezes the screen until tick 5 loads the next image, or for the rest of the
        // splash if pressed after that.
        this.splashImage = null;
    }
}
