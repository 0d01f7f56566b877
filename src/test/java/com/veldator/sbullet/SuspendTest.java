package com.veldator.sbullet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.AnimatedEntity;
import unnamed.Scene;
import unnamed.SoundManager;

/** Job 18: hiding the canvas holds the stage clock and stops sounds; showing it plays again. */
public class SuspendTest extends GameTestBase {
    @Test
    public void hidingTheCanvasHoldsTheStage() {
        toMainMenu();
        Scene.display.hideNotify();
        // -1 means no sound slot is playing.
        assertEquals(-1, SoundManager.getInstance().getPlayingSlot());
        Scene.display.showNotify();
        assertEquals(0, game.phase);

        startLevel(0, false);
        waitForPlay();
        AnimatedEntity hero = SBulletMIDlet.hero;
        long before = System.currentTimeMillis();
        Scene.display.hideNotify();
        assertTrue(game.gameLoop.onHold);
        // The hold start is taken at hiding, so it is no earlier than the time read just before.
        assertTrue(game.gameLoop.holdStart >= before);
        // A held clock ends the frame loop: the stage waits in the pause menu.
        waitFor("the pause menu", () -> game.state == 1 && game.phase == 2);
        Scene.display.showNotify();
        int x = hero.x;
        // FIRE resumes the stage from the pause menu.
        key(FIRE);
        waitForPlay();
        assertSame(hero, SBulletMIDlet.hero);
        // The same hero at the same x shows the stage resumed rather than restarted.
        assertEquals(x, hero.x);
    }
}
