package com.veldator.sbullet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.NoSuchElementException;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.BitmapFont;
import unnamed.GameUtils;
import unnamed.ResourceLoader;
import unnamed.SoundManager;
import unnamed.TextInput;
import unnamed.Tokenizer;

/** The text, key, font, PNG and sound rules that the title-screen jobs rest on. */
public class TextAndDataRulesTest extends GameTestBase {
    @Test
    public void tokenizerKeepsInnerEmptyTokensAndDropsATrailingOne() {
        Tokenizer t = new Tokenizer("a,,b,", ',');
        assertEquals(3, t.remaining);
        assertEquals("a", t.nextToken());
        assertEquals("", t.nextToken());
        assertEquals("b", t.nextToken());
        assertFalse(t.hasMoreTokens());
        try {
            t.nextToken();
            fail();
        } catch (NoSuchElementException expected) {
            assertEquals(-1, t.remaining);
        }
        assertEquals(0, new Tokenizer("", ',').remaining);
    }

    @Test
    public void splitKeepsEmptyFieldsAsNullAndReplaceDoesNotRescan() {
        assertArrayEquals(new String[] {"a", null, "b"}, GameUtils.split("a,,b", ','));
        assertArrayEquals(new String[] {null}, GameUtils.split("", ','));
        assertArrayEquals(new String[] {null, "x", null}, GameUtils.split("^x^", '^'));
        assertEquals("one\ntwo\n", GameUtils.replace("one\\ntwo\\n", "\\n", "\n"));
        assertEquals("bb", GameUtils.replace("aa", "a", "b"));
        assertEquals("aab", GameUtils.replace("ab", "a", "aa"));
        assertEquals("", GameUtils.replace("", "a", "b"));
        assertEquals("abc", GameUtils.replace("abc", "", "x"));
    }

    @Test
    public void textInputQueuesPressesAndReleasesByMode() {
        TextInput input = new TextInput("^^ABC^DEF^GHI^JKL^MNO^PQRS^TUV^WXYZ");
        input.pressKey(-1);
        input.pressKey(53);
        input.pressKey(-99);
        assertEquals('\u0002', input.releaseKey(-5));
        assertEquals(0, input.releaseKey(-99));
        assertEquals(5, input.next());
        assertEquals(0, input.lastMode);
        assertEquals('5', input.next());
        assertEquals(2, input.next());
        assertEquals(1, input.lastMode);
        assertFalse(input.hasPending);
        assertEquals(8, input.next());

        input.pressKey(-3);
        input.pressKey(-4);
        input.clear();
        assertFalse(input.hasPending);
        input.enabled = false;
        input.pressKey(-3);
        assertFalse(input.hasPending);
    }

    @Test
    public void fontMeasuresGlyphsAndWrapsAtWordsAndNewlines() {
        BitmapFont font = SBulletMIDlet.smallFont;
        assertEquals(7, font.lineHeight);
        assertEquals(5 + 3 + 7, font.measure("aiw"));
        assertEquals(5, font.measure("a\u0416"));
        assertEquals(7, font.measure("m"));
        Image image = Image.createImage(176, 60);
        // Three words of 20 pixels in 45: two lines; a newline starts a third.
        assertEquals(3 + 3 * 7, font.drawWrapped("aaaa aaaa aaaa\nb", image.getGraphics(), 0, 3, 45, 1));
        assertEquals(7, font.drawWrapped("aaaaaaaaaaaa\n", image.getGraphics(), 0, 0, 10, 0));
        // Each word counts the width of a space: two words of 20 pixels need 48.
        assertEquals(2 * 7, font.drawWrapped("aaaa aaaa", image.getGraphics(), 0, 0, 44, 0));
    }

    @Test
    public void recolorRewritesThePaletteOfAPalettePngOnly() {
        byte[] png = ResourceLoader.getInstance().readBytes("armedEnemies.png");
        byte[] recolored = GameUtils.recolorPng(png, new short[][] {{2, 10, 20, 30}, {15, 255, 32, 32}});
        assertNotNull(recolored);
        assertEquals(png.length, recolored.length);
        int plte = indexOf(recolored, "PLTE");
        assertEquals(10, recolored[plte + 4 + 6]);
        assertEquals(30, recolored[plte + 4 + 8]);
        assertEquals((byte) 255, recolored[plte + 4 + 45]);
        assertFalse(png[plte + 4 + 6] == 10);
        int length = recolored[plte - 1];
        long crc = GameUtils.crc32(recolored, plte, length + 4);
        int at = plte + 4 + length;
        long stored = (recolored[at] & 255L) << 24 | (recolored[at + 1] & 255) << 16 | (recolored[at + 2] & 255) << 8 | recolored[at + 3] & 255;
        assertEquals(stored, crc);
        Image image = Image.createImage(recolored, 0, recolored.length);
        assertEquals(64, image.getWidth());

        assertEquals(0xAE426082L, GameUtils.crc32("IEND".getBytes(), 0, 4));
        assertNull(GameUtils.recolorPng(ResourceLoader.getInstance().readBytes("hero.png"), new short[][] {{2, 0, 0, 0}}));
    }

    @Test
    public void soundLoadGivesNoSlotForAMissingFileOrAnUnknownExtension() {
        SoundManager sounds = SoundManager.getInstance();
        assertEquals(-1, sounds.load("missing.mid"));
        assertEquals(-1, sounds.load("lang.dat"));
        assertEquals(-1, sounds.load(null));
        try {
            sounds.load("noextension");
            fail();
        } catch (StringIndexOutOfBoundsException expected) {
            // A name without a dot has no extension to take.
        }
    }

    private static int indexOf(byte[] data, String type) {
        byte[] t = type.getBytes();
        for (int i = 0; i + 4 <= data.length; i++) {
            if (data[i] == t[0] && data[i + 1] == t[1] && data[i + 2] == t[2] && data[i + 3] == t[3]) {
                return i;
            }
        }
        return -1;
    }
}
