package unnamed;

import com.veldator.sbullet.SBulletMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen: draws the scrolling level, the status bars and the phase screens, and runs the frame loop.
 */
public final class MenuScreen extends Scene {
    /**
     * Sky sprites drifting across the top: x, y, kind, speed, and accumulator.
     */
    public static final short[][] skySprites = {
            {10, 25, 1, 300, 0},
            {40, 10, 2, 600, 0},
            {80, 5, 3, 400, 0},
            {100, 20, 1, 900, 0}
    };

    private final SBulletMIDlet midlet;
    public boolean running = true;

    public BattleScene battle;
    public byte[][] groundRows;
    public byte[] groundOffsets;
    public boolean blink = false;
    public int blinkCount = 0;
    /**
     * The noise strip runs from y 150 to the bottom. A screen shorter than 150 makes this negative
     * and the buffer allocation throws.
     */
    public static final int noiseRows = SBulletMIDlet.screenHeight - 150;
    public int[] noiseBuffer = new int[SBulletMIDlet.screenWidth * noiseRows];
    public Image cachedBackground = null;
    public static final int menuWidth = SBulletMIDlet.screenWidth - 20;
    /**
     * Example: a 176x208 screen gives icon 103,64, score line 164 and info line 174.
     */
    public static final int iconX  = ((SBulletMIDlet.screenWidth + 30) >> 1);
    public static final int iconY  = ((SBulletMIDlet.screenHeight - 80) >> 1);
    public static final int scoreY = iconY + 100;
    public static final int infoY  = iconY + 110;
    public static int previewX = 90;
    public static int previewY = 70;

    public Animation dayForm;
    /**
     * Builds the initial ground rows and the noise gradient buffer.
     *
     * @param midlet The invoking midlet
     */
    public MenuScreen(SBulletMIDlet midlet) {
        super();

        this.midlet = midlet;
        // The game loop state is shared with the midlet, not copied.
        battle = midlet.gameLoop;

        // Each new screen starts with an empty sprite list.
        midlet.sprites = new Vector<>();
        groundRows = new byte[midlet.groundRowCount][];
        groundOffsets = new byte[midlet.groundRowCount];

        for(int row = 0; row < midlet.groundRowCount; ++row) {
            groundOffsets[row] = 0;
            // Two tiles more than fit across the screen, so a strip shifted by up to one tile
            // width still reaches the right edge. Example: width 176 and tile 16 give 13 tiles.
            groundRows[row] = new byte[SBulletMIDlet.screenWidth / midlet.groundTileWidths[row] + 2];

            for(int col = 0; col < groundRows[row].length; ++col) {
                byte previous = 0;
                if(col > 0) {
                    previous = groundRows[row][col - 1];
                }

                groundRows[row][col] = nextTile(previous, row);
            }
        }

        int alpha = 0;
        int red = 255;
        int green = 255;
        int blue = 255;

        for(int y = 0; y < noiseRows; ++y) {
            for(int x = 0; x < SBulletMIDlet.screenWidth; ++x) {
                int a = 0;
                if(alpha >= 5) {
                    // The first row has alpha 0 and gets no jitter, so it is fully transparent.
                    // From alpha 5 on, the -4..4 jitter from Java's signed remainder can never go
                    // below 1.
                    a = alpha + SBulletMIDlet.random.nextInt() % 5;
                }

                int r = red + SBulletMIDlet.random.nextInt() % 5;
                int gr = green + SBulletMIDlet.random.nextInt() % 5;
                int b = blue + SBulletMIDlet.random.nextInt() % 5;

                if(a > 255) {
                    a = 255;
                }

                if(r > 255) {
                    r = 255;
                }

                if(gr > 255) {
                    gr = 255;
                }

                if(b > 255) {
                    b = 255;
                }

                // Packed as ARGB. Example: row 10 has alpha near 50 and each colour channel near
                // 245.
                noiseBuffer[y * SBulletMIDlet.screenWidth + x] = a << 24 | r << 16 | gr << 8 | b;
            }

            alpha += 5;
            --red;
            --green;
            --blue;
        }
    }

    public final void onPause() {
        midlet.suspendGame();
    }

