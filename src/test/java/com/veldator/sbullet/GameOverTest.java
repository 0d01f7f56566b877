/*
 * Clears the first wave of level 0 with cheat 1 to get a score above zero, then walks to the next
 * wave and knocks the hero down with damage equal to his whole health. The battle phase has to
 * become -1, the title has to follow at least 2 s later, and the earlier score has to be at the
 * top of the high-score table.
 */
package com.veldator.sbullet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.AnimatedEntity;
import unnamed.BattleScene;
import unnamed.Entity;

/** Job 15: the hero's health at 0 shows the game-over screen, then the score enters the table. */
public class GameOverTest extends GameTestBase {
    @Test
    public void theHeroFallingEndsTheGame() {
        enterCode();
        startLevel(0, false);
        BattleScene battle = waitForPlay();
        walkToNextWave();
        hold(KEY_1, "the wave to fall", () -> game.spawnCount <= 0);
        waitFor("the score", () -> game.score > 0);
        int score = game.score;
        walkToNextWave();

        AnimatedEntity hero = SBulletMIDlet.hero;
        Entity enemy = find(1);
        // The guard skips the hit while the hero is already falling (state or nextState 4), so
        // polling does not start a second fall.
        waitFor("the game-over screen", () -> {
            if (battle.phase == 0 && hero.state != 4 && hero.nextState != 4) {
                battle.applyDamage(hero, enemy, hero.health);
            }
            return battle.phase == -1;
        });
        long shown = System.currentTimeMillis();
        assertTrue(hero.health <= 0);
        waitFor("the title", () -> game.state == 1 && game.phase == 0 && game.mainScreen != null);
        // The game-over screen has to stay up for at least 2 s before the title appears.
        assertTrue(System.currentTimeMillis() - shown >= 2000L);
        assertEquals(score, game.highScores[0]);
    }
}
