/*
 * Each test starts from the settled main menu and steers it with arrows, digits and the soft keys.
 * It then waits on the game's own fields (soundEnabled, phase, mainScreen.lines and scrollIndex)
 * because the game changes them on its own thread.
 */
package com.veldator.sbullet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import unnamed.GameUtils;

/** Jobs 2 to 6: the main menu, music, high scores, help and about. */
public class MainMenuTest extends GameTestBase {
    @Before
    public void onTheMainMenu() {
        toMainMenu();
    }

    @Test
    public void cursorMovesWithArrowsAndDigits() {
        // No camera here: Play, Music, High scores, Help, About, Exit.
        assertFalse(game.snapshotSupported);
        // DOWN, DOWN, UP leaves the cursor on Music, the second item, so FIRE turns the sound off.
        key(DOWN);
        key(DOWN);
        key(UP);
        key(FIRE);
        waitFor("Music to be selected", () -> !game.soundEnabled);
        // The digits work like the keys: 8 moves down, 2 moves up and 5 fires, and this sequence
        // turns Music back on.
        key('8');
        key('8');
        key('2');
        key('5');
        waitFor("Music to be selected again", () -> game.soundEnabled);
        assertEquals(0, game.phase);
    }

    @Test
    public void musicItemTogglesTheSound() {
        boolean before = game.soundEnabled;
        key(DOWN);
        key(FIRE);
        waitFor("the sound flag to turn", () -> game.soundEnabled != before);
        key(DOWN);
        key(FIRE);
        waitFor("the sound flag to turn back", () -> game.soundEnabled == before);
    }

    @Test
    public void highScoresOpenAndReturn() {
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitFor("the high scores", () -> game.phase == 5);
        // The high-score table always holds five entries, as insertHighScore's tests also show.
        assertEquals(5, game.highScores.length);
        key(FIRE);
        waitFor("the main menu", () -> game.phase == 0);
    }

    @Test
    public void helpPagesScrollAndRightSoftReturns() {
        for (int i = 0; i < 3; i++) {
            key(DOWN);
        }
        key(FIRE);
        String[] pages = GameUtils.replace(GameUtils.lines[20], "\\t", "\t").split("\t");
        // The phase is set before the pages are split.
        waitFor("the help pages", () -> game.phase == 4 && Arrays.equals(pages, game.mainScreen.lines));
        assertEquals(0, game.mainScreen.scrollIndex);
        key(DOWN);
        key(DOWN);
        waitFor("the third page", () -> game.mainScreen.scrollIndex == 2);
        key(UP);
        waitFor("the second page", () -> game.mainScreen.scrollIndex == 1);
        // Pressing 8 two more times than there are pages has to stop on the last page, not go past
        // it.
        for (int i = 0; i < pages.length + 2; i++) {
            key('8');
        }
        waitFor("the last page", () -> game.mainScreen.scrollIndex == pages.length - 1);
        key(RIGHT_SOFT);
        waitFor("the main menu", () -> game.phase == 0);
    }

    @Test
    public void aboutPagesAdvanceEveryThreeSecondsThenReturn() {
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }
        key(FIRE);
        String[] pages = GameUtils.replace(GameUtils.lines[13], "\\t", "\t").split("\t");
        waitFor("the about pages", () -> game.phase == 3 && Arrays.equals(pages, game.mainScreen.lines));
        // The first about page stays up for at least 2 s. After the last page the menu comes back
        // without any key being pressed.
        long start = System.currentTimeMillis();
        waitFor("the second page", () -> game.mainScreen.scrollIndex == 1);
        assertTrue(System.currentTimeMillis() - start >= 2000L);
        waitFor("the main menu", () -> game.phase == 0);
    }
}
