/*
 * Clears the first wave to get a score, then pauses with the left soft key. Continue has to resume
 * the same hero object at the same x, cameraX, scene index and stage. Leaving through the right
 * soft key and Exit then has to put the score at the top of the table and reset the current score
 * to 0.
 */
package com.veldator.sbullet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import unnamed.AnimatedEntity;

/** Job 14: a soft key pauses; Continue resumes the same stage; Exit records the score. */
public class PauseTest extends GameTestBase {
    @Test
    public void pauseContinuesTheSameStageOrExitsWithTheScore() {
        enterCode();
        startLevel(0, false);
        waitForPlay();
        walkToNextWave();
        hold(KEY_1, "the wave to fall", () -> game.spawnCount <= 0);
        waitFor("the score", () -> game.score > 0);
        AnimatedEntity hero = SBulletMIDlet.hero;
        int x = hero.x;
        int camera = SBulletMIDlet.cameraX;

        press(LEFT_SOFT);
        waitFor("the pause menu", () -> game.state == 1 && game.phase == 2);
        key(FIRE);
        waitForPlay();
        assertSame(hero, SBulletMIDlet.hero);
        assertEquals(x, hero.x);
        assertEquals(camera, SBulletMIDlet.cameraX);
        assertEquals(1, game.sceneIndex);
        assertEquals(0, game.subLevel);

        int score = game.score;
        exitToTitle(RIGHT_SOFT);
        assertEquals(score, game.highScores[0]);
        assertEquals(0, game.score);
    }
}
