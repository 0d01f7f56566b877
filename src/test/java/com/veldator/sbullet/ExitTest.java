/*
 * Turns Music off from the main menu, moves the cursor to Exit and fires. The test then waits
 * until MicroEmulator's current MIDlet is no longer the game, and checks that the game's state is
 * -1 and that the "SBSaveDat" record holds the settings string saved on exit.
 */
package com.veldator.sbullet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.GameUtils;

/** Job 8: the Exit item saves the settings and ends the MIDlet. */
public class ExitTest extends GameTestBase {
    @Test
    public void exitSavesTheSettingsAndDestroysTheMidlet() {
        toMainMenu();
        key(DOWN);
        key(FIRE);
        waitFor("the music to turn off", () -> !game.soundEnabled);
        for (int i = 0; i < 5; i++) {
            key(DOWN);
        }
        press(FIRE);
        waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != game);
        assertEquals(-1, game.state);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
        assertEquals("0;0;0;0;0;0;0;0;1;", GameUtils.loadString("SBSaveDat"));
    }
}
