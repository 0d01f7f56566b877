package com.veldator.sbullet;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.BattleScene;
import unnamed.Entity;
import unnamed.Scene;
import unnamed.SplashScreen;

/**
 * Starts the real MIDlet once per test class (surefire forks a JVM per class) in MicroEmulator,
 * headless and in-process, and drives it with key codes through Scene.display.
 */
public abstract class GameTestBase {
    /**
     * Soft keys and arrows have negative codes; the KEY_ values are the character codes of the
     * digits.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    public static final int KEY_0 = 48, KEY_1 = 49, KEY_3 = 51, KEY_9 = 57;

    protected static SBulletMIDlet game;
    protected static boolean splashShown;

    public interface Condition {
        boolean holds();
    }

    @BeforeClass
    public static void startGame() {
        // The system class loader makes the MIDlet share this class's statics, so the tests can
        // read and set them.
        Headless.main(new String[] {"--usesystemclassloader", SBulletMIDlet.class.getName()});
        game = (SBulletMIDlet) MIDletBridge.getCurrentMIDlet();
        waitFor("the intro", () -> {
            // The splash shows only briefly, so it is recorded on every poll.
            splashShown |= Scene.display.scene instanceof SplashScreen;
            return game.state == 1 && game.mainScreen != null;
        });
    }

    /** Polls the condition for up to a minute; the game runs on its own thread. */
    public static void waitFor(String what, Condition condition) {
        // Fails by assertion, naming what was awaited, after 60 s.
        long end = System.currentTimeMillis() + 60000L;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(5L);
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interruption is rethrown unchecked, so the test fails instead of polling on.
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key as the phone does. */
    public static void press(int keyCode) {
        Scene.display.keyPressed(keyCode);
        Scene.display.keyReleased(keyCode);
    }

    /** Presses a key and waits until the scene has taken it from the key queue. */
    public static void key(int keyCode) {
        press(keyCode);
        // Waiting until the queue is empty keeps the next key from being merged or lost.
        waitFor("key " + keyCode + " to be read", () -> !SBulletMIDlet.keyInput.hasPending);
    }

    /** Skips the intro, or backs out of a title screen, to the main menu. */
    public static void toMainMenu() {
        // Phase 6 is the intro, which RIGHT_SOFT skips.
        if (game.phase == 6) {
            press(RIGHT_SOFT);
            waitFor("the main menu", () -> game.phase == 0);
            // The title is shown for 2 s after the skip, and keys are dropped meanwhile.
            pause(2100L);
        } else if (game.phase != 0) {
            key(RIGHT_SOFT);
            waitFor("the main menu", () -> game.phase == 0);
        }
        // Nothing is typed until the menu's shake has reached 0.
        waitFor("the menu to settle", () -> game.mainScreen != null && game.mainScreen.shake == 0);
    }

    /** Types the main-menu key code that unlocks all levels and the cheats. */
    public static void enterCode() {
        toMainMenu();
        for (int digit : new int[] {3, 1, 4, 1, 6}) {
            // '0' + digit is the key code of that digit.
            key('0' + digit);
        }
        assertTrue(game.cheatsEnabled);
    }

    /** Play, the level (by moving the cursor down), then the form: day, or night one item down. */
    public static void startLevel(int level, boolean night) {
        toMainMenu();
        key(FIRE);
        waitFor("the level list", () -> game.phase == 1);
        for (int i = 0; i < level; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitFor("the form choice", () -> game.phase == 7);
        chooseForm(night);
    }

    public static void chooseForm(boolean night) {
        if (night) {
            key(DOWN);
        }
        // press, not key: the form screen gives way to the stage before the queue needs checking.
        press(FIRE);
        waitFor("the stage", () -> game.state == 2 && game.gameLoop != null && game.menuCanvas != null);
    }

    public static BattleScene waitForPlay() {
        waitFor("play", () -> game.state == 2 && game.gameLoop != null && game.gameLoop.phase == 0
                && game.menuCanvas != null && game.menuCanvas.running);
        return game.gameLoop;
    }

    /** Holds a key down until the condition holds; in play a key counts only while it is down. */
    public static void hold(int keyCode, String what, Condition condition) {
        Scene.display.keyPressed(keyCode);
        try {
            waitFor(what, condition);
        } finally {
            // Released in finally, so a timeout leaves no key held down.
            Scene.display.keyReleased(keyCode);
        }
    }

    /** Walks right until the next wave is out, then stops. */
    public static void walkToNextWave() {
        hold(RIGHT, "a wave", () -> game.spawnCount > 0);
    }

    /** The first sprite of the given type in the sprite list, or null. */
    public static Entity find(int type) {
        for (Entity e = SBulletMIDlet.spriteList; e != null; e = e.next) {
            // The hero is skipped, so find(0) or find(1) never returns the hero.
            if (e.type == type && e != SBulletMIDlet.hero) {
                return e;
            }
        }
        return null;
    }

    public static boolean listed(Entity entity) {
        for (Entity e = SBulletMIDlet.spriteList; e != null; e = e.next) {
            if (e == entity) {
                return true;
            }
        }
        return false;
    }

    /** Pauses with the given soft key and takes Exit, which records the score and shows the title. */
    public static void exitToTitle(int softKey) {
        press(softKey);
        waitFor("the pause menu", () -> game.state == 1 && game.phase == 2);
        // Exit is two items below Continue.
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitFor("the title", () -> game.state == 1 && game.phase == 0 && game.mainScreen != null);
    }

    /** Completes the stage with the cheat key 9 and picks the next form. */
    public static void completeStage(boolean nightNext) {
        // press, not key, since the stage closes while the key is read.
        press(KEY_9);
        waitFor("the form choice", () -> game.state == 1 && game.phase == 7);
        chooseForm(nightNext);
    }
}
