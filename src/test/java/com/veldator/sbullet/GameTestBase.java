package com.veldator.sbullet;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.Scene;

/**
 * Starts the real MIDlet once per test class (surefire forks a JVM per class) in MicroEmulator,
 * headless and in-process, and drives it with key codes through Scene.display.
 */
public abstract class GameTestBase {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    protected static SBulletMIDlet game;

    public interface Condition {
        boolean holds();
    }

    @BeforeClass
    public static void startGame() {
        Headless.main(new String[] {"--usesystemclassloader", SBulletMIDlet.class.getName()});
        game = (SBulletMIDlet) MIDletBridge.getCurrentMIDlet();
        waitFor("the intro", () -> game.state == 1 && game.mainScreen != null);
    }

    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 60000L;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void press(int keyCode) {
        Scene.display.keyPressed(keyCode);
        Scene.display.keyReleased(keyCode);
    }
}
