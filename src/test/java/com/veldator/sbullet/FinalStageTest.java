/*
 * Both tests start with toTheWolfFight, which uses the cheat keys to play the night hero through
 * all four stages of level 2. There it clears three waves, finds the type-2 enemy at the fourth,
 * and waits through the woman, the walk to the centre and the wolf's entrance. One test knocks the
 * wolf down and the other knocks the hero down. readTheEnding then checks the matching ending
 * text, the score line, the return to the title and the score at the top of the table.
 */
package com.veldator.sbullet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.AnimatedEntity;
import unnamed.BattleScene;
import unnamed.GameUtils;

/** Job 16: the final enemy, the woman, the walk to the centre, the wolf fight and both endings. */
public class FinalStageTest extends GameTestBase {
    /** Plays the night hero to the wolf fight of the final stage. */
    private static BattleScene toTheWolfFight() {
        // The game runs once per test class, so the cheat flag set by the first test is still on
        // for the second, and the code must not be typed twice.
        if (!game.cheatsEnabled) {
            enterCode();
        }
        startLevel(2, true);
        waitForPlay();
        completeStage(true);
        waitForPlay();
        completeStage(true);
        waitForPlay();
        completeStage(true);
        assertEquals(3, game.subLevel);
        BattleScene battle = waitForPlay();
        for (int wave = 0; wave < 3; wave++) {
            walkToNextWave();
            hold(KEY_1, "wave " + wave + " to fall", () -> game.spawnCount <= 0);
        }
        walkToNextWave();
        assertNotNull(find(2));
        press(KEY_1);
        waitFor("the woman", () -> battle.phase == 3 && battle.opponent != null && battle.opponent.type == 6);
        waitFor("the walk to the centre", () -> battle.scriptStep == 1);
        waitFor("the wolf", () -> battle.scriptStep == 4);
        // The hero's screen position is his world x minus cameraX, and it must be within 2 px of
        // 88.
        int centre = SBulletMIDlet.hero.x - SBulletMIDlet.cameraX;
        assertTrue(Math.abs(centre - 88) <= 2);
        // The night hero is a man again; the wolf steps out of him.
        assertFalse(game.nightForm);
        assertEquals(0, SBulletMIDlet.hero.type);
        assertEquals(1, battle.opponent.type);
        waitFor("the fight", () -> battle.phase == 0);
        assertTrue(Math.abs(SBulletMIDlet.hero.x - battle.opponent.x) >= 70);
        return battle;
    }

    private static void readTheEnding(int line) {
        waitFor("the ending", () -> game.state == 1 && game.phase == 8 && game.mainScreen != null);
        String[] text = GameUtils.replace(GameUtils.lines[line], "\\n", "\n").split("\n");
        assertEquals(text[0], game.mainScreen.lines[0]);
        assertEquals(GameUtils.lines[32] + ": " + game.score, game.mainScreen.lines[text.length]);
        int score = game.score;
        // One FIRE per screen line is enough to step past the whole ending.
        for (int i = 0; i < game.mainScreen.lines.length; i++) {
            key(FIRE);
        }
        waitFor("the title", () -> game.state == 1 && game.phase == 0 && game.mainScreen != null);
        assertEquals(score, game.highScores[0]);
    }

    @Test
    public void theWolfFallingWins() {
        BattleScene battle = toTheWolfFight();
        hold(KEY_1, "the wolf to fall", () -> battle.phase != 0);
        assertTrue(game.heroWon);
        readTheEnding(27);
    }

    @Test
    public void theHeroFallingToTheWolfLoses() {
        BattleScene battle = toTheWolfFight();
        AnimatedEntity hero = SBulletMIDlet.hero;
        // Full-health damage is dealt only in play and only while the hero is not already falling
        // (state or nextState 4), so one knock-down is started and then left to finish until the
        // phase turns 1.
        waitFor("the hero to fall", () -> {
            if (battle.phase == 0 && hero.state != 4 && hero.nextState != 4) {
                battle.applyDamage(hero, battle.opponent, hero.health);
            }
            return battle.phase == 1;
        });
        assertFalse(game.heroWon);
        readTheEnding(28);
    }
}
