/*
 * Plays level 0 by day through the real key path. After the code is entered, the test walks to the
 * first wave, holds 1 until no spawned enemies remain and the bodies of types 3, 4 and 7 are gone,
 * deals 15 damage to take the hero from 100 to 85, and holds 3 until health is back at the table
 * value. Pressing 9 then has to bring up the form choice with subLevel still 0.
 */
package com.veldator.sbullet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.AnimatedEntity;
import unnamed.BattleScene;

/** Job 17: after the key code, 1 clears the field, 3 refills health, 9 completes the stage. */
public class CheatsTest extends GameTestBase {
    @Test
    public void cheatKeysClearHealAndComplete() {
        enterCode();
        startLevel(0, false);
        BattleScene battle = waitForPlay();
        walkToNextWave();
        hold(KEY_1, "the field to clear", () -> game.spawnCount <= 0);
        waitFor("the bodies to go", () -> find(3) == null && find(4) == null && find(7) == null);

        AnimatedEntity hero = SBulletMIDlet.hero;
        battle.applyDamage(hero, find(8), 15);
        assertEquals(85, hero.health);
        hold(KEY_3, "the health to refill", () -> hero.health == BattleScene.healthTable[0][0]);

        press(KEY_9);
        waitFor("the form choice", () -> game.state == 1 && game.phase == 7);
        assertEquals(0, game.subLevel);
    }
}
