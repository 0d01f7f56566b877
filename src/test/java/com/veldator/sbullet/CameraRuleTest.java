package com.veldator.sbullet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 11: a captured strip whose average lightness is below 50 gives the night form. */
public class CameraRuleTest extends GameTestBase {
    /**
     * evaluateBrightness consumes the samples and sets the field back to null.
     */
    private static boolean nightFor(int... pixels) {
        game.brightnessSamples = pixels;
        game.evaluateBrightness();
        assertNull(game.brightnessSamples);
        return game.nightForm;
    }

    @Test
    public void darkCaptureMeansNight() {
        int[] dark = new int[176 * 40];
        // 0x31 is 49, just under 50; 0x32 is 50, which is day.
        Arrays.fill(dark, 0x313131);
        assertTrue(nightFor(dark));
        int[] light = new int[176 * 40];
        Arrays.fill(light, 0x323232);
        assertFalse(nightFor(light));
        // Lightness is the mean of the largest and smallest channel: pure green 100 is 50.
        assertFalse(nightFor(0x006400, 0x006400));
        assertTrue(nightFor(0x006200, 0x006200));
        // One white among six pixels averages 255 / 6 = 42.5, which is night; among five it is 51,
        // which is day.
        assertTrue(nightFor(0xffffff, 0, 0, 0, 0, 0));
        assertFalse(nightFor(0xffffff, 0, 0, 0, 0));
    }
}