    public final void onResume() {
        midlet.playTheme();
    }

    /**
     * Draws one packed sprite frame with its bottom edge at the given y, clipped to the screen.
     */
    private final void drawFittedSprite(Graphics g, Image image, int packedFrame, int x, int bottom) {
        int srcX = Animation.toInt(packedFrame, 0);
        int srcY = Animation.toInt(packedFrame, 1);
        int width = Animation.toInt(packedFrame, 2);
        int height = Animation.toInt(packedFrame, 3);
        int top = bottom - height;
        if (bottom > SBulletMIDlet.screenHeight) {
            height = SBulletMIDlet.screenHeight - top;
        }
        if (x + width > SBulletMIDlet.screenWidth) {
            width = SBulletMIDlet.screenWidth - x;
        }
        g.setClip(x, top, width, height);
        // The image is shifted so its source rectangle lands at x,top.
        // Example: bottom 91 and height 30 give top 61.
        g.drawImage(image, x - srcX, top - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills a full-width horizontal band.
     */
    public final void drawRows(Graphics g, int y, int height, int color) {
        g.setColor(color);
        g.fillRect(0, y, SBulletMIDlet.screenWidth, height);
    }

    /**
     * Draws the sky bands (skipped when pass is 2) and the drifting sky sprites (skipped when pass is 1).
     *
     * @param g The graphics
     * @param pass
     */
    public final void drawBackLayer(Graphics g, int pass) {
        // Pass 1 draws only the bands, pass 2 only the sprites, and pass 3 both.
        if (pass != 2) {
            if (midlet.level == 0) {
                int c1;
                int c2;
                int c3;
                if (midlet.nightForm) {
                    c1 = -54429;
                    c2 = -2680502;
                    c3 = -5299901;
                } else {
                    c1 = -11383610;
                    c2 = -12436825;
                    c3 = -12436597;
                }

                // setColor uses only the low 24 bits, so the high bits of these negative values
                // have no effect.
                drawRows(g, 0, 32, c1);
                drawRows(g, 32, 32, c2);
                drawRows(g, 64, 32, c3);
            } else if (midlet.level == 1) {
                drawRows(g, 64, 71, 0);
                drawRows(g, 0, 64, 9643520);
            }
        }

        if (pass != 1) {
            // Fixed sky sprite from frame skyFrames[0], bottom at y 37.
            this.drawFittedSprite(g, midlet.skyImage, SBulletMIDlet.skyFrames[0], 95, 37);

            for (int i = 0; i < skySprites.length; ++i) {
                // The table is static and changed in place, so cloud positions carry over between
                // screens.
                short[] cloud = skySprites[i];
                short kind = skySprites[i][2];
                int frame = SBulletMIDlet.skyFrames[kind];
                // cloud[4] holds the drift in thousandths of a pixel, and speed is subtracted on
                // every call. Java division truncates toward zero, so the sprite moves left by
                // whole pixels and keeps the remainder. Example: speed 300 moves 1 pixel every
                // fourth call and leaves -200 behind.
                cloud[4] -= cloud[3];
                int step;
                if ((step = cloud[4] / 1000) != 0) {
                    cloud[0] += step;
                    cloud[4] %= 1000;
                    // Wraps to the right edge only once the whole sprite is off the left edge. It
                    // uses the width of the kind just drawn, and the new kind 1..3 is read on the
                    // next call.
                    if (cloud[0] < -Animation.toInt(frame, 2)) {
                        cloud[0] = (short) SBulletMIDlet.screenWidth;
                        cloud[2] = (short) (Math.abs(SBulletMIDlet.random.nextInt() % 3) + 1);
                    }
                }

                this.drawFittedSprite(g, midlet.skyImage, frame, cloud[0], cloud[1]);
            }
        }

    }

    /**
     * Picks the next ground tile for one ground row using level-specific preference picks.
     *
     * @param previous The previous tile
     * @param row The ground row index
     * @return The resolved index
     */
    public final byte nextTile(int previous, int row) {
        byte forced = 0;
        // In level 0, tiles 6, 7, 8 and 10 begin or continue a multi-tile piece, so the next tile
        // is forced to the following index. Level 1 does the same for 3, 5 and 7.
        if (midlet.level == 0 && (previous == 6 || previous == 7 || previous == 8 || previous == 10)) {
            forced = 1;
        }

        if (midlet.level == 1 && (previous == 3 || previous == 5 || previous == 7)) {
            forced = 1;
        }

        if (forced != 0) {
            ++previous;
            return (byte) previous;
        } else {
            byte tile = (byte) Math.abs(SBulletMIDlet.random.nextInt() % midlet.groundKinds[row]);
            // Keeps a random pick from landing inside a piece. In level 0, 7 and 11 fall back to
            // the piece starts 6 and 10.
            if (midlet.level == 0 && (tile == 7 || tile == 11)
                    || midlet.level == 1 && (tile == 4 || tile == 6 || tile == 8)) {
                --tile;
            }

            // Level 0 picks 8 or 9 become 6. Otherwise the pick is nudged off the previous tile so
            // two neighbours are never the same.
            if (midlet.level == 0 && (tile == 8 || tile == 9)) {
                tile = 6;
            } else if (previous == tile) {
                if (tile > 0) {
                    --tile;
                } else if (tile < midlet.groundKinds[row] - 1) {
                    ++tile;
                }
            }

            return tile;
        }
    }

    /**
     * Picks the previous ground tile for one ground row using level-specific preference picks.
     *
     * @param following The following tile
     * @param row The ground row index
     * @return The resolved index
     */
    public final byte previousTile(int following, int row) {
        if (midlet.level == 2) {
            return 0;
        } else {
            byte forced = 0;

            // Mirror of nextTile for building leftwards. A tile that ends or continues a piece
            // forces the one before it to the previous index.
            forced =
                    (byte) (0
                            | (midlet.level == 0
                                            && (following == 7 || following == 8 || following == 9 || following == 11)
                                    ? 1
                                    : 0)
                            | (midlet.level == 1 && (following == 4 || following == 6 || following == 8)
                                    ? 1
                                    : 0));

            if (forced != 0) {
                --following;
                return (byte) following;
            } else {
                byte tile = (byte) Math.abs(SBulletMIDlet.random.nextInt() % midlet.groundKinds[row]);
                // Random picks are moved to a piece's last tile, or to 9 for level 0 picks 6 and
                // 7, so a piece is entered from its end.
                if (midlet.level == 0 && (tile == 8 || tile == 10)
                        || midlet.level == 1 && (tile == 3 || tile == 5 || tile == 7)) {
                    ++tile;
                } else if (midlet.level == 0 && (tile == 6 || tile == 7)) {
                    tile = 9;
                } else if (tile == following) {
                    if (tile > 0) {
                        --tile;
                    } else {
                        ++tile;
                    }
                }

                return tile;
            }
        }
    }

    /**
     * Scrolls the animated ground strips of the level background and refreshes tile contents as they
     * wrap.
     *
     * @param g The graphics context
     */
    public final void drawGround(Graphics g) {
        for(int row = 0; row < groundRows.length; ++row) {
            if(battle.scrollOffsets[row] <= -midlet.groundTileWidths[row]) {
                // groundRows[row] is a ring buffer and groundOffsets[row] is the index of its
                // leftmost tile. After scrolling one tile left, the leftmost slot is reused as the
                // new rightmost tile, grown from the tile that was rightmost.
                byte last = groundRows[row][(groundOffsets[row] + groundRows[row].length - 1) % groundRows[row].length];
                groundRows[row][groundOffsets[row]] = nextTile(last, row);
                // Offsets are stored as bytes, so a ring row must stay shorter than 128 tiles.
                groundOffsets[row] = (byte)(++groundOffsets[row] % groundRows[row].length);
                battle.scrollOffsets[row] = (byte)(battle.scrollOffsets[row] + midlet.groundTileWidths[row]);
            } else if(battle.scrollOffsets[row] > 0) {
                --groundOffsets[row];
                if(groundOffsets[row] < 0) {
                    groundOffsets[row] = (byte)(groundRows[row].length - 1);
                }

                // Scrolling right: the offset steps back one slot and that slot gets a tile chosen
                // to sit before the old leftmost tile. Example: width 16 and scroll 3 leave a
                // scroll of -13.
                byte first = groundRows[row][(groundOffsets[row] + 1) % groundRows[row].length];
                groundRows[row][groundOffsets[row]] = previousTile(first, row);
                battle.scrollOffsets[row] = (byte)(-midlet.groundTileWidths[row] + battle.scrollOffsets[row]);
            }

            int column = 0;
            for(int x = battle.scrollOffsets[row]; x < SBulletMIDlet.screenWidth; ++column) {
                // groundBases[row] is the row's base index into mapHeader. In row 1 some tiles
                // are raised above the common bottom of 91.
                byte tile = (byte)(groundRows[row][(groundOffsets[row] + column) % groundRows[row].length] + midlet.groundBases[row]);
                int bottom = 91;
                if(row == 1) {
                    switch(tile) {
                        case 3:
                            bottom -= 15;
                            break;
                        case 4:
                            bottom -= 15;
                            break;
                        case 5:
                            bottom -= 50;
                            break;
                        case 6:
                            bottom -= 30;
                    }
                }

                this.drawFittedSprite(g, midlet.background, SBulletMIDlet.mapHeader[tile], x, bottom);
                x += midlet.groundTileWidths[row];
            }
        }

    }

    /**
     * Draws the tiled floor, the visible tile sprites and the edge strip at y 135.
     *
     * @param g The graphics
     */
    public final void drawScenery(Graphics g) {
        int startX = -midlet.columnOffset;

        // Fill tiling
        for(int row = 135 + midlet.floorHeight;row - midlet.floorHeight < SBulletMIDlet.screenHeight;row += midlet.floorHeight) {
            for(int col = startX;col < SBulletMIDlet.screenWidth;col += midlet.floorWidth) {
                this.drawFittedSprite(g, midlet.background, SBulletMIDlet.mapHeader[0], col, row);
            }
        }

        for(int i = 0; i < SBulletMIDlet.tileSprites.length; ++i) {
            Animation sprite;
            if((sprite = SBulletMIDlet.tileSprites[i]).playMode != 4) {
                // The shift by cameraX is only for culling and drawing. offsetX is put back
                // afterwards so the stored position does not drift.
                int savedX = sprite.offsetX;
                sprite.offsetX -= SBulletMIDlet.cameraX;
                int halfWidth = Animation.toInt(SBulletMIDlet.spriteRects[sprite.spriteId][0], 2) >> 1;
                // Drawn only while some part of its width, centred on offsetX, is on screen.
                // Sprites in play mode 4 are drawn without shift or culling.
                if(sprite.offsetX > -halfWidth && sprite.offsetX - halfWidth < SBulletMIDlet.screenWidth) {
                    SBulletMIDlet.tileSprites[i].drawAtTime(g, System.currentTimeMillis());
                }

                sprite.offsetX = savedX;
            } else {
                SBulletMIDlet.tileSprites[i].drawAtTime(g, System.currentTimeMillis());
            }
        }

        // Edge strip, cycling through the strip tiles
        int tile = midlet.scrollColumn % midlet.stripCount;

        for(int col = startX;col < SBulletMIDlet.screenWidth;col += midlet.floorWidth) {
            this.drawFittedSprite(g, midlet.background, SBulletMIDlet.mapHeader[tile + 1], col, 135);
            tile = (tile + 1) % midlet.stripCount;
        }
    }

    /**
     * Draws shadows under entities of type 7 or lower, then draws all entities.
     *
     * @param g The graphics context
     */
    public final void drawEntities(Graphics g) {
        Scene.clipToScreen(g);

        for(int i = 0; i < midlet.sprites.size(); ++i) {
            // All shadows are drawn before any entity, so no shadow covers a sprite.
            Entity entity;
            if((entity = (Entity)midlet.sprites.elementAt(i)).type <= 7) {
                g.setColor(0x222222);
                // Example: elevation 50 gives shrink 10, so the ellipse is 26 wide and starts 8
                // left of drawX.
                int shrink = entity.elevation / 5;
                g.fillArc(entity.drawX - 18 + shrink, entity.drawY - 6, 36 - shrink, 12, 0, 360);
            }
        }

        for(int i = 0; i < midlet.sprites.size(); ++i) {
            ((Entity)midlet.sprites.elementAt(i)).draw(g);
        }
    }

    /**
     * Selects the appropriate color to use for the health bar.
     * Blue above the base maximum, red below a quarter, yellow below half, green otherwise.
     *
     * @param entity The entity
     * @return The correct color to pass to the {@link Graphics}
     */
    public final int healthColor(AnimatedEntity entity) {
        // 255 is blue, for health above the base maximum. Example: with a maximum of 40, red is
        // below 10 and yellow below 20.
        return entity.health > BattleScene.healthTable[0][0] ? 255 : (entity.health < BattleScene.healthTable[entity.type][entity.variant] >> 2 ? 16711680 : (entity.health < BattleScene.healthTable[entity.type][entity.variant] >> 1 ? 16776960 : 65280));
    }

    /**
     * Draws the player's health bar, score and carried items, and the health bars of the listed enemies.
     *
     * @param g The graphics
     */
    public final void drawStatus(Graphics g) {
        Scene.clipToScreen(g);
        if (midlet.level < 2) {
            drawNoise(g);
        }

        int healthBarWidth = 0;
        g.setColor(16777215);
        g.drawRect(2, 24, (BattleScene.healthTable[0][0] >> 1) + 1, 7);
        if (SBulletMIDlet.hero.health <= BattleScene.healthTable[0][0]) {
            healthBarWidth = SBulletMIDlet.hero.health >> 1;
        } else {
            g.setColor(65280);
            // Above the base maximum, the full bar is filled green and the excess is drawn over it
            // at half scale. Example: base 100 and health 130 give 50 green pixels with 15 blue
            // pixels on top.
            healthBarWidth = SBulletMIDlet.hero.health - BattleScene.healthTable[0][0] >> 1;
            g.fillRect(3, 25, BattleScene.healthTable[0][0] >> 1, 6);
        }

        g.setColor(this.healthColor(SBulletMIDlet.hero));
        g.fillRect(3, 25, healthBarWidth, 6);
        SBulletMIDlet.hero.animation.offsetX = 3;
        SBulletMIDlet.hero.animation.offsetY = 5;
        SBulletMIDlet.hero.animation.drawPart(g, 0, 1, 0, 0);
        Entity entity = SBulletMIDlet.spriteList;

        SBulletMIDlet.smallFont.drawText("" + midlet.score, g, 5, 35);
        if (SBulletMIDlet.hero.itemCount > 0) {
            Scene.clipToScreen(g);
            g.setClip(5, 45, 26, 7);
            // The 26x7 clip shows only rows 64..70 of the image, because it is drawn 19 pixels
            // above the clip top.
            g.drawImage(SBulletMIDlet.spriteImages[8][0], 5, -19, 0);
            SBulletMIDlet.smallFont.drawText("x" + SBulletMIDlet.hero.itemCount, g, 35, 45);
        }

        // Follows the next links from spriteList. Bars are 33 apart from y 25 and stop past 135,
        // so at most four enemy bars appear.
        for(int y = 25;entity != null && y <= 135;entity = entity.next) {
            if(entity.type <= 7 && entity != SBulletMIDlet.hero && (entity.state == 1 || entity.state == 4 || entity.state == -2)) {
                // Assumes every entity of type 7 or lower is an AnimatedEntity.
                AnimatedEntity enemy = (AnimatedEntity)entity;
                g.setColor(16777215);
                int barWidth;
                int maxHealth;
                // Enemy bars are right-aligned at barRight. Maxima above the base are drawn at
                // quarter width, others at half width.
                if((maxHealth = BattleScene.healthTable[entity.type][enemy.variant]) > BattleScene.healthTable[0][0]) {
                    barWidth = maxHealth >> 2;
                } else {
                    barWidth = maxHealth >> 1;
                }

                Scene.clipToScreen(g);
                // Health above the base maximum is drawn at quarter scale
                g.drawRect(MenuScreen.barRight - barWidth - 1, y - 1, barWidth + 1, 7);
                if(entity.health <= BattleScene.healthTable[0][0]) {
                    healthBarWidth = entity.health >> 1;
                } else {
                    g.setColor(65280);
                    g.fillRect(MenuScreen.barRight - barWidth, y, barWidth, 6);
                    healthBarWidth = entity.health - BattleScene.healthTable[0][0] >> 1;
                }

                g.setColor(this.healthColor(enemy));
                g.fillRect(MenuScreen.barRight - healthBarWidth, y, healthBarWidth, 6);
                entity.animation.offsetX = SBulletMIDlet.screenWidth - 5;
                entity.animation.offsetY = y - 20;
                entity.animation.drawPart(g, 0, 3, 0, 0);
                y += 33;
            }
        }

    }

    /**
     * The right edge of the enemy health bars.
     */
    public static final int barRight = SBulletMIDlet.screenWidth - 3;

    /**
     * Draws the blinking overlay image while the blink flag is set.
     *
     * @param g The graphics context
     */
    public final void drawBlink(Graphics g) {
        if(blink) {
            g.drawImage(midlet.goImage, 120, 50, 0);
        }

    }

    /**
     * Draws the particles; the style depends on the hit kind.
     *
     * @param g The graphics context
     */
    public final void drawParticles(Graphics g) {
        Scene.clipToScreen(g);

        for(int i = 0; i < battle.particleLimit; ++i) {
            int life;
            if((life = battle.particles[i][4]) > 0) {
                // Particle positions are kept in thousandths of a pixel.
                int x = battle.particles[i][0] / 1000;
                int y = battle.particles[i][1] / 1000;
                if(battle.hitKind == 0) {
                    g.setColor(16711680);
                    g.drawRect(x, y, 1, 1);
                } else if(battle.hitKind == 1) {
                    g.setColor(16776960);
                    g.drawLine(x, y, x + battle.particles[i][2] / 1000, y + battle.particles[i][3] / 70);
                } else {
                    g.setColor(65280);
                    // Example: life 1200 gives a 3-pixel square.
                    int size = 1 + life / 500;
                    g.drawRect(x, y, size, size);
                }
            }
        }

    }

    /**
     * Draws the screen. The content depends on the current phase.
     *
     * @param g The graphics context
     */
    public final void paint(Graphics g) {
        if(!this.running) {
            SBulletMIDlet.drawWaitMessage(g);
            return;
        }
        StringBuffer buffer;
        String text;
        switch(battle.phase) {
            case -1: {
                int frame = midlet.nightForm ? 6 : 16;
                Scene.fillBackground(g, 0);
                // Turns literal backslash-n sequences in the text into line breaks.
                text = GameUtils.replace(GameUtils.lines[24], "\\n", "\n");
                SBulletMIDlet.smallFont.drawWrapped(text, g, 20, 70, SBulletMIDlet.screenWidth - 40, 1);
                SBulletMIDlet.hero.animation.drawPart(g, frame, 1, iconX, iconY);
                buffer = new StringBuffer(GameUtils.replace(GameUtils.lines[32], "\\n", "\n")).append(": ").append(midlet.score);
                SBulletMIDlet.smallFont.drawWrapped(buffer.toString(), g, 20, scoreY, SBulletMIDlet.screenWidth - 40, 1);
                SBulletMIDlet.smallFont.drawWrapped(GameUtils.replace(GameUtils.lines[33], "\\n", "\n"), g, 20, infoY, SBulletMIDlet.screenWidth - 40, 1);
                return;
            }
            case 0:
            case 3:
                if (midlet.waveLocked) {
                    // While a wave holds the camera, the static bands, ground and scenery are
                    // rendered once into an offscreen image. Each frame then only blits it and
                    // draws the sky sprites on top (pass 2).
                    if (this.cachedBackground == null) {
                        this.cachedBackground = Image
                                .createImage(SBulletMIDlet.screenWidth, SBulletMIDlet.screenHeight);
                        Graphics cacheGraphics = this.cachedBackground.getGraphics();
                        Scene.fillBackground(cacheGraphics, 0);
                        if (midlet.level < 2) {
                            this.drawBackLayer(cacheGraphics, 1);
                        } else {
                            cacheGraphics.setColor(0);
                            cacheGraphics.fillRect(0, 80, SBulletMIDlet.screenWidth, 20);
                        }

                        this.drawGround(cacheGraphics);
                        this.drawScenery(cacheGraphics);
                    }

                    g.drawImage(this.cachedBackground, 0, 0, 0);
                    if (midlet.level < 2) {
                        this.drawBackLayer(g, 2);
                    }
                } else {
                    // Dropped while the camera moves, so the next wave rebuilds it from the current
                    // level.
                    this.cachedBackground = null;
                    if (midlet.level < 2) {
                        this.drawBackLayer(g, 3);
                    } else {
                        g.setColor(0);
                        g.fillRect(0, 80, SBulletMIDlet.screenWidth, 20);
                    }

                    this.drawGround(g);
                    this.drawScenery(g);
                }

                this.drawEntities(g);
                this.drawParticles(g);
                this.drawStatus(g);
                this.drawBlink(g);
                break;
            case 2:
                Scene.fillBackground(g, 0);
                text = GameUtils.lines[8 + midlet.level];
                SBulletMIDlet.smallFont.drawWrapped(text, g, 0, 50, SBulletMIDlet.screenWidth, 1);
                buffer = new StringBuffer(GameUtils.lines[25]);
                // Stage number. Example: level 1, subLevel 2 gives 6.
                buffer.append(" ").append(midlet.level * 3 + midlet.subLevel + 1);
                SBulletMIDlet.smallFont.drawWrapped(buffer.toString(), g, 0, 70, SBulletMIDlet.screenWidth, 1);
                // Same condition that makes phase 1 go to midlet phase 8 instead of 7.
                if (midlet.level == 2 && midlet.subLevel == 3) {
                    SBulletMIDlet.smallFont.drawWrapped(GameUtils.lines[26], g, 0, 90, SBulletMIDlet.screenWidth, 1);
                    return;
                }
                break;
            case 4:
                Scene.fillBackground(g, 0);
                buffer = new StringBuffer(GameUtils.lines[29]);
                SBulletMIDlet.smallFont.drawWrapped(buffer.toString(), g, 10, 40, menuWidth, 1);
                text = GameUtils.lines[30 + (battle.newMove >> 1)];
                SBulletMIDlet.smallFont.drawWrapped(text, g, 10, 70, menuWidth, 1);
                SBulletMIDlet.hero.draw(g);
                return;
            case 5:
                Scene.fillBackground(g, 0);
                SBulletMIDlet.hero.animation.offsetX = previewX;
                SBulletMIDlet.hero.animation.offsetY = previewY;
                // The day-form animation is created in runLoop when phase 5 starts in night form. It
                // is shown under the hero until the hero's play mode reaches 2.
                if(midlet.nightForm && SBulletMIDlet.hero.animation.playMode != 2) {
                    dayForm.offsetX = previewX;
                    dayForm.offsetY = previewY;
                    dayForm.drawFrame(g, 0);
                } else {
                    dayForm = null;
                }

                SBulletMIDlet.hero.animation.drawFrame(g, 0);
                return;
            default:
                break;
        }
    }

    /**
     * Forwards a key press to the key input.
     *
     * @param key The key
     */
    public final void onKey(int key) {
        SBulletMIDlet.keyInput.pressKey(key);
    }

    /**
     * Forwards a key release to the key input.
     *
     * @param key The key
     */
    public final void onKeyReleased(int key) {
        SBulletMIDlet.keyInput.releaseKey(key);
    }

    /**
     * Draws the noise blended image.
     */
    public final void drawNoise(Graphics g) {
        // Alpha is applied, so the gradient blends over what is already drawn from y 150 down.
        g.drawRGB(noiseBuffer, 0, SBulletMIDlet.screenWidth, 0, 150, SBulletMIDlet.screenWidth, noiseRows, true);
    }

    /**
     * Runs the screen loop: advances the current phase, repaints and sleeps until the loop is stopped.
     */
    public final void runLoop() {
        long now = System.currentTimeMillis();
        midlet.needsReload = false;
        running = true;
        // Rebases frameTime on the current clock so the step loop does not try to catch up on time
        // spent outside this loop.
        battle.frameTime = System.currentTimeMillis() - battle.heldTime;
        if(battle.phase == 5 && midlet.nightForm) {
            dayForm = new Animation(SBulletMIDlet.spriteImages[0][0], SBulletMIDlet.spriteMirrorImages[0][0], 0, true, SBulletMIDlet.spriteRects, SBulletMIDlet.spriteAnchors, SBulletMIDlet.spriteFrameData);
        }

        while(this.running) {
            switch(battle.phase) {
                case -1:
                    // All phase timeouts count from now, which is set at loop entry and reset only
                    // by phases 4 and 5.
                    if(System.currentTimeMillis() - now >= 3000L) {
                        midlet.state = 6;
                        midlet.needsReload = true;
                        this.running = false;
                    }
                    break;
                case 1:
                    // needsReload is set only when this is not the final stage.
                    if (midlet.level == 2 && midlet.subLevel == 3) {
                        midlet.state = 1;
                        midlet.phase = 8;
                    } else {
                        midlet.state = 1;
                        midlet.phase = 7;
                        midlet.needsReload = true;
                    }
                    this.running = false;
                    break;
                case 2:
                    if(System.currentTimeMillis() - now >= 3000L) {
                        battle.phase = 0;
                    }
                    break;
                case 4:
                    battle.updateEntities(false);
                    if(System.currentTimeMillis() - now >= 3000L) {
                        battle.phase = 2;
                        SBulletMIDlet.hero.nextState = 0;
                        SBulletMIDlet.hero.pendingAction = 1;
                        // now is reset so the following phase 2 gets its own full 3 seconds.
                        SBulletMIDlet.hero.updateState();
                        now = System.currentTimeMillis();
                    }
                    break;
                case 5:
                    // The hero animation moves through play modes 3, 1 and 2 at 1 s and 2 s. At 3
                    // s the game tries to start, and falls back to phase 2 if it cannot.
                    if(System.currentTimeMillis() - now >= 1000L && SBulletMIDlet.hero.animation.playMode == 3) {
                        SBulletMIDlet.hero.animation.playMode = 1;
                        SBulletMIDlet.hero.animation.animationIndex = 1;
                    } else if(System.currentTimeMillis() - now >= 2000L && SBulletMIDlet.hero.animation.playMode == 1) {
                        SBulletMIDlet.hero.animation.playMode = 2;
                        SBulletMIDlet.hero.animation.animationIndex = 0;
                    }

                    if(System.currentTimeMillis() - now >= 3000L) {
                        now = System.currentTimeMillis();
                        if(!battle.tryStart()) {
                            battle.phase = 2;
                        }
                    }
                    break;
                default: {
                    long elapsed = (now = System.currentTimeMillis()) - battle.heldTime;
                    if(!battle.onHold) {
                        long overrun;
                        // Cap the catch-up to 120 ms and shift the time base by the rest
                        if((overrun = elapsed - battle.frameTime) > 120L) {
                            battle.heldTime += overrun - 120L;
                            elapsed -= overrun - 120L;
                        }

                        // Fixed 20 ms steps, so update() runs 50 times per game second however
                        // often this loop spins. frameTime can end up to 19 ms ahead of elapsed.
                        while(battle.frameTime < elapsed) {
                            battle.frameTime += 20L;
                            battle.update();
                        }

                        // While lastBlinkTime is non-zero, the blink flag toggles every 500 ms. After
                        // six toggles it stops with blink off, which is about 3 seconds.
                        if(midlet.lastBlinkTime != 0L && now - midlet.lastBlinkTime >= 500L) {
                            midlet.lastBlinkTime = System.currentTimeMillis();
                            blink = !blink;
                            if(++blinkCount > 5) {
                                midlet.lastBlinkTime = 0L;
                                blinkCount = 0;
                                blink = false;
                            }
                        }
                        break;
                    }

                    // A hold ends the loop and hands control back to the midlet.
                    this.running = false;
                    midlet.phase = 2;
                    midlet.state = 1;
                    break;
                }
            }

            this.requestRepaint();
            Scene.display.serviceRepaints();

            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }
}
