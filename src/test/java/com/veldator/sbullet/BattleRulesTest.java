/*
 * These rule tests call BattleScene and the MIDlet's level, sprite-pool and score methods directly
 * instead of sending keys. Before each test the game is brought to its main menu, and loadStage
 * reloads level 0 stage 0 into the shared static game, SBulletMIDlet.spriteList and
 * SBulletMIDlet.hero. Each test then reads or rewires that shared state, and the next @Before
 * rebuilds it from scratch, so changes made by one test do not leak into the next. The covered
 * rules are level loading, combos, integer trigonometry, collision, damage, the creature pool, the
 * camera, the ground tiles and the high-score table.
 */
package com.veldator.sbullet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import unnamed.AnimatedEntity;
import unnamed.BattleScene;
import unnamed.Entity;
import unnamed.MenuScreen;

/**
 * The rules play rests on, run on a stage that loadLevel reads while the game waits on its main
 * menu (the game thread then touches none of these objects).
 */
public class BattleRulesTest extends GameTestBase {
    /**
     * Replaced before every test, so a test that loads another stage into it, as the ground test
     * does, leaves no trace behind.
     */
    private BattleScene scene;

    @Before
    public void loadFirstStage() {
        toMainMenu();
        scene = loadStage(0, 0);
    }

    /**
     * Resets every field that loadLevel reads or builds on: a reload is forced, the spawn count is
     * set to zero, a fresh pool of four empty slots is created, and the sprite list and hero are
     * cleared so that loadLevel rebuilds them from nothing. The pool size of four is the limit
     * that aFullPoolRefusesAnotherCreature relies on.
     */
    private static BattleScene loadStage(int level, int subLevel) {
        game.level = level;
        game.subLevel = subLevel;
        game.nightForm = false;
        game.needsReload = true;
        game.spawnCount = 0;
        game.enemyPool = new AnimatedEntity[4];
        SBulletMIDlet.spriteList = null;
        SBulletMIDlet.hero = null;
        game.loadLevel();
        game.sprites = new Vector();
        return new BattleScene(game);
    }

    /**
     * Builds the four-short spawn record, in the order type, variant, x, y, that spawnSprite and
     * acquireSprite take. Each value is cast to short, so anything outside -32768..32767 wraps.
     */
    private static short[] params(int type, int variant, int x, int y) {
        return new short[] {(short) type, (short) variant, (short) x, (short) y};
    }

    /**
     * Follows next from the head of spriteList and returns 0 for an empty list. If the links
     * formed a cycle, this loop would never end.
     */
    private static int listLength() {
        int n = 0;
        for (Entity e = SBulletMIDlet.spriteList; e != null; e = e.next) {
            n++;
        }
        return n;
    }

    @Test
    public void loadLevelReadsEveryStageOfEveryLevel() {
        for (int level = 0; level < 3; level++) {
            // Level 2 has four stages and the other levels have three, so this loop covers ten
            // stages in all.
            for (int sub = 0; sub < (level == 2 ? 4 : 3); sub++) {
                loadStage(level, sub);
                String at = "level " + level + " stage " + sub;
                // The hero is made last inside loadLevel's try: reaching it means nothing threw.
                assertNotNull(at, SBulletMIDlet.hero);
                assertSame(at, SBulletMIDlet.hero, SBulletMIDlet.spriteList);
                assertTrue(at, listLength() > 1);
                assertTrue(at, game.sceneCount >= 2);
                for (int i = 0; i < game.sceneCount; i++) {
                    // The length of every scene record must have the form 4n + 1, for example 9 or
                    // 13.
                    assertEquals(at, 1, game.sceneData[i].length % 4);
                }
                assertTrue(at, game.floorWidth > 0 && game.floorHeight > 0 && game.stripCount > 0);
                for (AnimatedEntity slot : game.enemyPool) {
                    assertEquals(at, -1, slot.type);
                }
            }
        }
        // After the loop the loaded stage is level 2 stage 3, so this check reads the very last
        // scene of the game.
        byte[] last = game.sceneData[game.sceneCount - 1];
        assertEquals(2, last[1]);
    }

