/*
 * Runs the whole game on one background thread. The constructor starts that thread, and `run`
 * loops on `state` until it becomes -1, then saves the settings and exits. State 0 shows the
 * splash and loads resources, 1 runs the title screen, 2 loads and plays a level, 3 to 5 run a
 * camera capture whose average lightness sets `nightForm` before the next level, and 6 or 7 record
 * the score and go back to the title. Level layout is read from SBMap.dat and sprite geometry from
 * SBGraphics.dat. That geometry goes into static tables indexed by sheet number, which every
 * `Animation` shares. Entities form a singly linked list headed by `spriteList`, and four reusable
 * character slots in `enemyPool` count as free while their type is -1.
 */
package com.veldator.sbullet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.AnimatedEntity;
import unnamed.CameraPreview;
import unnamed.ResourceLoader;
import unnamed.GameConfig;
import unnamed.SplashScreen;
import unnamed.SoundManager;
import unnamed.GameUtils;
import unnamed.Entity;
import unnamed.TextInput;
import unnamed.Font5x7Atlas;
import unnamed.MenuScreen;
import unnamed.BitmapFont;
import unnamed.MainScreen;
import unnamed.Animation;
import unnamed.BattleScene;
import unnamed.Scene;
import unnamed.Tokenizer;

/**
 * `Runnable` lets the constructor hand this object to `gameThread`; `run` is the game's state
 * machine.
 */
public class SBulletMIDlet extends MIDlet implements Runnable {
   public static final int screenWidth = GameConfig.screenWidth;
   public static final int screenHeight = GameConfig.screenHeight;
   public static final int[] skyFrames = new int[]{505348185, 156827648, 53741830, 106436097};
   private Thread gameThread;
   /**
    * Selects the branch taken in `run`: 0 is splash and loading, 1 the title, 2 a level, 3 to 5
    * the camera steps, 6 and 7 the end of a game. The value -1 ends the loop, saves the settings
    * and exits.
    */
   public int state;
   public static TextInput keyInput = new TextInput("^^ABC^DEF^GHI^JKL^MNOÑ^PQRS^TUV^WXYZ");
   private Display display;
   /**
    * Built by `createHeroSprite`, which also puts it at the head of `spriteList`.
    */
   public static AnimatedEntity hero;
   /**
    * Index into `levelImages` and into the level offset table of SBMap.dat. `advanceLevel` never
    * takes it past 2.
    */
   public int level;
   /**
    * Within levels 0 and 1, wraps from 3 back to 0. At level 2 it keeps growing, so the level 2,
    * subLevel 3 case in `loadLevel` can occur.
    */
   public int subLevel;
   public int score;
   public int floorHeight;
   public byte mapLength;
   public byte stripCount;
   /**
    * One base byte per ground row, read together with `groundKinds` and `groundTileWidths`.
    */
   public byte[] groundBases;
   public byte spriteSheetCount;
   /**
    * Head of the entity list linked through `Entity.next`. `acquireSprite` and `createHeroSprite`
    * prepend to it, `releaseSprite` unlinks, and `resetReferences` clears it.
    */
   public static Entity spriteList = null;
   /**
    * Set by `evaluateBrightness`. When true, `createHeroSprite` uses sheet 1 with a 21 by 59 box
    * instead of sheet 0 with 15 by 63.
    */
   public boolean nightForm;
   public int scrollColumn;
   public int columnOffset;
   public Vector sprites;
   public boolean heroWon;
   public boolean soundEnabled;
   public int menuThemeId;
   public int gameThemeId;
   public int cutsceneThemeId;
   /**
    * Highest level reached. `startLevel` raises it, and `saveSettings` writes the larger of it and
    * `level`.
    */
   public int bestLevel;
   public boolean cheatsEnabled;
   public byte sceneCount;
   /**
    * One array per scene: byte 0 is the scene header, followed by four bytes per entry, the first
    * two giving sheet and variant.
    */
   public byte[][] sceneData;
   /**
    * Counts characters that got a pool slot; `startLevel` resets it when it reloads.
    */
   public int spawnCount;
   public int sceneIndex;
   /**
    * Three level backgrounds indexed by `level`; `startLevel` copies one into `background`.
    */
   public Image[] levelImages;
   public Image background;
   public Image skyImage;
   public Image objectsImage;
   public Image arrowsImage;
   public Image buttonsImage;
   public Image goImage;
   public Image objectsMirrorImage;
   public Image titleImage;
   public Image menuBackgroundImage;
   public Image finishImage;
   public Image[] introImages;
   public Animation eyesSprite;
   /**
    * Loaded during class initialisation, so it is available before `initResources` runs.
    */
   public static BitmapFont smallFont = new Font5x7Atlas(ResourceLoader.getInstance().loadImage("smallfont.png"));
   public static BitmapFont smallFontRed;
   private CameraPreview cameraPreview;
   public boolean cameraEnabled;
   /**
    * Cleared in `initResources` when the video.snapshot.encodings property is missing or empty. It
    * is also stored in the save, and `loadSettings` assigns it either way.
    */
   public boolean snapshotSupported;
   public static int cameraX;
   public BattleScene gameLoop;
   public MenuScreen menuCanvas;
   public MainScreen mainScreen;
   public boolean waveLocked;
   public static Random random = new Random(System.currentTimeMillis());
   /**
    * The four static sprite tables below are indexed by sheet number. `initResources` sizes them
    * to `spriteSheetCount`, and `loadSpriteSheet` fills one row of each.
    */
   public static short[][] spriteAnchors;
   public static int[][] spriteRects;
   /**
    * Ten rows of two variants: row 0 to 7 holds sheets 0 to 7, and rows 8 and 9 hold sheets 15 and
    * 16. Column 1 holds the recoloured copy when one exists.
    */
   public static Image[][] spriteImages;
   public static Image[][] spriteMirrorImages;
   public static byte[][][][] spriteFrameData;
   public static int[] mapHeader;
   public static Animation[] tileSprites;
   public int floorWidth;
   public int groundRowCount;
   public byte[] groundKinds;
   public byte[] groundTileWidths;
   /**
    * Five scores kept in descending order by `insertHighScore`.
    */
   public int[] highScores;
   /**
    * Four character slots; `loadLevel` fills them through `initEnemyPool` when `needsReload` is
    * set.
    */
   public AnimatedEntity[] enemyPool;
   /**
    * Starts true and is set again by `advanceLevel`. While it is false, `startLevel` skips
    * `loadLevel` and keeps the entities, scenes and hero already in memory.
    */
   public boolean needsReload;
   public long lastBlinkTime;
   /**
    * Starts at 6. While it is 6, `loadMenuImages` loads the intro pictures and `playTheme` picks
    * the cutscene theme. `resetForNewGame` sets it to 0.
    */
   public int phase;
   public int introPage;
   public int learnedMoves;
   /**
    * Set at the end of `initResources`; `playTheme` and `suspendGame` do nothing until then.
    */
   public boolean ready;
   /**
    * Colours averaged by `evaluateBrightness`, which then drops the array.
    */
   public int[] brightnessSamples;

