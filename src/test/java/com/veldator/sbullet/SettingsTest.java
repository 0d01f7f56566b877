package com.veldator.sbullet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameUtils;

/** Job 7: settings saved to and read from the record store SBSaveDat. */
public class SettingsTest extends GameTestBase {
    @Test
    public void settingsSurviveSaveAndLoad() {
        // The store is empty at the first start: best level and scores are zero.
        assertEquals("", GameUtils.loadString("SBSaveDat"));
        assertEquals(0, game.bestLevel);
        assertArrayEquals(new int[5], game.highScores);

        game.bestLevel = 1;
        game.highScores = new int[] {900, 700, 500, 300, 100};
        game.soundEnabled = false;
        game.cameraEnabled = false;
        game.saveSettings();
        // Each field ends in ';': best level, the five scores, then three flags as 1 or 0, with
        // sound as the seventh field.
        assertEquals("1;900;700;500;300;100;0;0;0;", GameUtils.loadString("SBSaveDat"));

        // These values differ from the saved ones, so the asserts below prove that loading
        // overwrote each field.
        game.bestLevel = 0;
        game.highScores = new int[5];
        game.soundEnabled = true;
        game.cameraEnabled = true;
        game.snapshotSupported = true;
        game.loadSettings();
        assertEquals(1, game.bestLevel);
        assertArrayEquals(new int[] {900, 700, 500, 300, 100}, game.highScores);
        assertFalse(game.soundEnabled);
        // It was set to true just before, so loading reads this flag from the store too.
        assertFalse(game.snapshotSupported);
        assertFalse(game.cameraEnabled);

        // A level being played is never stored below itself.
        game.level = 2;
        game.soundEnabled = true;
        game.saveSettings();
        // Level 2 is above the stored best of 1, so 2 is saved.
        assertTrue(GameUtils.loadString("SBSaveDat").startsWith("2;900;"));
        assertTrue(GameUtils.loadString("SBSaveDat").endsWith(";1;0;0;"));
    }
}
