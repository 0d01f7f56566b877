/*
 * A Scene that fills the configured screen with one color, opaque black until color is changed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ColorScreen
        extends Scene {

    public int color;

    public ColorScreen() {
        color = 0xff000000;
    }

    public final void paint(Graphics g) {
        g.setColor(this.color);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }
}