   public SBulletMIDlet() {
      this.state = 0;
      this.level = 0;
      this.subLevel = 0;
      this.score = 0;
      this.nightForm = false;
      this.heroWon = true;
      this.soundEnabled = true;
      this.cheatsEnabled = false;
      this.spawnCount = 0;
      this.sceneIndex = 0;
      this.levelImages = new Image[3];
      this.cameraPreview = null;
      this.cameraEnabled = true;
      this.snapshotSupported = true;
      this.waveLocked = false;
      this.highScores = new int[5];
      this.needsReload = true;
      this.phase = 6;
      this.introPage = 0;
      this.ready = false;
      this.display = Display.getDisplay(this);
      // `Scene.display` is made current here and again in state 5, after the camera preview has
      // replaced it.
      this.display.setCurrent(Scene.display);
      // All loading and game logic run on this thread, since `startApp` is empty; `run` begins in
      // state 0.
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   public final void startApp() {
   }

   public final void pauseApp() {
   }

   /**
    * Needs `ready`, sound on and an existing title screen. While `phase` is 6 it plays the
    * cutscene theme, otherwise the menu theme.
    */
   public final void playTheme() {
      if (this.ready && this.soundEnabled && this.mainScreen != null) {
         if (this.phase == 6) {
            this.playMusic(this.cutsceneThemeId);
         } else {
            this.playMusic(this.menuThemeId);
         }
      }

   }

   /**
    * Before loading finishes this does nothing. Otherwise it opens a hold in the battle scene with
    * the current time, closed by `endHold` in `startLevel`, and stops all sounds.
    */
   public final void suspendGame() {
      if (this.ready) {
         if (this.gameLoop != null) {
            this.gameLoop.beginHold(System.currentTimeMillis());
         }

         SoundManager.getInstance().stopAll();
      }

   }

   public final void destroyApp(boolean unconditional) {
   }

   private final void exitMidlet() {
      try {
         this.notifyDestroyed();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads the record written by `saveSettings`. An empty string means no save exists, so the best
    * level and all five scores become 0. A malformed token throws `NumberFormatException` out of
    * this method.
    */
   public final void loadSettings() {
      String saved;
      if ((saved = GameUtils.loadString("SBSaveDat")).equals("")) {
         this.bestLevel = 0;

         for(int i = 0; i < 5; ++i) {
            this.highScores[i] = 0;
         }
      } else {
         Tokenizer tokens = new Tokenizer(saved, ';');
         this.bestLevel = Integer.parseInt(tokens.nextToken());

         for(int i = 0; i < 5; ++i) {
            this.highScores[i] = Integer.parseInt(tokens.nextToken());
         }

         // Sound and camera are only ever cleared here, so a saved 1 keeps the value set in the
         // constructor.
         if (Integer.parseInt(tokens.nextToken()) == 0) {
            this.soundEnabled = false;
         }

         if (Integer.parseInt(tokens.nextToken()) == 0) {
            this.snapshotSupported = false;
         } else {
            this.snapshotSupported = true;
         }

         if (Integer.parseInt(tokens.nextToken()) == 0) {
            this.cameraEnabled = false;
         }

      }
   }

   /**
    * The format is best;s0;s1;s2;s3;s4;sound;snapshot;camera; with each flag written as 1 or 0.
    * loadSettings depends on this exact order.
    */
   public final void saveSettings() {
      // The larger of `bestLevel` and `level`: with `bestLevel` 1 and `level` 2, it writes 2.
      int best = this.bestLevel > this.level ? this.bestLevel : this.level;
      StringBuffer buffer;
      (buffer = (new StringBuffer()).append(best).append(';')).append(this.highScores[0]).append(';').append(this.highScores[1]).append(';').append(this.highScores[2]).append(';').append(this.highScores[3]).append(';').append(this.highScores[4]).append(';');
      if (this.soundEnabled) {
         buffer.append(1);
      } else {
         buffer.append(0);
      }

      buffer.append(';');
      if (this.snapshotSupported) {
         buffer.append(1);
      } else {
         buffer.append(0);
      }

      buffer.append(';');
      if (this.cameraEnabled) {
         buffer.append(1);
      } else {
         buffer.append(0);
      }

      buffer.append(';');
      GameUtils.saveString("SBSaveDat", buffer.toString());
   }

   // Flags the captured samples as dark when their average lightness is below 50.
   public final void evaluateBrightness() {
      // Sums the lightness of every sample, then compares the integer mean with 50: samples of
      // pure white and pure black give 255 + 0, a mean of 127, so `nightForm` becomes false.
      int count = this.brightnessSamples.length;
      int total = 0;

      for(int i = 0; i < count; ++i) {
         total += brightness(this.brightnessSamples[i]);
      }

      // Frees the samples once their sum is known; a second call would find the array null.
      this.brightnessSamples = null;
      if (total / count < 50) {
         this.nightForm = true;
      } else {
         this.nightForm = false;
      }
   }

   // Lightness of an RGB colour: mean of its largest and smallest channel.
   private static final int brightness(int color) {
      // The red, green and blue bytes are masked out of the packed colour; the alpha byte is
      // ignored.
      int red = (color & 16711680) >> 16;
      int green = (color & 0xff00) >> 8;
      int blue = color & 255;
      int max = red;
      if (red < green) {
         max = green;
      }

      if (max < blue) {
         max = blue;
      }

      int min = red;
      if (red > green) {
         min = green;
      }

      if (min > blue) {
         min = blue;
      }

      // `>>` binds looser than `+`, so this is (max + min) / 2. For 0x3080C0, red 48 and blue 192
      // give (192 + 48) / 2 = 120.
      return max + min >> 1;
   }

   // Reads the current level's entities, tiles, scenes and spawns from SBMap.dat
   // and loads the sprite sheets they use from SBGraphics.dat.
   public final void loadLevel() {
      // The pool is filled before the try, so spawns can take a slot and it is filled even when
      // reading failed.
      if (this.needsReload) {
         // `enemyPool` must already be allocated here; `startLevel` and `loadGameImages` create
         // it.
         this.initEnemyPool();
      }

      try {
         ByteArrayInputStream graphicsBytes = new ByteArrayInputStream(ResourceLoader.getInstance().readBytes("SBGraphics.dat"));
         DataInputStream graphicsStream = new DataInputStream(graphicsBytes);
         ByteArrayInputStream mapBytes = new ByteArrayInputStream(ResourceLoader.getInstance().readBytes("SBMap.dat"));
         DataInputStream mapStream;
         (mapStream = new DataInputStream(mapBytes)).readByte();
         mapStream.skipBytes(this.level << 2);
         // Jumps to the level record. For level 1: skip 1 byte, skip 4, read the int at bytes 5 to
         // 8, then skip that many bytes.
         mapStream.skipBytes(mapStream.readInt());
         byte rowCount = mapStream.readByte();
         this.groundTileWidths = new byte[rowCount];
         this.groundKinds = new byte[rowCount];
         this.groundBases = new byte[rowCount];
         this.groundRowCount = this.groundTileWidths.length;

         // Each ground row takes three bytes in the order tile kinds, tile width, base index.
         for(int index = 0; index < rowCount; ++index) {
            this.groundKinds[index] = mapStream.readByte();
            this.groundTileWidths[index] = mapStream.readByte();
            this.groundBases[index] = mapStream.readByte();
         }

         byte headerCount;
         // Header words are read as ints; `floorWidth` and `floorHeight` come from parts 2 and 3
         // of the first word, as `Animation.toInt` extracts them.
         mapHeader = new int[headerCount = mapStream.readByte()];

         for(int index = 0; index < headerCount; ++index) {
            mapHeader[index] = mapStream.readInt();
         }

         this.floorWidth = Animation.toInt(mapHeader[0], 2);
         this.floorHeight = Animation.toInt(mapHeader[0], 3);
         this.mapLength = mapStream.readByte();
         this.stripCount = mapStream.readByte();
         byte tileCount;
         tileSprites = new Animation[tileCount = mapStream.readByte()];

         for(int index = 0; index < tileCount; ++index) {
            int packed;
            // Each tile is one packed int. Part 0 is the sheet, 1 the horizontal offset, 2 the
            // vertical offset, and 3 a flag that selects play mode 4.
            int sheet = Animation.toInt(packed = mapStream.readInt(), 0);
            this.loadSpriteSheet(sheet, 0, graphicsStream);
            // Tiles draw from `background`, so `startLevel` must set it before calling this
            // method.
            tileSprites[index] = new Animation(this.background, null, sheet, true, spriteRects, spriteAnchors, spriteFrameData);
            // The horizontal offset is stored divided by 4. Tiles whose playMode is not 4 are
            // scaled by 8 in total, so a stored 5 becomes 20 or 40.
            tileSprites[index].offsetX = Animation.toInt(packed, 1) << 2;
            tileSprites[index].offsetY = Animation.toInt(packed, 2);
            if (Animation.toInt(packed, 3) == 1) {
               tileSprites[index].playMode = 4;
            } else {
               tileSprites[index].offsetX <<= 1;
            }
         }

         // The two object sheets, 15 and 16, are requested for every level.
         this.loadSpriteSheet(15, 0, graphicsStream);
         this.loadSpriteSheet(16, 0, graphicsStream);
         // Same offset-table scheme one level down: `subLevel` times 4 bytes lead to the int
         // offset of this sublevel's scene block.
         mapStream.skip(this.subLevel << 2);
         mapStream.skipBytes(mapStream.readInt());
         this.sceneCount = mapStream.readByte();
         if (this.needsReload) {
            this.sceneData = new byte[this.sceneCount][];
         }

         for(int scene = 0; scene < this.sceneCount; ++scene) {
            byte header = mapStream.readByte();
            byte entries = mapStream.readByte();
            if (this.needsReload) {
               // Room for the header byte plus four bytes per entry: 3 entries give 13 bytes.
               this.sceneData[scene] = new byte[1 + (entries << 2)];
               this.sceneData[scene][0] = header;
            }

            // `entry` takes the values 1, 5, 9 and so on, the first byte of each four-byte group.
            for(int entry = 1; entry <= entries << 2; entry += 4) {
               for(int part = 0; part < 4; ++part) {
                  byte value = mapStream.readByte();
                  if (this.needsReload) {
                     this.sceneData[scene][entry + part] = value;
                  }
               }

               // The sheet and variant come from `sceneData`. Without a reload, they are the bytes
               // kept from the earlier read of this sublevel.
               if (this.needsReload || this.sceneData[scene] != null) {
                  this.loadSpriteSheet(this.sceneData[scene][entry], this.sceneData[scene][entry + 1], graphicsStream);
               }
            }
         }

         if (this.level == 2 && this.subLevel == 3) {
            // Sheet 6 is the one `loadSpriteSheet` maps to woman.png.
            this.loadSpriteSheet(6, 0, graphicsStream);
         }

         // Each spawn is four shorts: type, variant, and two values passed on as the first two
         // constructor arguments, the way 50 and 180 are passed for the hero.
         byte spawnTotal = mapStream.readByte();
         short[] spawn = new short[4];

         for(int index = 0; index < spawnTotal; ++index) {
            for(int part = 0; part < 4; ++part) {
               spawn[part] = mapStream.readShort();
            }

            this.loadSpriteSheet(spawn[0], spawn[1], graphicsStream);
            if (this.needsReload) {
               // Returns null when all four slots are taken, and that spawn then gets no entity.
               this.acquireSprite(spawn);
            }
         }

         if (this.needsReload) {
            // Created after the spawns, so the hero is prepended last and heads `spriteList`.
            this.createHeroSprite();
         }

         mapStream.close();
      } catch (Exception e) {
         // A read error stops loading where it happened; the pool is already filled and any sheets
         // loaded so far stay loaded.
         e.printStackTrace();
      }

   }

   /**
    * Returns recoloured PNG bytes for sheets 3, 4, 5 and 7, and null for every other sheet, which
    * leaves column 1 of the image tables empty. Sheets 3 and 4 share the same file and tables.
    */
   public final byte[] recolorSprite(String fileName, int sheetIndex, boolean mirrored) {
      byte[] bytes = ResourceLoader.getInstance().readBytes(fileName);
      short[][] palette;
      switch(sheetIndex) {
      case 3:
      case 4:
         // For sheets 3, 4 and 7, the mirrored file gets its own row values; sheet 5 uses one
         // table for both files.
         if (mirrored) {
            palette = new short[][]{{13, 124, 35, 0}, {14, 255, 32, 32}};
            return GameUtils.recolorPng(bytes, palette);
         }

         palette = new short[][]{{14, 124, 35, 0}, {15, 255, 32, 32}};
         return GameUtils.recolorPng(bytes, palette);
      case 5:
         palette = new short[][]{{2, 24, 107, 0}, {3, 25, 204, 0}, {4, 26, 175, 0}, {5, 6, 255, 0}};
         return GameUtils.recolorPng(bytes, palette);
      case 7:
         if (mirrored) {
            palette = new short[][]{{3, 19, 48, 123}, {5, 46, 143, 242}};
            return GameUtils.recolorPng(bytes, palette);
         }

         palette = new short[][]{{4, 19, 48, 123}, {6, 46, 143, 242}};
         return GameUtils.recolorPng(bytes, palette);
      default:
         return null;
      }
   }

   public final void loadSpriteSheet(int sheetIndex, int variant, DataInputStream stream) {
      // A sheet whose rects are already set is never loaded twice. Clearing spriteRects is the only
      // way to force a reload.
      if (spriteRects[sheetIndex] == null) {
         // Sheets 8 to 14 keep the empty name, so only their geometry is read.
         String fileName = "";
         String mirrorFileName = "";
         int imageIndex = sheetIndex;
         switch(sheetIndex) {
         case 0:
            fileName = "hero.png";
            mirrorFileName = "heroMirror.png";
            break;
         case 1:
            fileName = "wolf.png";
            mirrorFileName = "wolfMirror.png";
            break;
         case 2:
            fileName = "finalEnemy.png";
            mirrorFileName = "finalEnemyMirror.png";
            break;
         case 3:
         case 4:
            fileName = "armedEnemies.png";
            mirrorFileName = "armedEnemiesMirror.png";
            break;
         case 5:
            fileName = "rollingEnemy.png";
            mirrorFileName = "rollingEnemyMirror.png";
            break;
         case 6:
            fileName = "woman.png";
            mirrorFileName = "womanMirror.png";
            break;
         case 7:
            fileName = "pinkEnemy.png";
            mirrorFileName = "pinkEnemyMirror.png";
            break;
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         default:
            break;
         case 15:
         case 16:
            // Maps 15 and 16 to image rows 8 and 9, inside the ten rows that `loadGameImages`
            // allocates.
            imageIndex = sheetIndex - 7;
            fileName = "objects.png";
            mirrorFileName = "objectsMirror.png";
         }

         if (!fileName.equals("")) {
            // Variant 0 is the file as stored; the recoloured copy, when there is one, goes to
            // variant 1.
            spriteImages[imageIndex][0] = ResourceLoader.getInstance().loadImage(fileName).image;
            spriteMirrorImages[imageIndex][0] = ResourceLoader.getInstance().loadImage(mirrorFileName).image;
            byte[] recolored;
            if ((recolored = this.recolorSprite(fileName, sheetIndex, false)) != null) {
               spriteImages[imageIndex][1] = Image.createImage(recolored, 0, recolored.length);
            }

            byte[] recoloredMirror;
            if ((recoloredMirror = this.recolorSprite(mirrorFileName, sheetIndex, true)) != null) {
               spriteMirrorImages[imageIndex][1] = Image.createImage(recoloredMirror, 0, recoloredMirror.length);
            }
         }

         try {
            // `reset` rewinds the shared `ByteArrayInputStream` to its start. Callers can
            // therefore pass one stream for many sheets, in any order.
            stream.reset();
            // Skips the count byte plus `sheetIndex` times 4 bytes to the sheet's offset. For
            // sheet 2 that is 9 bytes, then the offset int at bytes 9 to 12 is read and skipped.
            stream.skipBytes(1 + (sheetIndex << 2));
            stream.skipBytes(stream.readInt());
            byte rectCount = stream.readByte();
            spriteRects[sheetIndex] = new int[rectCount];
            spriteAnchors[sheetIndex] = new short[rectCount];

            for(int index = 0; index < rectCount; ++index) {
               // Each rectangle is a packed int followed by a short anchor.
               spriteRects[sheetIndex][index] = stream.readInt();
               spriteAnchors[sheetIndex][index] = stream.readShort();
            }

            byte animationCount = stream.readByte();
            spriteFrameData[sheetIndex] = new byte[animationCount][][];

            for(int animation = 0; animation < animationCount; ++animation) {
               byte frameCount = stream.readByte();
               spriteFrameData[sheetIndex][animation] = new byte[frameCount][];

               for(int frame = 0; frame < frameCount; ++frame) {
                  byte partCount = stream.readByte();
                  // Three fixed bytes per frame, then `partCount` part bytes: a frame with 2 parts
                  // is 5 bytes.
                  spriteFrameData[sheetIndex][animation][frame] = new byte[partCount + 3];
                  spriteFrameData[sheetIndex][animation][frame][0] = stream.readByte();
                  spriteFrameData[sheetIndex][animation][frame][1] = stream.readByte();
                  spriteFrameData[sheetIndex][animation][frame][2] = stream.readByte();

                  for(int part = 3; part < partCount + 3; ++part) {
                     spriteFrameData[sheetIndex][animation][frame][part] = stream.readByte();
                  }
               }
            }

            // Closing a `ByteArrayInputStream` has no effect, so the next call can still rewind
            // and read the same stream.
            stream.close();
         } catch (Exception e) {
            // If reading fails after the rectangles were allocated, the null check above keeps
            // this sheet from being read again.
            e.printStackTrace();
         }

      }
   }

   public final void createHeroSprite() {
      ByteArrayInputStream bytes = new ByteArrayInputStream(ResourceLoader.getInstance().readBytes("SBGraphics.dat"));
      DataInputStream stream = new DataInputStream(bytes);
      int heroType;
      int height;
      int width;
      if (this.nightForm) {
         heroType = 1;
         height = 59;
         width = 21;
      } else {
         heroType = 0;
         height = 63;
         width = 15;
      }

      // Both hero sheets are requested, so either form can be built. Only the one chosen by
      // `nightForm` is used here.
      this.loadSpriteSheet(1, 0, stream);
      this.loadSpriteSheet(0, 0, stream);
      Image image = spriteImages[heroType][0];
      Image mirrorImage = spriteMirrorImages[heroType][0];
      Animation animation = new Animation(image, mirrorImage, heroType, true, spriteRects, spriteAnchors, spriteFrameData);
      // Health comes from row `heroType`, column 0 of `BattleScene.healthTable`.
      hero = new AnimatedEntity(50, 180, (byte)heroType, (byte)0, animation, width, 5, height, BattleScene.healthTable[heroType][0]);
      hero.next = spriteList;
      spriteList = hero;
   }

   private final void loadMenuImages() {
      this.titleImage = ResourceLoader.getInstance().loadImage("title.png").image;
      this.arrowsImage = ResourceLoader.getInstance().loadImage("arrows.png").image;
      this.buttonsImage = ResourceLoader.getInstance().loadImage("buttons.png").image;
      Image eyesImage = ResourceLoader.getInstance().loadImage("eyes.png").image;
      this.eyesSprite = new Animation(eyesImage, null, 0, true, MainScreen.eyeRects, MainScreen.eyeAnchors, MainScreen.eyeFrames);
      this.eyesSprite.offsetX = 75;
      this.eyesSprite.offsetY = 170;
      smallFontRed = new Font5x7Atlas(ResourceLoader.getInstance().loadImage("smallfontRed.png"));
      this.menuBackgroundImage = ResourceLoader.getInstance().loadImage("menubkg.png").image;
      // Intro pictures are loaded only while `phase` still holds its initial 6.
      if (this.phase == 6) {
         this.introImages = new Image[5];
         this.introImages[0] = ResourceLoader.getInstance().loadImage("intro1.png").image;
         this.introImages[1] = ResourceLoader.getInstance().loadImage("intro2.png").image;
         this.introImages[2] = ResourceLoader.getInstance().loadImage("intro3.png").image;
         this.introImages[3] = ResourceLoader.getInstance().loadImage("intro4.png").image;
         this.introImages[4] = ResourceLoader.getInstance().loadImage("intro5.png").image;
      }

      this.finishImage = ResourceLoader.getInstance().loadImage("finish.png").image;
   }

   private final void releaseMainScreen() {
      // Switches to the blank scene before dropping the title screen, so the screen being freed is
      // no longer current when `System.gc` runs.
      Scene.setCurrent(Scene.background);
      this.mainScreen = null;
      System.gc();
   }

   private final void loadGameImages() {
      if (this.needsReload) {
         // With `needsReload` set, this also nulls `spriteList`, `hero` and `enemyPool`, which is
         // why the pool is created again below.
         this.clearGameState();
      }

      for(int i = 0; i < 3; ++i) {
         this.levelImages[i] = ResourceLoader.getInstance().loadImage(new StringBuffer("level").append(i + 1).append(".png").toString()).image;
      }

      this.goImage = ResourceLoader.getInstance().loadImage("go.png").image;
      this.objectsImage = ResourceLoader.getInstance().loadImage("objects.png").image;
      this.objectsMirrorImage = ResourceLoader.getInstance().loadImage("objectsMirror.png").image;
      // Recreated on every call, so any images loaded into these tables earlier are dropped.
      spriteMirrorImages = new Image[10][2];
      spriteImages = new Image[10][2];
      if (this.level < 2) {
         this.skyImage = ResourceLoader.getInstance().loadImage("sky.png").image;
      }

      // The four slots stay null until `initEnemyPool` fills them.
      if (this.needsReload) {
         this.enemyPool = new AnimatedEntity[4];
      }

   }

   private final void clearGameState() {
      this.gameLoop = null;
      this.menuCanvas = null;
      this.sprites = null;
      if (this.needsReload) {
         // Drops the entity list, pool and hero only for a reload; resuming keeps them.
         this.resetReferences();
         this.sceneData = null;
      }

      System.gc();
   }

   public final void showSplash() {
      SplashScreen splash;
      Scene.setCurrent(splash = new SplashScreen());
      // Runs on the game thread, so loading does not start until the splash returns.
      splash.run();
      Scene.setCurrent(Scene.background);
   }

   public static final void drawWaitMessage(Graphics graphics) {
      graphics.setColor(0xFF000000);
      graphics.fillRect(0, GameConfig.screenHeight - 15, GameConfig.screenWidth, 15);
      smallFont.drawAligned(GameUtils.lines[11], graphics, 0, GameConfig.screenHeight - 15, GameConfig.screenWidth, 1);
   }

   /**
    * The order matters. The sheet count sizes the tables; `loadGameImages` must create the image
    * rows before the sheet loop writes into them; settings come last.
    */
   public final void initResources() {
      String encodings;
      if ((encodings = System.getProperty("video.snapshot.encodings")) == null || encodings.length() == 0) {
         this.snapshotSupported = false;
      }

      ResourceLoader.getInstance();
      GameUtils.loadTextLines("lang.dat");
      this.menuThemeId = SoundManager.getInstance().load("menuTheme.mid");
      this.gameThemeId = SoundManager.getInstance().load("gameTheme.mid");
      this.cutsceneThemeId = SoundManager.getInstance().load("cutScenesTheme.mid");
      ByteArrayInputStream bytes = new ByteArrayInputStream(ResourceLoader.getInstance().readBytes("SBGraphics.dat"));
      DataInputStream stream = new DataInputStream(bytes);

      try {
         // If this read fails, the count stays 0 and every table below has length 0.
         this.spriteSheetCount = stream.readByte();
      } catch (IOException e) {
         e.printStackTrace();
      }

      this.loadMenuImages();
      spriteAnchors = new short[this.spriteSheetCount][];
      spriteRects = new int[this.spriteSheetCount][];
      spriteFrameData = new byte[this.spriteSheetCount][][][];
      this.loadGameImages();

      // After this loop, each sheet whose data was read is skipped by later `loadSpriteSheet`
      // calls in `loadLevel` and `createHeroSprite`.
      for(int sheet = 0; sheet < this.spriteSheetCount; ++sheet) {
         this.loadSpriteSheet(sheet, 0, stream);
      }

      try {
         stream.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

      this.loadSettings();
      System.gc();
      // Enables `playTheme` and `suspendGame`.
      this.ready = true;
   }

   // Types above 7 are static objects, the rest are animated characters; a given entity is reused.
   public final Entity spawnSprite(short[] params, Entity entity) {
      byte width = 0;
      byte height = 0;
      byte type = (byte)params[0];
      byte variant = (byte)params[1];
      Animation animation = null;
      int health;
      if (type > 7) {
         Image image = this.background;
         Image mirrorImage = null;
         // Every static object uses the health of row 8.
         health = BattleScene.healthTable[8][0];
         // Types 12, 13 and any unknown type keep zero sizes where no case sets them. Types 8 to
         // 13 draw from `background`; 14 to 16 from the objects image, with a mirror only for 15.
         switch(type) {
         case 8:
         case 9:
         case 10:
         case 11:
            width = 11;
            height = 22;
            break;
         case 13:
            width = 19;
            break;
         case 14:
            width = 6;
            height = 52;
            image = this.objectsImage;
            break;
         case 15:
            width = 13;
            height = 7;
            image = this.objectsImage;
            mirrorImage = this.objectsMirrorImage;
            break;
         case 16:
            width = 10;
            height = 18;
            image = this.objectsImage;
            break;
         default:
            break;
         }

         animation = new Animation(image, mirrorImage, type, true, spriteRects, spriteAnchors, spriteFrameData);
         if (entity == null) {
            // Static objects are plain `Entity`s with 3 as the sixth argument; characters below
            // use 5.
            entity = new Entity(params[2], params[3], type, animation, width, 3, height, health);
         } else {
            entity.reset(params[2], params[3], type, animation, width, 3, height, health);
         }
      } else {
         // Type 0 has no case here and keeps zero sizes; `createHeroSprite` builds the hero
         // separately.
         switch(type) {
         case 1:
            width = 21;
            height = 59;
            break;
         case 2:
            width = 29;
            height = 60;
            break;
         case 3:
            width = 14;
            height = 65;
            break;
         case 4:
            width = 15;
            height = 60;
            break;
         case 5:
            width = 20;
            height = 30;
            break;
         case 6:
            width = 16;
            height = 59;
            break;
         case 7:
            width = 14;
            height = 64;
         }

         health = 0;
         // Type -1 marks a free pool slot. It gets no animation and a health of 0.
         if (type != -1) {
            // For {3, 1, x, y}: the 14 by 65 box, the recoloured images in column 1 of row 3, and
            // health `healthTable[3][1]`.
            animation = new Animation(spriteImages[type][variant], spriteMirrorImages[type][variant], type, true, spriteRects, spriteAnchors, spriteFrameData);
            health = BattleScene.healthTable[type][variant];
         }

         if (entity == null) {
            entity = new AnimatedEntity(params[2], params[3], type, variant, animation, width, 5, height, health);
         } else {
            ((AnimatedEntity)entity).resetWithVariant(params[2], params[3], type, variant, animation, width, 5, height, health);
         }
      }

      return entity;
   }

   public final Entity spawnFromCommand(short[] params, Entity entity) {
      // The given entity is ignored; a slot or a new object is chosen by `acquireSprite`.
      return this.acquireSprite(params);
   }

   // Characters take a free slot of the pool (none free: null); the result is prepended to the sprite list.
   public final Entity acquireSprite(short[] params) {
      int index = 0;
      AnimatedEntity free = null;
      // Static objects skip the pool and always get a new `Entity`. Characters scan slots 0 to 3
      // for the first with type -1.
      if (params[0] <= 7) {
         while(index < 4) {
            if (this.enemyPool[index].type == -1) {
               free = this.enemyPool[index];
               break;
            }

            ++index;
         }

         if (free != null) {
            ++this.spawnCount;
         } else {
            return free;
         }
      }

      Entity created = this.spawnSprite(params, free);
      if (spriteList != null) {
         created.next = spriteList;
      }

      spriteList = created;
      return created;
   }

   /**
    * Every slot starts free (type -1). The slots are also prepended to the sprite list through
    * acquireSprite's caller path only when spawned, not here.
    */
   public final void initEnemyPool() {
      short[] params = new short[4];
      // Type -1 makes `spawnSprite` build a slot without animation and with health 0.
      params[0] = -1;
      params[1] = 0;
      params[2] = 0;
      params[3] = 0;

      for(int i = 0; i < 4; ++i) {
         this.enemyPool[i] = (AnimatedEntity)this.spawnSprite(params, null);
      }

   }

   private final void resetReferences() {
      spriteList = null;
      this.enemyPool = null;
      hero = null;
   }

   // Frees the entity's pool slot and unlinks it from the sprite list.
   public final void releaseSprite(Entity entity) {
      if (entity != null) {
         for(int i = 0; i < 4; ++i) {
            // Entities that are not in the pool are only unlinked.
            if (this.enemyPool[i] == entity) {
               // Setting the type to -1 is what makes acquireSprite see the slot as free again.
               this.enemyPool[i].type = -1;
               break;
            }
         }

         // Walks from the head to the node before `entity`. If `entity` is not in the list, the
         // walk ends at null and nothing changes.
         if (entity != spriteList) {
            Entity previous;
            for(previous = spriteList; previous != null && previous.next != entity; previous = previous.next) {
               ;
            }

            if (previous != null) {
               previous.next = entity.next;
            }
         } else {
            if (spriteList != null) {
               spriteList = spriteList.next;
            }

         }
      }
   }

   /**
    * releaseMainScreen drops the title screen before level data is loaded, freeing memory first.
    */
   private final void startLevel() {
      this.releaseMainScreen();
      if (this.needsReload) {
         this.clearGameState();
         // Set before `loadLevel`, which gives this image to the tile animations.
         this.background = this.levelImages[this.level];
         // Fresh slots for `loadLevel`'s `initEnemyPool` call, replacing the array that
         // `clearGameState` dropped.
         this.enemyPool = new AnimatedEntity[4];
         this.loadLevel();
      }

      if (this.needsReload) {
         cameraX = 0;
         this.spawnCount = 0;
         this.scrollColumn = 0;
         this.columnOffset = 0;
         this.waveLocked = false;
         this.heroWon = true;
         this.lastBlinkTime = 0L;
         if (this.bestLevel < this.level) {
            this.bestLevel = this.level;
         }
      }

      // Kept across a resume; a reload has already nulled both screens through `clearGameState`.
      if (this.gameLoop == null) {
         this.gameLoop = new BattleScene(this);
      }

      if (this.menuCanvas == null) {
         this.menuCanvas = new MenuScreen(this);
      }

      Scene.setCurrent(this.menuCanvas);
      // Closes the hold opened by `suspendGame`.
      this.gameLoop.endHold(System.currentTimeMillis());
      if (this.soundEnabled) {
         this.playMusic(this.gameThemeId);
      }

      // Blocks until the menu canvas loop returns; `run` then branches on the current `state`.
      this.menuCanvas.runLoop();
   }

   private final void showTitleScreen() {
      // Without `needsReload`, this only drops the game screens and the sprite list set.
      this.clearGameState();
      if (this.mainScreen == null) {
         this.mainScreen = new MainScreen(this);
      }

      Scene.setCurrent(this.mainScreen);
      this.mainScreen.runLoop();
   }

   public final void playMusic(int themeId) {
      SoundManager.getInstance().play(themeId, true, false);
   }

   // Inserts the score into the sorted top-five table.
   public final void insertHighScore() {
      int rank = 0;

      while(true) {
         if (rank < 5) {
            if (this.score <= this.highScores[rank]) {
               ++rank;
               continue;
            }

            int slot = 4;

            while(true) {
               if (slot <= rank) {
                  this.highScores[rank] = this.score;
                  break;
               }

               this.highScores[slot] = this.highScores[slot - 1];
               --slot;
            }
         }

         return;
      }
   }

   public final void resetForNewGame() {
      // State 1 sends `run` back to the title screen; `phase` 0 makes `playTheme` choose the menu
      // theme.
      this.state = 1;
      this.phase = 0;
      this.score = 0;
      this.learnedMoves = 0;
      this.sceneIndex = 0;
   }

   public final void advanceLevel() {
      // From level 0, subLevel 2, the increment gives 3, so the state becomes level 1, subLevel 0.
      // At level 2 the increment is kept.
      if (++this.subLevel > 2 && this.level < 2) {
         this.subLevel = 0;
         ++this.level;
      }

      // State 2 makes `run` call `startLevel`, which reloads because `needsReload` is now set.
      this.state = 2;
      this.needsReload = true;
      this.sceneIndex = 0;
   }

   public final void run() {
      while(this.state != -1) {
         switch(this.state) {
         case 0:
            this.showSplash();
            // Loading happens after the splash returns, and the title screen follows.
            this.initResources();
            this.state = 1;
            break;
         case 1:
            this.showTitleScreen();
            break;
         case 2:
            this.startLevel();
            break;
         case 3:
            this.releaseMainScreen();
            Scene.setCurrent(Scene.background);
            this.cameraPreview = new CameraPreview(this);
            // The camera preview replaces the shared scene display until state 5 restores it.
            this.display.setCurrent(this.cameraPreview);
            this.state = 4;
            break;
         case 4:
            // Blocks on this thread until capture ends.
            this.cameraPreview.captureLoop();
            this.state = 5;
            break;
         case 5:
            Scene.setCurrent(Scene.background);
            this.display.setCurrent(Scene.display);
            this.cameraPreview = null;
            // Brightness is judged before `advanceLevel`, so the next level's hero is built in the
            // matching form.
            this.evaluateBrightness();
            this.advanceLevel();
            break;
         case 6:
         case 7:
            this.releaseMainScreen();
            this.clearGameState();
            // States 6 and 7 share this path: free the screens, record the score, then go back to
            // the title.
            this.insertHighScore();
            this.resetForNewGame();
         }
      }

      // Reached only after `state` becomes -1; the save uses the larger of `bestLevel` and
      // `level`.
      this.saveSettings();
      this.exitMidlet();
   }
}