    @Test
    public void combosMatchInEitherFacing() {
        // Rows that are mirror images of each other must give the same attack: 0,1,4 and 0,3,4
        // both give 2, while 3,1,4 and 1,3,4 both give 3.
        byte[][] moves = {{0, 1, 4}, {0, 3, 4}, {3, 1, 4}, {1, 3, 4}};
        int[] attacks = {2, 2, 3, 3};
        for (int i = 0; i < moves.length; i++) {
            scene.player.attack = 1;
            // Resetting the attack and the combo before each sequence stops keys left over from
            // the previous row from completing a match.
            scene.clearCombo();
            for (byte key : moves[i]) {
                scene.onKey(key);
            }
            assertEquals("combo " + i, attacks[i], scene.player.attack);
        }
        scene.player.attack = 1;
        scene.clearCombo();
        // The sequence 0,2,4 matches no combo, so the attack stays at its reset value of 1.
        scene.onKey((byte) 0);
        scene.onKey((byte) 2);
        scene.onKey((byte) 4);
        assertEquals(1, scene.player.attack);
    }

    @Test
    public void squareRootAndAnglesFold() {
        assertEquals(10, BattleScene.isqrt(100));
        assertEquals(9, BattleScene.isqrt(99));
        assertEquals(0, BattleScene.isqrt(0));
        assertEquals(65535, BattleScene.isqrt(1L << 40));
        assertEquals(-499, BattleScene.sinDeg(-30));
        assertEquals(1000, BattleScene.sinDeg(450));
        assertEquals(-342, BattleScene.sinDeg(200));
        assertEquals(866, BattleScene.sinDeg(120));
        assertEquals(0, BattleScene.sinDeg(-360));
        assertEquals(1000, scene.cosDeg(0));
        assertEquals(-1000, scene.cosDeg(180));
        assertEquals(-342, scene.cosDeg(110));
    }

    @Test
    public void collisionUsesTheMoversSizeAndTheElevationBands() {
        Entity hero = SBulletMIDlet.hero;
        Entity crate = game.spawnSprite(params(8, 0, hero.x + 30, hero.y), null);
        assertTrue(hero.collidesWith(crate, 0, 0));
        assertFalse(hero.collidesWith(crate, -1, 0));
        assertFalse(hero.collidesWith(crate, 0, 11));
        crate.elevation = hero.height + 1;
        assertFalse(hero.collidesWith(crate, 0, 0));
        crate.elevation = 0;

        // The list is rewired to just crate then hero, so collectNearby can find at most the
        // crate: it does so for either flag, and finds nothing once the crate's state is -2.
        SBulletMIDlet.spriteList = crate;
        crate.next = hero;
        hero.next = null;
        scene.collectNearby(hero, 0, 0, true);
        assertEquals(1, scene.nearby.size());
        scene.collectNearby(hero, 0, 0, false);
        assertEquals(1, scene.nearby.size());
        crate.state = -2;
        scene.collectNearby(hero, 0, 0, true);
        assertEquals(0, scene.nearby.size());
    }

    @Test
    public void damageKnocksDownAtTwentyStaggerOrNoHealthAndSparesPickups() {
        AnimatedEntity hero = SBulletMIDlet.hero;
        AnimatedEntity enemy = (AnimatedEntity) game.acquireSprite(params(3, 0, 100, 180));
        int health = enemy.health;
        scene.applyDamage(enemy, hero, 10);
        assertEquals(1, enemy.nextState);
        assertEquals(health - 10, enemy.health);
        // updateState moves the pending nextState into effect, so the next hit is judged from the
        // new state.
        enemy.updateState();
        scene.applyDamage(enemy, hero, 10);
        assertEquals(4, enemy.nextState);
        assertTrue(enemy.elevation > 0);
        enemy.updateState();
        scene.applyDamage(enemy, hero, 10);
        assertEquals(health - 20, enemy.health);

        AnimatedEntity other = (AnimatedEntity) game.acquireSprite(params(7, 0, 100, 180));
        // Damage equal to the whole of the type-7 enemy's health knocks it down with animation
        // playMode 0. The pickups of types 16 and 15 keep their health of 9, and the heal stays in
        // state 0.
        scene.applyDamage(other, hero, other.health);
        assertEquals(4, other.nextState);
        assertEquals(0, other.animation.playMode);

        Entity heal = game.acquireSprite(params(16, 0, 100, 180));
        Entity throwable = game.acquireSprite(params(15, 0, 100, 180));
        scene.applyDamage(heal, hero, 50);
        scene.applyDamage(throwable, hero, 50);
        assertEquals(9, heal.health);
        assertEquals(9, throwable.health);
        assertEquals(0, heal.nextState);
    }

