/*
 * Loads a set of animations and their palette-dependent images from three resources that share one
 * base name, then draws animation frames and steps them over time. load reads three resources in
 * order. The .dat resource gives the table sizes, the image id each sprite has for each palette,
 * and each animation's frames, which are lists of five-value parts with a delay per frame. The
 * .pal and .spr resources supply palette and pixel chunks that are joined into one PNG per sprite
 * and palette. The layout tables are static and shared by every instance, while each instance
 * holds only playback state. drawAnimated renders an instance and then passes it to advance.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteAnimator {
    /**
     * Indexed [anim][frame][part][field]; the fields are angle, x offset, y offset, sprite index
     * and flip flag.
     */
    public static short[][][][] frames;
    /**
     * Filled at the positions named in spriteIds; a slot stays null when no id points to it or
     * createImage failed.
     */
    private static Image[] images;
    /**
     * spriteIds[sprite][palette] is an index into images, or -1 when that sprite has no image for
     * that palette.
     */
    private static short[][] spriteIds;
    /**
     * Set true only after all three resources were read without an exception.
     */
    public static boolean loaded = false;
    
    public int animIndex;
    public int frameIndex;
    /**
     * Added to frameIndex on each frame change; with 5 frames and a step of 2 the frames played
     * are 0, 2, 4 and then 0 again.
     */
    public int frameStep = 1;
    public boolean active = true;
    public boolean visible = true;
    /**
     * When the animation wraps, active becomes false and the animator stays frozen on frame 0.
     */
    public boolean stopOnEnd = false;
    /**
     * When false, drawAnimated still refreshes frameTicks but never calls advance.
     */
    public boolean animating = true;
    /**
     * Counts advance calls since the last frame change.
     */
    public int tickCount;

    /**
     * Number of advance calls a frame lasts; it is 1 until drawAnimated sets it from frameDelays
     * plus extraDelay.
     */
    private int frameTicks = 1;
    public static byte[][] frameDelays;

    public static void load(String name) {
        // Cleared first so that a failed reload reports not loaded even after an earlier success;
        // an exception returns early and leaves the tables partly built.
        loaded = false;
        DataInputStream stream = GameMidlet.openResourceStream(name + ".dat");
        short spriteCount;
        short paletteCount;
        try {
            // The header holds three shorts: image count, sprite count and palette count.
            images = new Image[stream.readShort()];
            spriteCount = stream.readShort();
            paletteCount = stream.readShort();
            spriteIds = new short[spriteCount][];

            int count;
            int index;
            for(int sprite = 0; sprite < spriteCount; ++sprite) {
                count = stream.readByte();
                spriteIds[sprite] = new short[count];

                for(index = 0; index < count; ++index) {
                    spriteIds[sprite][index] = stream.readShort();
                }
            }

            int anim;
            short animCount;
            // Counts are stored as bytes; adding 256 maps negative reads to 128..255, so a byte
            // read as -56 becomes 200.
            if ((animCount = stream.readByte()) < 0) {
                animCount += 256;
            }

            frames = new short[animCount][][][];
            frameDelays = new byte[animCount][];

            for(anim = 0; anim < animCount; ++anim) {
                if ((count = stream.readByte()) < 0) {
                    count += 256;
                }

                frames[anim] = new short[count][][];
                frameDelays[anim] = new byte[count];

                for(index = 0; index < count; ++index) {
                    // Delays stay signed, so a stored delay can be negative.
                    frameDelays[anim][index] = stream.readByte();
                    short part;
                    if ((part = stream.readByte()) < 0) {
                        part += 256;
                    }

                    frames[anim][index] = new short[part][];

                    for(part = 0; part < frames[anim][index].length; ++part) {
                        frames[anim][index][part] = new short[5];
                        // Angle, x and y are single bytes and the sprite index is a short; angle
                        // and sprite index are converted to 0..255 only in draw.
                        frames[anim][index][part][0] = stream.readByte();
                        frames[anim][index][part][1] = stream.readByte();
                        frames[anim][index][part][2] = stream.readByte();
                        frames[anim][index][part][3] = stream.readShort();
                        frames[anim][index][part][4] = stream.readByte();
                    }
                }
            }

            stream.close();
        } catch (Exception e) {
            return;
        }

        // Each palette block has a short length prefix and is kept as raw bytes, which are later
        // written unchanged into every PNG built with that palette.
        byte[][] palettes = new byte[paletteCount][];
        stream = GameMidlet.openResourceStream(name + ".pal");
        int i;
        try {
            for(i = 0; i < paletteCount; ++i) {
                palettes[i] = new byte[stream.readShort()];
                stream.readFully(palettes[i]);
            }

            stream.close();
        } catch (Exception e) {
            return;
        }

        stream = GameMidlet.openResourceStream(name + ".spr");
        try {
            // With fewer than 90 sprites the division gives 0 and the step becomes 100, so only
            // sprites 0, 100 and so on advance progress; 450 sprites give a step of 5.
            byte progressStep = (byte)(spriteCount / 90);
            if (progressStep == 0) {
                progressStep = 100;
            }

            for(int sprite = 0; sprite < spriteCount; ++sprite) {
                // Each sprite record holds data length, width, height, a header CRC and then the
                // image bytes; all of that sprite's palette variants reuse the same bytes.
                byte[] imageData = new byte[stream.readShort()];
                short width = stream.readShort();
                short height = stream.readShort();
                int headerCrc = stream.readInt();
                stream.readFully(imageData);

                // The loop index selects both the spriteIds slot and the palette block.
                for(int palette = 0; palette < spriteIds[sprite].length; ++palette) {
                    if (spriteIds[sprite][palette] != -1) {
                        // Rebuild a PNG: signature, IHDR, the stored palette and image chunks, then IEND
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        DataOutputStream out;
                        (out = new DataOutputStream(buffer)).writeInt(-1991225785);
                        out.writeInt(218765834);
                        out.writeInt(13);
                        out.writeInt(1229472850);
                        out.writeInt(width);
                        out.writeInt(height);
                        out.writeInt(134414336);
                        out.writeByte(0);
                        out.writeInt(headerCrc);
                        out.write(palettes[palette]);
                        out.write(imageData);
                        out.writeInt(0);
                        out.writeInt(1229278788);
                        out.writeInt(-1371381630);
                        out.close();
                        byte[] png = buffer.toByteArray();

                        try {
                            // A failed decode leaves the slot null, and a later draw of that part
                            // throws and ends the draw.
                            images[spriteIds[sprite][palette]] = Image.createImage(png, 0, png.length);
                        } catch (Exception ignored) {
                        }

                        // Pauses on some pairs only: sprite 1 with palette 1, or sprite 4 with
                        // palette 2 (8 % 7 = 1).
                        if (sprite * palette % 7 == 1) {
                            GameMidlet.sleepAndCollect(1L);
                        }
                    }
                }

                // Progress moves only while screenState is 20, and loadPercent goes no higher than
                // 89 in this loop.
                if (GameLogic.loadPercent < 89 && sprite % progressStep == 0 && GameLogic.screenState == 20) {
                    ++GameLogic.loadPercent;
                    GameMidlet.screen.refresh();
                    GameMidlet.sleepAndCollect(5L);
                }
            }

            stream.close();
        } catch (Exception e) {
            return;
        }

        System.gc();
        loaded = true;
    }

    /**
     * Parts are drawn in stored order, so later parts cover earlier ones. A frame past the end
     * falls back to 0. Any exception, such as a bad anim index or a missing image, silently stops
     * drawing after the parts already drawn.
     */
    public static void draw(Graphics g, int x, int y, int anim, int frame, int anchor, int palette) {
        try {
            if (frames[anim].length <= frame) {
                frame = 0;
            }

            for(int part = 0; part < frames[anim][frame].length; ++part) {
                int angle;
                // A stored byte of -76 becomes 180 here.
                if ((angle = frames[anim][frame][part][0]) < 0) {
                    angle += 256;
                }

                short offsetX = frames[anim][frame][part][1];
                short offsetY = frames[anim][frame][part][2];
                int spriteIndex;
                if ((spriteIndex = frames[anim][frame][part][3]) < 0) {
                    spriteIndex += 256;
                }

                // An id of -1 makes images[-1] throw, which ends the draw.
                short imageIndex = spriteIds[spriteIndex][palette];
                int transform = Sprite.TRANS_NONE;
                short flip = frames[anim][frame][part][4];
                // Map the stored angle and mirror flag to a drawRegion transform
                switch(angle) {
                    case 0:
                    case 104:
                        if (flip == 1) {
                            transform = Sprite.TRANS_MIRROR;
                        } else {
                            transform = Sprite.TRANS_NONE;
                        }
                        break;
                    case 14:
                    case 166:
                        if (flip == 1) {
                            transform = Sprite.TRANS_MIRROR_ROT270;
                        } else {
                            transform = Sprite.TRANS_ROT270;
                        }
                        break;
                    case 90:
                        if (flip == 1) {
                            transform = Sprite.TRANS_MIRROR_ROT90;
                        } else {
                            transform = Sprite.TRANS_ROT90;
                        }
                        break;
                    case 180:
                        if (flip == 1) {
                            transform = Sprite.TRANS_MIRROR_ROT180;
                        } else {
                            transform = Sprite.TRANS_ROT180;
                        }
                }

                // The whole image is drawn at the position plus the part offsets, and the anchor
                // is applied to the transformed region.
                g.drawRegion(images[imageIndex], 0, 0, images[imageIndex].getWidth(), images[imageIndex].getHeight(), transform, x + offsetX, y + offsetY, anchor);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Starts on frame 0 with frameTicks at 1 until the first drawAnimated call.
     */
    public SpriteAnimator(int animIndex) {
        this.animIndex = animIndex;
        frameIndex = 0;
    }

    /**
     * Invisible animators are neither drawn nor advanced. Inactive ones are drawn frozen.
     */
    public static void drawAnimated(Graphics g, SpriteAnimator animator, int x, int y, int extraDelay, int palette) {
        // The current frame is drawn before advancing, so a frame change shows up on the next
        // call.
        try {
            if (!animator.visible) {
                return;
            }

            draw(g, x, y, animator.animIndex, animator.frameIndex, Graphics.TOP | Graphics.LEFT, palette);
            if (!animator.active) {
                return;
            }

            // This is recomputed on every call, so a change to extraDelay takes effect at once; a
            // delay of 3 plus 2 keeps each frame for 5 calls.
            animator.frameTicks = frameDelays[animator.animIndex][animator.frameIndex] + extraDelay;
            if (!animator.animating) {
                return;
            }

            advance(animator);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * With frameTicks 3, the frame changes on every third call. Overshooting the end resets to 0
     * rather than wrapping modulo: with 5 frames, frame 4 plus a step of 2 gives 0, not 1.
     */
    public static void advance(SpriteAnimator animator) {
        try {
            if (++animator.tickCount < animator.frameTicks) {
                return;
            }

            animator.tickCount = 0;
            animator.frameIndex += animator.frameStep;
            if (animator.frameIndex < frames[animator.animIndex].length) {
                return;
            }

            animator.frameIndex = 0;
            if (!animator.stopOnEnd) {
                return;
            }

            animator.active = false;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Uses only the first part's image and ignores its offset; an empty frame or a bad index
     * returns 0.
     */
    public static int getFrameWidth(int anim, int frame, int palette) {
        try {
            int index;
            if ((index = frames[anim][frame][0][3]) < 0) {
                index += 256;
            }

            index = spriteIds[index][palette];
            return images[index].getWidth();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same lookup as getFrameWidth, but returns the first part's image height.
     */
    public static int getFrameHeight(int anim, int frame, int palette) {
        try {
            int index;
            if ((index = frames[anim][frame][0][3]) < 0) {
                index += 256;
            }

            index = spriteIds[index][palette];
            return images[index].getHeight();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Rightmost edge of the frame: parts at offset 0 with width 10 and at offset 8 with width 6
     * give 14. The result starts at 0, and an exception returns the largest value found so far.
     */
    public static int getExtentWidth(int anim, int frame, int palette) {
        int extent = 0;

        try {
            for(int part = 0; part < frames[anim][frame].length; ++part) {
                int value;
                if ((value = frames[anim][frame][part][3]) < 0) {
                    value += 256;
                }

                value = images[spriteIds[value][palette]].getWidth();
                if (extent < frames[anim][frame][part][1] + value) {
                    extent = frames[anim][frame][part][1] + value;
                }
            }
        } catch (Exception e) {
        }

        return extent;
    }

    /**
     * Widest single part image, ignoring offsets; it returns 0 for an empty frame and the largest
     * value found so far on an exception.
     */
    public static int getMaxSpriteWidth(int anim, int frame, int palette) {
        int max = 0;

        try {
            for(int part = 0; part < frames[anim][frame].length; ++part) {
                int index;
                if ((index = frames[anim][frame][part][3]) < 0) {
                    index += 256;
                }

                index = spriteIds[index][palette];
                if (images[index].getWidth() > max) {
                    max = images[index].getWidth();
                }
            }
        } catch (Exception e) {
        }

        return max;
    }

    /**
     * Tallest single part image, ignoring offsets, with the same handling of empty frames and
     * exceptions.
     */
    public static int getMaxSpriteHeight(int anim, int frame, int palette) {
        int max = 0;

        try {
            for(int part = 0; part < frames[anim][frame].length; ++part) {
                int index;
                if ((index = frames[anim][frame][part][3]) < 0) {
                    index += 256;
                }

                index = spriteIds[index][palette];
                if (images[index].getHeight() > max) {
                    max = images[index].getHeight();
                }
            }
        } catch (Exception e) {
        }

        return max;
    }
}
