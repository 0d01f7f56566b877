/*
 * Scene that draws a centred logo image on a filled background. When run, it repaints about every
 * 20 ms for a little over one second and then returns.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends Scene implements Runnable {
    public GameImage logo;
    private int logoX = 0;
    private int logoY = 0;
    private boolean splashActive;

    public SplashScreen() {
        this.logo = ResourceLoader.getInstance().loadImage("logo.png");
        // Centres the image; a logo larger than the screen gives negative offsets.
        this.logoX = (GameConfig.screenWidth - this.logo.getWidth()) / 2;
        this.logoY = (GameConfig.screenHeight - this.logo.getHeight()) / 2;
    }

    public final void paint(Graphics g) {
        g.setColor(-16777216);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.drawImage(this.logo.image, this.logoX, this.logoY, 0);
    }

    public final void run() {
        this.splashActive = true;
        long startTime = System.currentTimeMillis();

        while (this.splashActive) {
            this.requestRepaint();
            display.serviceRepaints();

            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
            }

            // The loop ends on the first pass after more than 1000 ms, so the splash lasts
            // slightly longer than one second.
            if (System.currentTimeMillis() - startTime > 1000L) {
                this.splashActive = false;
            }
        }

    }
}
