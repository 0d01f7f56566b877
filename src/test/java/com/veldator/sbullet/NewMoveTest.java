/*
 * Starts level 1 as the night hero and moves stage by stage with cheat 9, waiting for each
 * new-move screen (phase 4) to appear and then give way to the stage title. learnedMoves shows one
 * bit per move: after move 1 it is 2, adding move 0 makes it 3, and adding move 2 makes it 7.
 */
package com.veldator.sbullet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: the first stage of levels 1 and 2 and the final stage show a new move. */
public class NewMoveTest extends GameTestBase {
    /**
     * While the move is shown, the hero is held in state 3. He returns to state 0 only once the
     * title (phase 2) has passed and play has begun.
     */
    private static void waitForMove(int move) {
        waitFor("the new move " + move, () -> game.gameLoop.phase == 4);
        assertEquals(move, game.gameLoop.newMove);
        assertEquals(3, SBulletMIDlet.hero.state);
        waitFor("the stage title", () -> game.gameLoop.phase == 2);
        waitForPlay();
        assertEquals(0, SBulletMIDlet.hero.state);
    }

    @Test
    public void newMovesAreShownOnceEach() {
        enterCode();
        startLevel(1, true);
        // The night hero turns first, then learns the first night move.
        assertEquals(5, game.gameLoop.phase);
        waitFor("the turn to blink", () -> SBulletMIDlet.hero.animation.playMode == 1);
        waitForMove(1);
        assertEquals(2, game.learnedMoves);

        completeStage(false);
        // A stage with no new move goes straight to its title (phase 2).
        assertEquals(2, game.gameLoop.phase);
        waitForPlay();
        completeStage(false);
        waitForPlay();
        completeStage(false);
        assertEquals(2, game.level);
        waitForMove(0);
        assertEquals(3, game.learnedMoves);

        completeStage(false);
        waitForPlay();
        completeStage(false);
        waitForPlay();
        completeStage(false);
        assertEquals(3, game.subLevel);
        waitForMove(2);
        assertEquals(7, game.learnedMoves);
    }
}
