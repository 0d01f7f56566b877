package com.veldator.sbullet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameUtils;
import unnamed.Scene;

/** Job 1: splash, resources, the intro pages advancing by themselves, and the skip. */
public class StartTest extends GameTestBase {
    @Test
    public void introPagesAdvanceAndRightSoftSkipsToTheMainMenu() {
        assertTrue(splashShown);
        assertEquals(36, GameUtils.lines.length);
        assertNotNull(SBulletMIDlet.smallFont.sheet);
        assertNotNull(SBulletMIDlet.smallFontRed.sheet);
        // Phase 6 holds while the intro pages show.
        assertEquals(6, game.phase);
        assertEquals(game.mainScreen, Scene.display.scene);
        // The regex matches a literal backslash followed by n, the line break written in the text
        // file.
        assertArrayEquals(GameUtils.lines[14].split("\\\\n"), game.mainScreen.lines);

        // The first page scrolls a line before the next page comes.
        waitFor("the second line of the first page", () -> game.mainScreen.scrollIndex == 1);
        waitFor("the second page", () -> game.introPage == 1);
        assertArrayEquals(GameUtils.lines[15].split("\\\\n"), game.mainScreen.lines);

        press(RIGHT_SOFT);
        waitFor("the main menu", () -> game.phase == 0);
        // After the skip, state 1 with phase 0 is the main menu.
        assertEquals(1, game.state);
    }
}
