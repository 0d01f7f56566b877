/*
 * Shows the device camera through a full-screen video control on this canvas, then copies one
 * strip of screen pixels into the MIDlet's brightnessSamples buffer. The constructor sizes that
 * buffer and starts the player. captureLoop requests repaints until paint has copied the strip or
 * a timeout turns camera support off, then hides the video and releases the player. paint and
 * captureLoop communicate only through capturePending and running.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.veldator.sbullet.SBulletMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraPreview extends GameCanvas {
    private final SBulletMIDlet midlet;
    /**
     * Set by captureLoop, then read and cleared by paint.
     */
    public boolean capturePending = false;
    public boolean running = true;

    private long startTime = System.currentTimeMillis();

    public VideoControl videoControl = null;
    public Player player = null;

    public CameraPreview(SBulletMIDlet midlet) {
        this.midlet = midlet;
        // One int per pixel for a strip the width of the screen and 40 rows high, matching the
        // getPixels call in paint.
        this.midlet.brightnessSamples = new int[GameConfig.screenWidth * 40];
        try {
            this.player = Manager.createPlayer("capture://video");
            this.player.realize();
            this.videoControl = (VideoControl) this.player.getControl("VideoControl");

            this.videoControl.initDisplayMode(1, this);
            this.videoControl.setDisplayLocation(2, 2);
            this.videoControl.setDisplaySize(40, 40);
            this.videoControl.setDisplayFullScreen(true);
            this.videoControl.setVisible(true);

            this.player.prefetch();
            this.player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void hideNotify() {
        this.midlet.suspendGame();
    }

    public final void showNotify() {
        this.midlet.playTheme();
    }

    private void stopPlayer() {
        try {
            this.player.stop();
            this.player.deallocate();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void close() {
        this.stopPlayer();
        this.player.close();
        this.player = null;
        this.videoControl = null;
    }

    public final void paint(Graphics g) {
        if (this.capturePending) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            // Reads 40 rows starting at y 84, across the full screen width, with scan length
            // screenWidth so rows land back to back in the buffer.
            dg.getPixels(this.midlet.brightnessSamples, 0, GameConfig.screenWidth, 0, 84, GameConfig.screenWidth, 40, 888);
            this.capturePending = false;
            // Stops captureLoop after the first copy.
            this.running = false;
        }
    }

    /**
     * Busy-waits on the calling thread: after 4 s it requests a capture each pass, and after 10 s
     * it gives up and disables the camera and snapshot support.
     */
    public final void captureLoop() {
        while (this.running) {
            // The timeout check runs first. On the pass that reaches 10 s, the 4 s block below
            // still requests one more capture before the loop exits.
            if (System.currentTimeMillis() - this.startTime >= 10000L) {
                this.running = false;
                this.midlet.cameraEnabled = false;
                this.midlet.snapshotSupported = false;
            }

            if (System.currentTimeMillis() - this.startTime >= 4000L) {
                this.capturePending = true;
                this.repaint();
                Scene.display.serviceRepaints();
            }
        }

        // Reached on both exit paths, whether a capture happened or the timeout fired.
        this.videoControl.setVisible(false);
        this.close();
    }
}
