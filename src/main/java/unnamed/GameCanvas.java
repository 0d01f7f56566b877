/*
 * Full-screen canvas that forwards painting, key presses, key releases and visibility changes to
 * the current Scene, and ignores key repeats and pointer events. scene is dereferenced on every
 * forwarded call, so it must be set before the canvas receives any of them.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
    public Scene scene;

    public GameCanvas() {
        super.setFullScreenMode(true);
    }

    public void paint(Graphics g) {
        this.scene.paint(g);
    }

    public void hideNotify() {
        this.scene.onPause();
    }

    public final void keyPressed(int keyCode) {
        this.scene.onKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        this.scene.onKeyReleased(keyCode);
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public void showNotify() {
        this.scene.onResume();
    }
}
