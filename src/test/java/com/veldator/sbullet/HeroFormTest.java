package com.veldator.sbullet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: without a camera, the form is chosen before the stage: Day (man) or Night (wolf). */
public class HeroFormTest extends GameTestBase {
    @Test
    public void formChoiceSetsTheHeroSheetAndLoadsTheStage() {
        startLevel(0, true);
        assertTrue(game.nightForm);
        assertEquals(0, game.subLevel);
        // Hero type 1 is the night sheet and type 0 the day sheet.
        assertEquals(1, SBulletMIDlet.hero.type);
        // A night hero first turns (phase 5).
        assertEquals(5, game.gameLoop.phase);

        waitForPlay();
        exitToTitle(LEFT_SOFT);

        startLevel(0, false);
        assertFalse(game.nightForm);
        assertEquals(0, SBulletMIDlet.hero.type);
        // A day hero starts with the stage title, phase 2.
        assertEquals(2, game.gameLoop.phase);
    }
}