    @Test
    public void aFullPoolRefusesAnotherCreature() {
        int listed = listLength();
        for (int i = 0; i < 4; i++) {
            assertNotNull(game.acquireSprite(params(4, 1, 100 + i, 180)));
        }
        assertEquals(4, game.spawnCount);
        assertNull(game.acquireSprite(params(4, 0, 200, 180)));
        assertEquals(4, game.spawnCount);
        assertEquals(listed + 4, listLength());
        // Objects never need a slot.
        assertNotNull(game.acquireSprite(params(9, 0, 200, 150)));
    }

    @Test
    public void releasingASpriteFreesItsSlotAndUnlinksIt() {
        Entity a = game.acquireSprite(params(5, 0, 100, 180));
        Entity b = game.acquireSprite(params(5, 1, 110, 180));
        Entity c = game.acquireSprite(params(7, 0, 120, 180));
        int listed = listLength();
        game.releaseSprite(b);
        assertEquals(-1, b.type);
        assertSame(a, c.next);
        game.releaseSprite(c);
        assertSame(a, SBulletMIDlet.spriteList);
        assertEquals(listed - 2, listLength());
        game.releaseSprite(null);
        // The next creature takes one of the two slots that were just freed.
        Entity reused = game.acquireSprite(params(3, 0, 130, 180));
        assertTrue(reused == b || reused == c);
    }

    @Test
    public void theCameraFollowsThePlayerAlone() {
        game.waveLocked = false;
        SBulletMIDlet.cameraX = 0;
        AnimatedEntity hero = SBulletMIDlet.hero;
        hero.x = 120;
        Entity enemy = game.acquireSprite(params(3, 0, 60, 180));
        enemy.xSpeed = 1000;
        scene.moveEntity(enemy, false);
        assertEquals(61, enemy.x);
        assertEquals(0, SBulletMIDlet.cameraX);
        hero.xSpeed = 1000;
        scene.moveEntity(hero, false);
        assertEquals(1, SBulletMIDlet.cameraX);
    }

    @Test
    public void groundRowsShiftByWholeTilesAndPicksStayOffPieceInsides() {
        scene = loadStage(1, 0);
        game.gameLoop = scene;
        game.background = game.levelImages[1];
        MenuScreen screen = new MenuScreen(game);
        // An offset of minus one tile width minus 3 is reduced by whole tiles during drawing and
        // ends at -3.
        scene.scrollOffsets[0] = (byte) -(game.groundTileWidths[0] + 3);
        screen.drawGround(Image.createImage(176, 208).getGraphics());
        assertEquals(-3, scene.scrollOffsets[0]);

        // A level 1 row of nine kinds, after the second tile of the piece 3-4.
        game.groundKinds[0] = 9;
        // Repeating the draw 300 times checks that no random pick after tile 4 is 4, 6 or 8.
        for (int i = 0; i < 300; i++) {
            byte tile = screen.nextTile(4, 0);
            assertTrue("tile " + tile, tile >= 0 && tile != 4 && tile != 6 && tile != 8);
        }
    }

    @Test
    public void highScoresStaySortedAndTheLowestFallsOff() {
        game.highScores = new int[] {50, 40, 30, 20, 10};
        game.score = 35;
        game.insertHighScore();
        assertArrayEquals(new int[] {50, 40, 35, 30, 20}, game.highScores);
        game.score = 60;
        game.insertHighScore();
        assertArrayEquals(new int[] {60, 50, 40, 35, 30}, game.highScores);
        game.score = 30;
        game.insertHighScore();
        assertArrayEquals(new int[] {60, 50, 40, 35, 30}, game.highScores);
    }
}
