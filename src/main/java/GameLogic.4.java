import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLogic {
    public static boolean paused = false;
    public static int screenState;
    public static Enemy[] actors;
    public static int actorCount;
    public static short[][] spawns;
    public static short[][] particles;
    public static int coordCount;
    public static SpriteAnimator[] entities;
    public static int animTicks;
    private static int levelTime;
    private static int blinkTick;
    public static boolean campaignMode;
    public static int elapsedTime;
    public static short[][] crates;
    public static int crateCount;
    public static SpriteAnimator[] crateSprites;
    public static int dropTimer;
    public static int ammo;
    public static int coins;
    public static int bottomEffectTimer;
    public static SpriteAnimator playerEntity;
    public static SpriteAnimator bossEntity;
    public static SpriteAnimator bulletEntity;
    public static SpriteAnimator bottomEffect;
    public static int comboCount;
    public static int[][] levelMap;
    public static int pathIndex;
    public static short[][] items;
    public static int itemCount;
    public static int hitCount;
    public static int freezeTimer;
    public static int scrollX;
    private static int selectedItem;
    private static boolean isRunning;
    private static int bonusTimer;
    private static boolean exitRequested;
    public static long animTick;
    private static int bonusDecay;
    public static int scrollY;
    public static short[][] angleTable;
    public static SpriteAnimator[] bossSprites;
    public static int prevViewX;
    public static int menuOffset;
    public static Image backgroundImage = null;
    public static int bgOffsetX;
    public static int bgOffsetY;
    private static int animFrame;
    private static int frameMax;
    private static int frameCol;
    public static int gridWidth;
    public static int gridHeight;
    public static SpriteAnimator cursorEntity;
    public static boolean hasPendingPopup;
    public static boolean hasPendingBanner;
    private static int bonusTimer2;
    public static int clipLeft;
    public static int buttonWidth;
    public static int buttonHeight;
    public static int buttonY;
    private static int flashFrame;
    public static Image hudDigits;
    private static boolean frameReady;
    public static int[][] colorTable;
    private static short alphaValue;
    private static int flashColor;
    private static short[][] keyTable;
    private static byte effectCount;
    public static int cellWidth = 50;

    /**
     * Draws one whole game frame: the wrapping background buffer, map markers, items, crates,
     * player, actors, particles, bursts, edge markers and HUD. It runs only once while frameReady
     * stays set. The flag is set before anything is drawn, so a flash frame also counts as drawn.
     */
    private static void drawScene(Graphics g) {
        if (frameReady) {
            return;
        }
        frameReady = true;
        int spanWidth = 0;
        int spanHeight = 0;
        int colX = 0;
        int colY = 0;
        int colWidth = 0;
        int colHeight = 0;
        int colSrcX = 0;
        int colSrcY = 0;
        int rowX = 0;
        int rowY = 0;
        int rowWidth = 0;
        int rowHeight = 0;
        int rowSrcX = 0;
        int rowSrcY = 0;
        int cornerX = 0;
        int cornerY = 0;
        int cornerWidth = 0;
        int cornerHeight = 0;
        int cornerSrcX = 0;
        int cornerSrcY = 0;
        int dirtySrcX = 0;
        int dirtySrcY = 0;

        // Every third positive flashFrame (3, 6, 9, ...) paints the screen white and skips
        // everything else, so nothing in the buffer moves that frame.
        if (flashFrame > 0 && flashFrame % 3 == 0) {
            g.setColor(16777215);
            g.fillRect(0, 0, Screen.width, Screen.height);
            return;
        }
        int scrollDx = Enemy.cameraX - Enemy.prevCameraX;
        int scrollDy = Enemy.cameraY - Enemy.prevCameraY;
        // The background buffer wraps around; only the strips uncovered by scrolling are redrawn
        if (scrollDx != 0 || scrollDy != 0) {
            bgOffsetX = bgOffsetX + scrollDx;
            // Java's % keeps the sign of the dividend, so a leftward scroll can leave a negative
            // remainder. Example: offset 5, scrollDx -12, width 240 gives -7, which becomes 233
            // below.
            bgOffsetX = bgOffsetX % Screen.width;
            if (bgOffsetX < 0) {
                bgOffsetX += Screen.width;
            }
            bgOffsetY = bgOffsetY + scrollDy;
            bgOffsetY = bgOffsetY % Screen.height;
            if (bgOffsetY < 0) {
                bgOffsetY += Screen.height;
            }
            // Each sign case sets up a vertical strip (col), a horizontal strip (row) and their
            // shared corner, all in world coordinates, with matching source points in the wrapped
            // buffer. Example: dx 10, dy 4 on 240x320 gives a 10x316 column at cameraX+230, a
            // 230x4 row at cameraY+316 and a 10x4 corner.
            if (scrollDx >= 0 && scrollDy >= 0) {
                spanWidth = Screen.width - scrollDx;
                spanHeight = Screen.height - scrollDy;
                colX = Enemy.cameraX + spanWidth;
                colY = Enemy.cameraY;
                colWidth = scrollDx;
                colHeight = spanHeight;
                colSrcX = bgOffsetX - colWidth;
                colSrcY = bgOffsetY;
                rowX = Enemy.cameraX;
                rowY = Enemy.cameraY + spanHeight;
                rowWidth = spanWidth;
                rowHeight = Screen.height - spanHeight;
                rowSrcX = bgOffsetX;
                rowSrcY = bgOffsetY - rowHeight;
                cornerX = Enemy.cameraX + spanWidth;
                cornerY = Enemy.cameraY + spanHeight;
                cornerWidth = Screen.width - spanWidth;
                cornerHeight = Screen.height - spanHeight;
                cornerSrcX = bgOffsetX - cornerWidth;
                cornerSrcY = bgOffsetY - cornerHeight;
            } else if (scrollDx >= 0 && scrollDy < 0) {
                spanWidth = Screen.width - scrollDx;
                spanHeight = Screen.height + scrollDy;
                colX = Enemy.cameraX + spanWidth;
                colY = Enemy.prevCameraY;
                colWidth = scrollDx;
                colHeight = spanHeight;
                colSrcX = bgOffsetX - colWidth;
                colSrcY = bgOffsetY - colHeight;
                rowX = Enemy.cameraX;
                rowY = Enemy.cameraY;
                rowWidth = spanWidth;
                rowHeight = -scrollDy;
                rowSrcX = bgOffsetX;
                rowSrcY = bgOffsetY;
                cornerX = Enemy.cameraX + spanWidth;
                cornerY = Enemy.cameraY;
                cornerWidth = scrollDx;
                cornerHeight = -scrollDy;
                cornerSrcX = bgOffsetX - cornerWidth;
                cornerSrcY = bgOffsetY;
            } else if (scrollDx < 0 && scrollDy >= 0) {
                spanWidth = Screen.width + scrollDx;
                spanHeight = Screen.height - scrollDy;
                colX = Enemy.cameraX;
                colY = Enemy.cameraY;
                colWidth = -scrollDx;
                colHeight = spanHeight;
                colSrcX = bgOffsetX;
                colSrcY = bgOffsetY;
                rowX = Enemy.prevCameraX;
                rowY = Enemy.cameraY + spanHeight;
                rowWidth = spanWidth;
                rowHeight = scrollDy;
                rowSrcX = bgOffsetX - rowWidth;
                rowSrcY = bgOffsetY - rowHeight;
                cornerX = Enemy.cameraX;
                cornerY = Enemy.cameraY + spanHeight;
                cornerWidth = -scrollDx;
                cornerHeight = scrollDy;
                cornerSrcX = bgOffsetX;
                cornerSrcY = bgOffsetY - cornerHeight;
            } else {
                spanWidth = Screen.width + scrollDx;
                spanHeight = Screen.height + scrollDy;
                colX = Enemy.cameraX;
                colY = Enemy.prevCameraY;
                colWidth = -scrollDx;
                colHeight = spanHeight;
                colSrcX = bgOffsetX;
                colSrcY = bgOffsetY - colHeight;
                rowX = Enemy.prevCameraX;
                rowY = Enemy.cameraY;
                rowWidth = spanWidth;
                rowHeight = -scrollDy;
                rowSrcX = bgOffsetX - rowWidth;
                rowSrcY = bgOffsetY;
                cornerX = Enemy.cameraX;
                cornerY = Enemy.cameraY;
                cornerWidth = -scrollDx;
                cornerHeight = -scrollDy;
                cornerSrcX = bgOffsetX;
                cornerSrcY = bgOffsetY;
            }
            // A zero width or height means there was no scroll on that axis, so that strip is
            // skipped.
            if (colWidth != 0 && colHeight != 0) {
                Enemy.drawTiles(colSrcX, colSrcY, colX, colY, colWidth, colHeight);
            }
            if (rowWidth != 0 && rowHeight != 0) {
                Enemy.drawTiles(rowSrcX, rowSrcY, rowX, rowY, rowWidth, rowHeight);
            }
            if (cornerWidth != 0 && cornerHeight != 0) {
                Enemy.drawTiles(cornerSrcX, cornerSrcY, cornerX, cornerY, cornerWidth, cornerHeight);
            }
        }
        // Redraw the pending dirty rectangle, clipped to the visible area
        if (buttonHeight - clipLeft > 0 && buttonY - buttonWidth > 0) {
            if (clipLeft < Enemy.cameraX) {
                clipLeft = Enemy.cameraX;
            }
            if (buttonWidth < Enemy.cameraY) {
                buttonWidth = Enemy.cameraY;
            }
            if (buttonHeight > Enemy.cameraX + Screen.width) {
                buttonHeight = Enemy.cameraX + Screen.width;
            }
            if (buttonY > Enemy.cameraY + Screen.height) {
                buttonY = Enemy.cameraY + Screen.height;
            }
            // spanWidth and spanHeight are reused here for the dirty rectangle's size. The spawn
            // loop below tests them for the dirty case.
            spanWidth = buttonHeight - clipLeft;
            spanHeight = buttonY - buttonWidth;
            if (spanWidth > 0 && spanHeight > 0) {
                // A world point maps into the buffer at bgOffset plus its distance from the
                // camera.
                dirtySrcX = bgOffsetX + clipLeft - Enemy.cameraX;
                dirtySrcY = bgOffsetY + buttonWidth - Enemy.cameraY;
                Enemy.drawTiles(dirtySrcX, dirtySrcY, clipLeft, buttonWidth, spanWidth, spanHeight);
            }
        }
        // cellWidth is used as the number of spawn slots. A slot whose [2] is -9999 is empty.
        for (int index = 0; index < cellWidth; ++index) {
            if (spawns[index][2] != -9999) {
                int screenX = spawns[index][0] - Enemy.cameraX;
                int screenY = spawns[index][1] - Enemy.cameraY;
                // The 20-pixel margin keeps markers that overhang the screen edge in play. The
                // same margin is used for items, crates, particles and boss sprites below.
                if (screenX >= -20 && screenX <= Screen.width + 20 && screenY >= -20 && screenY <= Screen.height + 20) {
                    // A negative radius marks a spawn whose whole area must be redrawn
                    boolean revealed = false;
                    // The sign is flipped back straight away, so a full reveal happens only once
                    // per marking.
                    if (spawns[index][3] < 0) {
                        revealed = true;
                        spawns[index][3] = (short) -spawns[index][3];
                    }
                    if (index >= menuOffset) {
                        // For slots at or above menuOffset, [2] packs animation and column as
                        // animation*10 + column. Example: 123 gives animation 12 and column 3.
                        animFrame = spawns[index][2] / 10;
                        frameCol = spawns[index][2] % 10;
                        frameMax = SpriteAnimator.frames[animFrame].length - 1;
                    } else {
                        // Slots below menuOffset always use sprite set 150, with [2] as the frame.
                        animFrame = 150;
                        frameMax = spawns[index][2];
                        frameCol = 0;
                    }
                    boolean drawn = false;
                    short spawnX = spawns[index][0];
                    short spawnY = spawns[index][1];
                    short radius = spawns[index][3];
                    if (revealed) {
                        // A revealed spawn repaints its whole square (side 2*radius) wherever it
                        // overlaps the view. The last two arguments give the spawn centre relative
                        // to the piece's top-left corner.
                        if (screenX >= -radius && screenX <= Screen.width + radius
                                && screenY >= -radius && screenY <= Screen.height + radius) {
                            int left = spawnX - radius;
                            if (left < Enemy.cameraX) {
                                left = Enemy.cameraX;
                            }
                            int top = spawnY - radius;
                            if (top < Enemy.cameraY) {
                                top = Enemy.cameraY;
                            }
                            int right = spawnX + radius;
                            if (right > Enemy.cameraX + Screen.width) {
                                right = Enemy.cameraX + Screen.width;
                            }
                            int bottom = spawnY + radius;
                            if (bottom > Enemy.cameraY + Screen.height) {
                                bottom = Enemy.cameraY + Screen.height;
                            }
                            drawTilePiece(bgOffsetX + (left - Enemy.cameraX), bgOffsetY + (top - Enemy.cameraY), right - left, bottom - top, spawnX - left, spawnY - top);
                            drawn = true;
                        }
                    } else {
                        // Otherwise only the parts of the spawn's square that fall inside a strip
                        // or the dirty rectangle just repainted are passed on. Parts of the buffer
                        // left untouched this frame are not redrawn.
                        if (colWidth != 0 && colHeight != 0 && spawnX >= colX - radius && spawnX <= colX + colWidth + radius
                                && spawnY >= colY - radius && spawnY <= colY + colHeight + radius) {
                            int left = spawnX - radius;
                            if (left < colX) {
                                left = colX;
                            }
                            int top = spawnY - radius;
                            if (top < colY) {
                                top = colY;
                            }
                            int right = spawnX + radius;
                            if (right > colX + colWidth) {
                                right = colX + colWidth;
                            }
                            int bottom = spawnY + radius;
                            if (bottom > colY + colHeight) {
                                bottom = colY + colHeight;
                            }
                            drawTilePiece(colSrcX + (left - colX), colSrcY + (top - colY), right - left, bottom - top, spawnX - left, spawnY - top);
                            drawn = true;
                        }
                        if (rowWidth != 0 && rowHeight != 0 && spawnX >= rowX - radius && spawnX <= rowX + rowWidth + radius
                                && spawnY >= rowY - radius && spawnY <= rowY + rowHeight + radius) {
                            int left = spawnX - radius;
                            if (left < rowX) {
                                left = rowX;
                            }
                            int top = spawnY - radius;
                            if (top < rowY) {
                                top = rowY;
                            }
                            int right = spawnX + radius;
                            if (right > rowX + rowWidth) {
                                right = rowX + rowWidth;
                            }
                            int bottom = spawnY + radius;
                            if (bottom > rowY + rowHeight) {
                                bottom = rowY + rowHeight;
                            }
                            drawTilePiece(rowSrcX + (left - rowX), rowSrcY + (top - rowY), right - left, bottom - top, spawnX - left, spawnY - top);
                            drawn = true;
                        }
                        if (cornerWidth != 0 && cornerHeight != 0 && spawnX >= cornerX - radius && spawnX <= cornerX + cornerWidth + radius
                                && spawnY >= cornerY - radius && spawnY <= cornerY + cornerHeight + radius) {
                            int left = spawnX - radius;
                            if (left < cornerX) {
                                left = cornerX;
                            }
                            int top = spawnY - radius;
                            if (top < cornerY) {
                                top = cornerY;
                            }
                            int right = spawnX + radius;
                            if (right > cornerX + cornerWidth) {
                                right = cornerX + cornerWidth;
                            }
                            int bottom = spawnY + radius;
                            if (bottom > cornerY + cornerHeight) {
                                bottom = cornerY + cornerHeight;
                            }
                            drawTilePiece(cornerSrcX + (left - cornerX), cornerSrcY + (top - cornerY), right - left, bottom - top, spawnX - left, spawnY - top);
                            drawn = true;
                        }
                        if (spanWidth > 0 && spanHeight > 0 && spawnX >= clipLeft - radius && spawnX <= buttonHeight + radius
                                && spawnY >= buttonWidth - radius && spawnY <= buttonY + radius) {
                            int left = spawnX - radius;
                            if (left < clipLeft) {
                                left = clipLeft;
                            }
                            int top = spawnY - radius;
                            if (top < buttonWidth) {
                                top = buttonWidth;
                            }
                            int right = spawnX + radius;
                            if (right > buttonHeight) {
                                right = buttonHeight;
                            }
                            int bottom = spawnY + radius;
                            if (bottom > buttonY) {
                                bottom = buttonY;
                            }
                            drawTilePiece(dirtySrcX + (left - clipLeft), dirtySrcY + (top - buttonWidth), right - left, bottom - top, spawnX - left, spawnY - top);
                            drawn = true;
                        }
                    }
                    if (index >= menuOffset && drawn) {}
                } else if (index >= menuOffset) {
                    // Only slots at or above menuOffset are freed once they leave the view. Lower
                    // slots stay for the whole level.
                    spawns[index][2] = -9999;
                }
            }
        }
        if (backgroundImage != null) {
            // The buffer wraps, so four copies are needed to fill the screen. Example: bgOffsetX
            // 30 on width 240 puts copies at x -30 and x 210. Anchor 20 is TOP|LEFT.
            g.drawImage(backgroundImage, -bgOffsetX, -bgOffsetY, 20);
            g.drawImage(backgroundImage, Screen.width - bgOffsetX, -bgOffsetY, 20);
            g.drawImage(backgroundImage, -bgOffsetX, Screen.height - bgOffsetY, 20);
            g.drawImage(backgroundImage, Screen.width - bgOffsetX, Screen.height - bgOffsetY, 20);
        } else if (Enemy.tileImage != null) {
            int tileOffsetX = Enemy.cameraX % Enemy.tileSize;
            int tileOffsetY = Enemy.cameraY % Enemy.tileSize;
            // Ceiling division covers a partly shown last tile. Example: tileSize 32, cameraX 70,
            // width 240 gives offset 6 and 246/32 = 7 remainder 22, so 8 columns.
            int columns = (tileOffsetX + Screen.width) / Enemy.tileSize;
            if ((tileOffsetX + Screen.width) % Enemy.tileSize > 0) {
                ++columns;
            }
            int rows = (tileOffsetY + Screen.height) / Enemy.tileSize;
            if ((tileOffsetY + Screen.height) % Enemy.tileSize > 0) {
                ++rows;
            }
            int drawX = -tileOffsetX;
            int drawY = -tileOffsetY;
            for (int row = 0; row < rows; ++row) {
                for (int col = 0; col < columns; ++col) {
                    g.drawImage(Enemy.tileImage, drawX, drawY, 20);
                    drawX += Enemy.tileSize;
                }
                drawX = -tileOffsetX;
                drawY += Enemy.tileSize;
            }
            // With no buffer, the fixed spawn slots below menuOffset are drawn directly over the
            // tiles.
            for (int index = 0; index < cellWidth; ++index) {
                int screenX = spawns[index][0] - Enemy.cameraX;
                int screenY = spawns[index][1] - Enemy.cameraY;
                if (screenX >= -20 && screenX <= Screen.width + 20 && screenY >= -20 && screenY <= Screen.height + 20 && index < menuOffset) {
                    SpriteAnimator.draw(g, screenX, screenY, 150, spawns[index][2], 20, 0);
                }
            }
        } else {
            g.setClip(0, 0, Screen.width, Screen.height);
            // A tileSet beyond the colors table falls back to a fixed fill colour.
            if (Enemy.colors.length > Enemy.tileSet) {
                g.setColor(Enemy.colors[Enemy.tileSet]);
            } else {
                g.setColor(3303460);
            }
            g.fillRect(0, 0, Screen.width, Screen.height);
        }
        if (campaignMode) {
            int pathX;
            int pathY;
            if (isRunning) {
                pathX = items[selectedItem][1];
                pathY = items[selectedItem][2];
            } else {
                pathX = levelMap[pathIndex][0];
                pathY = levelMap[pathIndex][1];
            }
            // Dotted trail from the target to the player, one dot every 27 pixels
            while (Math.abs(pathX - Enemy.playerX) > 27 || Math.abs(pathY - Enemy.playerY) > 27) {
                int dotX = pathX - Enemy.cameraX;
                int dotY = pathY - Enemy.cameraY;
                // Dots are drawn only inside the screen, with no margin, but the walk goes on off
                // screen.
                if (dotX >= 0 && dotX <= Screen.width && dotY >= 0 && dotY <= Screen.height) {
                    SpriteAnimator.draw(g, dotX, dotY, 159, 0, 20, 0);
                }
                if (pathX < Enemy.playerX - 27) {
                    pathX += 27;
                } else if (pathX > Enemy.playerX + 27) {
                    pathX -= 27;
                } else {
                    pathX = Enemy.playerX;
                }
                if (pathY < Enemy.playerY - 27) {
                    pathY += 27;
                } else if (pathY > Enemy.playerY + 27) {
                    pathY -= 27;
                } else {
                    pathY = Enemy.playerY;
                }
            }

            // levelMap rows are x, y and a flag. A nonzero flag selects frame 1 of sprite set 159
            // instead of frame 0.
            if (!isRunning && levelMap[pathIndex][2] != 0) {
                SpriteAnimator.draw(g, levelMap[pathIndex][0] - Enemy.cameraX, levelMap[pathIndex][1] - Enemy.cameraY, 159, 1, 20, 0);
            }
            if (!isRunning && pathIndex < levelMap.length - 1) {
                int lastIndex;
                // At most the next two waypoints are shown, capped at the last row of levelMap.
                if ((lastIndex = pathIndex + 2) > levelMap.length - 1) {
                    lastIndex = levelMap.length - 1;
                }
                for (int step = 0; step < (lastIndex - pathIndex); ++step) {
                    int nextX = levelMap[pathIndex + step + 1][0];
                    int nextY = levelMap[pathIndex + step + 1][1];
                    if (levelMap[pathIndex + step + 1][2] != 0) {
                        SpriteAnimator.draw(g, nextX - Enemy.cameraX, nextY - Enemy.cameraY, 159, 1, 20, 0);
                    } else {
                        SpriteAnimator.draw(g, nextX - Enemy.cameraX, nextY - Enemy.cameraY, 159, 0, 20, 0);
                    }
                    // The trail runs back from each next waypoint toward the one before it, with
                    // the same 27-pixel stepping as the trail above.
                    while (Math.abs(nextX - levelMap[pathIndex + step][0]) > 27 || Math.abs(nextY - levelMap[pathIndex + step][1]) > 27) {
                        int dotX = nextX - Enemy.cameraX;
                        int dotY = nextY - Enemy.cameraY;
                        if (dotX >= 0 && dotX <= Screen.width && dotY >= 0 && dotY <= Screen.height) {
                            SpriteAnimator.draw(g, dotX, dotY, 159, 0, 20, 0);
                        }
                        if (nextX < levelMap[pathIndex + step][0] - 27) {
                            nextX += 27;
                        } else if (nextX > levelMap[pathIndex + step][0] + 27) {
                            nextX -= 27;
                        } else {
                            nextX = levelMap[pathIndex + step][0];
                        }
                        if (nextY < levelMap[pathIndex + step][1] - 27) {
                            nextY += 27;
                        } else if (nextY > levelMap[pathIndex + step][1] + 27) {
                            nextY -= 27;
                        } else {
                            nextY = levelMap[pathIndex + step][1];
                        }
                    }
                }
            }
        }

        for (int index = 0; index < itemCount; ++index) {
            int screenX = items[index][1] - Enemy.cameraX;
            int screenY = items[index][2] - Enemy.cameraY;
            if (screenX >= -20 && screenX <= Screen.width + 20 && screenY >= -20 && screenY <= Screen.height + 20) {
                // A negative [0] means the cursor animation is still playing on this item. When
                // cursorEntity goes inactive, the sign is flipped so the item is drawn as a static
                // icon from then on.
                if (items[index][0] < 0) {
                    SpriteAnimator.drawAnimated(g, cursorEntity, screenX, screenY, 0, 0);
                    if (!cursorEntity.active) {
                        items[index][0] = (short) (-items[index][0]);
                    }
                } else {
                    // The last frame of sprite set 122 goes under the item's icon, with [0] used
                    // as the frame of set 145.
                    SpriteAnimator.draw(g, screenX, screenY, 122, SpriteAnimator.frames[122].length - 1, 20, 0);
                    SpriteAnimator.draw(g, screenX, screenY, 145, items[index][0], 20, 0);
                }
            }
        }
        for (int index = 0; index < crateCount; ++index) {
            int screenX = crates[index][1] - Enemy.cameraX;
            int screenY = crates[index][2] - Enemy.cameraY;
            if (screenX >= -20 && screenX <= Screen.width + 20 && screenY >= -20 && screenY <= Screen.height + 20) {
                SpriteAnimator.drawAnimated(g, crateSprites[index], screenX, screenY, 0, 0);
            } else {
                // Off screen: swap with the last entry and drop it
                if (index < crateCount - 1) {
                    short[] tmp = crates[index];
                    crates[index] = crates[crateCount - 1];
                    crates[crateCount - 1] = tmp;
                    SpriteAnimator tmpEnt = crateSprites[index];
                    crateSprites[index] = crateSprites[crateCount - 1];
                    crateSprites[crateCount - 1] = tmpEnt;
                    --index;
                }
                --crateCount;
            }
        }

        Enemy.drawPlayer(g);

        // These counters are zeroed here and read only after the actor loop. The edge markers
        // below therefore reflect only what is counted during this frame's actor drawing.
        hasPendingBanner = false;
        hasPendingPopup = false;
        bottomEffectTimer = 0;
        coins = 0;
        ammo = 0;
        dropTimer = 0;
        for (int index = 0; index < actorCount; ++index) {
            actors[index].draw(g);
        }
        for (int index = 0; index < coordCount; ++index) {
            int screenX = particles[index][1] - Enemy.cameraX;
            int screenY = particles[index][2] - Enemy.cameraY;
            if (screenX >= -20 && screenX <= Screen.width + 20 && screenY >= -20 && screenY <= Screen.height + 20) {
                SpriteAnimator.drawAnimated(g, entities[index], screenX, screenY, 0, 0);
                // A particle with [9] below zero is drawn one last time and then removed by the
                // same swap-with-last scheme.
                if (particles[index][9] < 0) {
                    if (index < coordCount - 1) {
                        short[] tmp = particles[index];
                        particles[index] = particles[coordCount - 1];
                        particles[coordCount - 1] = tmp;
                        SpriteAnimator tmpEnt = entities[index];
                        entities[index] = entities[coordCount - 1];
                        entities[coordCount - 1] = tmpEnt;
                        --index;
                    }
                    --coordCount;
                }
            } else {
                if (index < coordCount - 1) {
                    short[] tmp = particles[index];
                    particles[index] = particles[coordCount - 1];
                    particles[coordCount - 1] = tmp;
                    SpriteAnimator tmpEnt = entities[index];
                    entities[index] = entities[coordCount - 1];
                    entities[coordCount - 1] = tmpEnt;
                    --index;
                }
                --coordCount;
            }
        }
        // Boss sprites sit in a fixed 20 slots. One that leaves the view is switched off rather
        // than moved.
        for (int index = 0; index < 20; ++index) {
            if (bossSprites[index].active) {
                int screenX = angleTable[index][0] - Enemy.cameraX;
                int screenY = angleTable[index][1] - Enemy.cameraY;
                if (screenX >= -20 && screenX <= Screen.width + 20 && screenY >= -20 && screenY <= Screen.height + 20) {
                    SpriteAnimator.drawAnimated(g, bossSprites[index], screenX, screenY, 0, 0);
                } else {
                    bossSprites[index].active = false;
                }
            }
        }

        g.setColor(flashColor);

        // Each slot packs offset x, offset y, speed x and speed y as four bytes
        for (int index = 0; index < alphaValue; ++index) {
            for (int slot = 3; slot < 8; ++slot) {
                // The bytes are read as signed, so offsets and speeds range from -128 to 127.
                byte dotX = (byte) ((colorTable[index][slot] & 0xFF000000) >> 24);
                byte dotY = (byte) ((colorTable[index][slot] & 0xFF0000) >> 16);
                byte dotDx = (byte) ((colorTable[index][slot] & 0xFF00) >> 8);
                byte dotDy = (byte) (colorTable[index][slot] & 0xFF);
                g.fillRect(colorTable[index][0] + dotX - Enemy.cameraX, colorTable[index][1] + dotY - Enemy.cameraY, 2, 2);
                // Position bytes wrap at 8 bits. Example: offset 120 plus speed 10 gives 130,
                // which reads back as -126 on the next frame.
                colorTable[index][slot] = ((dotX + dotDx) & 0xFF) << 24 | ((dotY + dotDy) & 0xFF) << 16 | (((byte) dotDx) & 0xFF) << 8 | ((byte) dotDy) & 0xFF;
            }
            // Life is counted down after drawing, so an entry with life n is drawn n+1 times
            // before it is swapped out.
            --colorTable[index][2];
            if (colorTable[index][2] < 0) {
                if (index < alphaValue - 1) {
                    int[] tmp = colorTable[index];
                    colorTable[index] = colorTable[alphaValue - 1];
                    colorTable[alphaValue - 1] = tmp;
                    --index;
                }
                --alphaValue;
            }
        }
        // State 10 outlines the selected item with a white square the width of its icon.
        if (screenState == 10) {
            g.setColor(16777215);
            int frameWidth = SpriteAnimator.getFrameWidth(145, 0, 0);
            g.drawRect(items[selectedItem][1] - frameWidth / 2 - Enemy.cameraX, items[selectedItem][2] - frameWidth / 2 - Enemy.cameraY, frameWidth, frameWidth);
            GameMidlet.drawWrappedText(g);
        }

        // Edge indicators: up to three markers per screen side
        if (dropTimer > 0) {
            if (dropTimer <= 3) {
                SpriteAnimator.drawAnimated(g, playerEntity, 0, Screen.height >> 1, 0, 0);
                SpriteAnimator.advance(playerEntity);
            } else if (dropTimer <= 6) {
                SpriteAnimator.drawAnimated(g, playerEntity, 0, Screen.height / 3, 0, 0);
                SpriteAnimator.drawAnimated(g, playerEntity, 0, Screen.height * 2 / 3, 0, 0);
                SpriteAnimator.advance(playerEntity);
            } else {
                SpriteAnimator.drawAnimated(g, playerEntity, 0, Screen.height >> 2, 0, 0);
                SpriteAnimator.drawAnimated(g, playerEntity, 0, Screen.height >> 1, 0, 0);
                SpriteAnimator.drawAnimated(g, playerEntity, 0, (Screen.height >> 2) * 3, 0, 0);
                SpriteAnimator.advance(playerEntity);
            }
        }
        if (coins > 0) {
            if (coins <= 3) {
                SpriteAnimator.drawAnimated(g, bulletEntity, Screen.width >> 1, 36, 0, 0);
                SpriteAnimator.advance(bulletEntity);
            } else if (coins <= 6) {
                SpriteAnimator.drawAnimated(g, bulletEntity, Screen.width / 3, 36, 0, 0);
                SpriteAnimator.drawAnimated(g, bulletEntity, Screen.width * 2 / 3, 36, 0, 0);
                SpriteAnimator.advance(bulletEntity);
            } else {
                SpriteAnimator.drawAnimated(g, bulletEntity, Screen.width >> 2, 36, 0, 0);
                SpriteAnimator.drawAnimated(g, bulletEntity, Screen.width >> 1, 36, 0, 0);
                SpriteAnimator.drawAnimated(g, bulletEntity, (Screen.width >> 2) * 3, 36, 0, 0);
                SpriteAnimator.advance(bulletEntity);
            }
        }
        if (ammo > 0) {
            if (ammo <= 3) {
                SpriteAnimator.drawAnimated(g, bossEntity, Screen.width, Screen.height >> 1, 0, 0);
                SpriteAnimator.advance(bossEntity);
            } else if (ammo <= 6) {
                SpriteAnimator.drawAnimated(g, bossEntity, Screen.width, Screen.height / 3, 0, 0);
                SpriteAnimator.drawAnimated(g, bossEntity, Screen.width, Screen.height * 2 / 3, 0, 0);
                SpriteAnimator.advance(bossEntity);
            } else {
                SpriteAnimator.drawAnimated(g, bossEntity, Screen.width, Screen.height >> 2, 0, 0);
                SpriteAnimator.drawAnimated(g, bossEntity, Screen.width, Screen.height >> 1, 0, 0);
                SpriteAnimator.drawAnimated(g, bossEntity, Screen.width, (Screen.height >> 2) * 3, 0, 0);
                SpriteAnimator.advance(bossEntity);
            }
        }
        if (bottomEffectTimer > 0) {
            if (bottomEffectTimer <= 3) {
                SpriteAnimator.drawAnimated(g, bottomEffect, Screen.width >> 1, Screen.height, 0, 0);
                SpriteAnimator.advance(bottomEffect);
            } else if (bottomEffectTimer <= 6) {
                SpriteAnimator.drawAnimated(g, bottomEffect, Screen.width / 3, Screen.height, 0, 0);
                SpriteAnimator.drawAnimated(g, bottomEffect, Screen.width * 2 / 3, Screen.height, 0, 0);
                SpriteAnimator.advance(bottomEffect);
            } else {
                SpriteAnimator.drawAnimated(g, bottomEffect, Screen.width >> 2, Screen.height, 0, 0);
                SpriteAnimator.drawAnimated(g, bottomEffect, Screen.width >> 1, Screen.height, 0, 0);
                SpriteAnimator.drawAnimated(g, bottomEffect, (Screen.width >> 2) * 3, Screen.height, 0, 0);
                SpriteAnimator.advance(bottomEffect);
            }
        }

        SpriteAnimator.draw(g, 0, 0, 146, 0, 20, 0);
        SpriteAnimator.draw(g, SpriteAnimator.getFrameOffsetX(146, 0, 0), 0, 147, 0, 20, 0);
        // The icon shows whenever blinkTick is negative. Otherwise it shows on two ticks of every
        // four (remainder 0 or 3).
        if (blinkTick < 0 || blinkTick % 4 == 0 || (blinkTick + 1) % 4 == 0) {
            SpriteAnimator.draw(g, 78, 14, 145, 10 + animTicks, 20, 0);
        }
        // The clip exposes one digit cell at x 109. The strip image is shifted left so that
        // digit's cell lands there. Example: digit 7 draws the image at 109 - 7*digitWidth.
        int digit = levelTime % 10;
        g.setClip(109, 17, Config.digitWidth, 20);
        g.drawImage(hudDigits, 109 - digit * Config.digitWidth, 17, 20);
        int tens;
        // The tens digit sits one cell plus one pixel to the left and is drawn only when levelTime
        // is 10 or more.
        if ((tens = levelTime / 10) > 0) {
            g.setClip(109 - Config.digitWidth - 1, 17, Config.digitWidth, 20);
            g.drawImage(hudDigits, 109 - Config.digitWidth - 1 - tens * Config.digitWidth, 17, 20);
        }
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(0);
        // Black covers the lost part of the 35-pixel bar. Example: health 60 keeps 21 px and
        // blacks out 14 px from x 27. Below 30 health the whole bar blanks on alternate 5-tick
        // spans, which makes it blink.
        if (Enemy.playerHealth < 30 && (animTick / 5 % 2 == 0L)) {
            g.fillRect(6, 7, 35, 7);
        } else {
            g.fillRect(6 + Enemy.playerHealth * 35 / 100, 7, 35 - Enemy.playerHealth * 35 / 100, 7);
        }
        int progress;
        if (bonusTimer == 0) {
            // With no bonus running the 67-pixel bar fills over 1000 time units. Example:
            // elapsedTime 500 gives 33 px.
            progress = 67 * elapsedTime / 1000;
        } else {
            progress = 67 * (elapsedTime - bonusTimer) / (bonusTimer * bonusDecay / 4 - bonusTimer);
            if (progress < 0) {
                progress = 67 * (elapsedTime - bonusTimer) / (bonusTimer * bonusDecay / 4 - bonusTimer);
            }
        }
        // Black hides the part of the bar not yet filled.
        g.fillRect(130 + progress, 4, 67 - progress, 2);
        int effectY = 52;
        for (int effect = 0; effect < effectCount; effect++) {
            SpriteAnimator.draw(g, 24, effectY, 123, 0, 20, 0);
            SpriteAnimator.draw(g, 24, effectY, 124, keyTable[effect][0], 20, 0);
            // keyTable rows are icon frame, current value and maximum. The maximum must be
            // nonzero. Example: 3 of 6 fills 17 of 35 px.
            int barFill = keyTable[effect][1] * 35 / keyTable[effect][2];
            g.fillRect(38 + barFill, effectY + 0, 35 - barFill, 2);
            // Effect rows are stacked 28 px apart, starting at y 52.
            effectY += 28;
        }
        // Buttons appear only while the player is alive, or while the screen is active and paused,
        // and never in states 8 to 11.
        if ((Enemy.playerHealth > 0 || (Screen.active && paused)) && screenState != 9
                && screenState != 8 && screenState != 10 && screenState != 11) {
            if (exitRequested) {
                drawButton(g, Config.perkX, Config.boxY, 72, 26, true);
                GameMidlet.drawText(0, g, GameMidlet.getString("pickperk"),
                        Config.perkX + 36, Screen.height - 28, 65);
            }
            if (campaignMode && bonusTimer2 > 0) {
                drawButton(g, Config.bonusX, Config.boxY, 72, 26, false);
                GameMidlet.drawText(0, g, GameMidlet.getString("bonus_pickup"),
                        Config.bonusX + 36, Screen.height - 28, 65);
            }
        }
    }

}
