package com.veldator.sbullet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import unnamed.GameUtils;

public class StartTest extends GameTestBase {
    @Test
    public void rightSoftSkipsTheIntroToTheMainMenu() {
        assertEquals(6, game.phase);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> game.phase == 0);
        assertEquals(1, game.state);
        assertEquals(36, GameUtils.lines.length);
        assertEquals("Play", GameUtils.lines[0]);
        assertNotNull(SBulletMIDlet.smallFont.sheet);
    }
}
