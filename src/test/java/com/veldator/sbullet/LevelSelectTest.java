/*
 * Opens the level list before and after the cheat code. bestLevel is 0 before the code and 2 after
 * it. Two DOWN presses then pick the third level, whose form choice opens with level 2 and
 * subLevel -1.
 */
package com.veldator.sbullet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: Play lists the levels up to the best one; the key code unlocks all three. */
public class LevelSelectTest extends GameTestBase {
    @Test
    public void keyCodeUnlocksEveryLevel() {
        toMainMenu();
        key(FIRE);
        waitFor("the level list", () -> game.phase == 1);
        assertEquals(0, game.bestLevel);
        key(RIGHT_SOFT);
        waitFor("the main menu", () -> game.phase == 0);

        enterCode();
        key(FIRE);
        waitFor("the level list", () -> game.phase == 1);
        assertEquals(2, game.bestLevel);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitFor("the form choice", () -> game.phase == 7);
        assertEquals(2, game.level);
        assertEquals(-1, game.subLevel);
        assertTrue(game.cheatsEnabled);
    }
}
