package com.veldator.sbullet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.AnimatedEntity;
import unnamed.BattleScene;
import unnamed.Entity;

/** Job 12: a stage from its title to the next stage, and on to the next level. */
public class PlayStageTest extends GameTestBase {
    @Test
    public void aStageScrollsFightsAndLeadsToTheNextOne() {
        enterCode();
        startLevel(0, false);
        // The title (phase 2) lasts at least 2 s before play.
        assertEquals(2, game.gameLoop.phase);
        long titled = System.currentTimeMillis();
        BattleScene battle = waitForPlay();
        assertTrue(System.currentTimeMillis() - titled >= 2000L);
        AnimatedEntity hero = SBulletMIDlet.hero;
        assertEquals(180, hero.y);

        // 2 moves up; the crate at (150, 155) blocks the way and breaks in two blows.
        hold('2', "the hero to go up", () -> hero.y <= 157);
        Entity crate = find(8);
        // The crate stops the hero short of x 120.
        hold(RIGHT, "the crate to stop the hero", () -> hero.x >= 118 && hero.state == 0);
        assertTrue(hero.x < 120);
        // At most ten blows; the loop ends once the crate has gone or turned into a pickup.
        for (int i = 0; i < 10 && crate.type == 8 && listed(crate); i++) {
            hold(FIRE, "a blow", () -> hero.state == 5);
            waitFor("the blow to end", () -> hero.state == 0);
        }
        // A broken crate leaves the list or becomes a throwable (15) or a heal (16).
        waitFor("the crate to break", () -> !listed(crate) || crate.type == 15 || crate.type == 16);
        hold('8', "the hero to go down", () -> hero.y >= 178);
        waitFor("the hero to stop", () -> hero.state == 0);

        // Walking right scrolls the level past the centre and lets the first wave out.
        walkToNextWave();
        // The camera has moved at least 100, and the wave lock holds it while the three creatures
        // are out.
        assertTrue(SBulletMIDlet.cameraX >= 100);
        assertTrue(game.waveLocked);
        assertEquals(3, game.spawnCount);
        waitFor("the hero to stop", () -> hero.state == 0 && hero.xSpeed == 0);

        // The enemy on the hero's line comes to fight; fire hits it and bursts particles.
        waitFor("an enemy to be hit", () -> {
            // Health is refilled below 40 so the hero lives through the fight.
            if (hero.health < 40) {
                hold(KEY_3, "health", () -> hero.health == 100);
            }
            for (Entity e = SBulletMIDlet.spriteList; e != null; e = e.next) {
                // Types up to 7 are creatures; a hit shows as health below the table value for its
                // type and variant.
                if (e.type <= 7 && e != hero && e.health < BattleScene.healthTable[e.type][((AnimatedEntity) e).variant]) {
                    return true;
                }
            }
            if (hero.state == 0) {
                hold(FIRE, "a blow", () -> hero.state != 0);
            }
            return false;
        });
        // A hit sets a particle limit above 0.
        assertTrue(battle.particleLimit > 0);

        // The wave falls (cheat 1), scores, and "go" blinks.
        int score = game.score;
        hold(KEY_1, "the wave to fall", () -> game.spawnCount <= 0);
        waitFor("the score", () -> game.score > score);
        assertEquals(1, game.sceneIndex);
        // The blinking "go" sets lastBlinkTime.
        assertTrue(game.lastBlinkTime != 0L);

        // Fire on the heal picks it up.
        Entity heal = find(16);
        // The heal lies near x 310; taking it brings health back to 100.
        hold(RIGHT, "the heal", () -> hero.x >= 310);
        waitFor("the hero to stop", () -> hero.state == 0);
        hold(FIRE, "a blow", () -> hero.state != 0);
        waitFor("the heal to be taken", () -> !listed(heal));
        assertEquals(100, hero.health);

        walkToNextWave();
        hold(KEY_1, "the second wave to fall", () -> game.spawnCount <= 0);
        waitFor("the next scene", () -> game.sceneIndex == 2);

        // Fire on the throwable carries three; 0 throws one.
        Entity item = find(15);
        // The throwable lies near x 545.
        hold(RIGHT, "the throwable", () -> hero.x >= 545);
        waitFor("the hero to stop", () -> hero.state == 0);
        hold(FIRE, "a blow", () -> hero.state != 0);
        waitFor("the throwable to be carried", () -> hero.itemCount == 3);
        assertSame(item, hero.heldItem);
        waitFor("the hero to stand", () -> hero.state == 0);
        // KEY_0 throws one of the three; the rest stay held.
        hold(KEY_0, "a throw", () -> hero.itemCount == 2);
        assertNotNull(hero.heldItem);
        // The thrown item flies right or leaves with x -1.
        waitFor("the throwable to fly", () -> item.x > hero.x + 20 || item.x == -1);

        // The last wave walks the hero out; the form choice leads to the second stage.
        walkToNextWave();
        hold(KEY_1, "the last wave to fall", () -> game.spawnCount <= 0);
        waitFor("the form choice", () -> game.state == 1 && game.phase == 7);
        assertEquals(3, game.sceneIndex);
        chooseForm(false);
        // The next stage starts at subLevel 1 with its title shown and the wave lock off.
        assertEquals(1, game.subLevel);
        assertEquals(2, game.gameLoop.phase);
        assertFalse(game.waveLocked);
        waitForPlay();

        // After three stages comes the next level.
        completeStage(false);
        completeStage(false);
        assertEquals(1, game.level);
        assertEquals(0, game.subLevel);
    }
}
