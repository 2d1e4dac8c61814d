/*
 * Decodes a binary sprite description into parallel tables and draws from them. readFrom fills, in
 * stream order, frame sizes and types, parts (image id, offset, flags), groups of consecutive
 * parts with four cell bytes each, quad entries addressed through valueStart, and optionally one
 * Image per frame built by wrapping raw frame bytes between fixed header and trailer bytes plus a
 * palette. Drawing starts at drawCell, which reads a quad to pick a group and its transform;
 * drawParts or drawPartsPlain then walk that group's parts. The assembly buffer is static and
 * shared by every instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    /**
     * Scratch pair overwritten by drawParts for each part's turned offset.
     */
    private int[] offset = new int[2];
    /**
     * -1 by default; 0 selects the character path in both readFrom and drawParts.
     */
    int mode = -1;
    /**
     * Largest frame width seen while loading, read as unsigned.
     */
    int width;
    private int frameCount;
    /**
     * Per-frame type byte; readFrom also uses it as the palette index when building that frame's
     * image.
     */
    private byte[] frameTypes;
    private byte[] frameWidths;
    private byte[] frameHeights;
    private byte[] groupSizes;
    /**
     * Index into the part tables of each group's first part; groupSizes gives how many parts
     * follow it.
     */
    private short[] groupStart;
    private byte[] cellData;
    private short[] cellIndex;
    /**
     * Image index of each part, with two extra high bits taken from partFlags at load time.
     */
    private short[] partIds;
    private byte[] partOffsetX;
    private byte[] partOffsetY;
    private byte[] partFlags;
    byte[] values;
    /**
     * valueStart[k] + cell selects a quad entry for the quad accessors.
     */
    short[] valueStart;
    /**
     * Four bytes per quad entry: byte 0 is read by getQuadByte, bytes 1 and 2 are the x and y
     * offset, byte 3 the transform.
     */
    private byte[] quads;
    /**
     * Per quad entry, a group index in drawCell and a cellData index in computeBounds.
     */
    private short[] quadIndex;
    /**
     * One image per frame; in mode 0 some entries stay null because readFrom skips them.
     */
    Image[] images;
    /**
     * Capacity of buffer; grows to fit the largest frame assembled so far and never shrinks.
     */
    private static int bufferSize = 4096;
    private static byte[] buffer = new byte[4096];
    /**
     * Per-frame bytes copied from the stream and placed right after the fixed header.
     */
    private static byte[] chunkHeader = new byte[17];
    private static byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};
    private static byte[] pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    public SpriteSheet() {
    }

    /**
     * The argument is not read; any sheet built here has mode 0.
     */
    public SpriteSheet(int mode) {
        this.mode = 0;
    }

    public final void loadFromResource(String resourcePath) {
        // A missing resource gives a null stream; readFrom then prints the failure and the empty
        // catch below absorbs the failed close.
        InputStream inputStream = "".getClass().getResourceAsStream(resourcePath);
        readFrom(new DataInputStream(inputStream));
        try {
            inputStream.close();
        } catch (Exception e) {
        }
    }

    public final void loadFromBytes(byte[] data) {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        readFrom(new DataInputStream(inputStream));
    }

    /**
     * Each section starts with an unsigned 16-bit count and is read only when that count is above
     * zero, so a zero count leaves that table null. Any exception is printed and the tables read
     * so far stay in place.
     */
    public final void readFrom(DataInputStream inputStream) {
        try {
            int frameCount = inputStream.readUnsignedShort();
            this.frameCount = frameCount;
            if (frameCount > 0) {
                this.frameTypes = new byte[frameCount];
                this.frameWidths = new byte[frameCount];
                this.frameHeights = new byte[frameCount];

                for (int i = 0; i < this.frameCount; ++i) {
                    this.frameTypes[i] = inputStream.readByte();
                    this.frameWidths[i] = inputStream.readByte();
                    this.frameHeights[i] = inputStream.readByte();
                    // & 255 reads the width as unsigned, so a stored byte of -56 counts as 200.
                    this.width = Math.max(this.width, this.frameWidths[i] & 255);
                }
            }

            int count;
            if ((count = inputStream.readUnsignedShort()) > 0) {
                this.partIds = new short[count];
                this.partOffsetX = new byte[count];
                this.partOffsetY = new byte[count];
                this.partFlags = new byte[count];

                for (int i = 0; i < count; ++i) {
                    this.partIds[i] = inputStream.readShort();
                    this.partOffsetX[i] = inputStream.readByte();
                    this.partOffsetY[i] = inputStream.readByte();
                    this.partFlags[i] = inputStream.readByte();
                    // The top two flag bits become bits 8 and 9 of the id: flags 0x40 adds 256 and
                    // flags 0xC0 adds 768.
                    this.partIds[i] += (short) ((this.partFlags[i] & 192) << 2);
                }
            }

            if ((count = inputStream.readUnsignedShort()) > 0) {
                this.groupSizes = new byte[count];
                this.groupStart = new short[count];
                this.cellIndex = new short[count + 1];

                for (int i = 0; i < count; ++i) {
                    this.groupSizes[i] = inputStream.readByte();
                    this.groupStart[i] = inputStream.readShort();
                    this.cellIndex[i] = 0;
                }

                this.cellIndex[this.cellIndex.length - 1] = 0;
                // Cell data follows all group entries as one block of four bytes per group, so 3
                // groups read 12 bytes.
                this.cellData = new byte[count << 2];
                inputStream.readFully(this.cellData);
            }

            if ((count = inputStream.readUnsignedShort()) > 0) {
                this.quads = new byte[count << 2];
                this.quadIndex = new short[count];
                for (int i = 0; i < count; ++i) {
                    this.quadIndex[i] = inputStream.readShort();
                    // Each quad entry is a short index followed by its four bytes, stored at
                    // offset i*4.
                    inputStream.readFully(this.quads, i << 2, 4);
                }
            }

            if ((count = inputStream.readUnsignedShort()) > 0) {
                this.values = new byte[count];
                this.valueStart = new short[count];
                for (int i = 0; i < count; ++i) {
                    this.values[i] = inputStream.readByte();
                    this.valueStart[i] = inputStream.readShort();
                }
            }

            // Images are built only when the stream's flag is set and at least one frame exists.
            if ((inputStream.readBoolean()) && this.frameCount > 0) {
                this.images = new Image[this.frameCount];

                DataInputStream inputStream2 = inputStream;
                SpriteSheet paletteStream = this;
                try {
                    int paletteCount;
                    // Palettes are read once up front, each as a signed 16-bit length followed by
                    // that many bytes.
                    byte[][] palettes = new byte[paletteCount = inputStream2.readUnsignedByte()][];

                    for (int i = 0; i < paletteCount; ++i) {
                        short length = inputStream2.readShort();
                        palettes[i] = new byte[length];
                        inputStream2.readFully(palettes[i], 0, length);
                    }

                    // Palette bytes go right after the 16 header bytes and the 17 chunk bytes, at
                    // offset 33.
                    int pngFrameStart = 0 + pngHeader.length;

                    pngFrameStart += chunkHeader.length;

                    for (int i = 0; i < paletteStream.frameCount; ++i) {
                        // Each frame record is 17 chunk bytes, an unsigned 16-bit data length,
                        // then the data itself.
                        inputStream2.readFully(chunkHeader);

                        int frameLength = inputStream2.readUnsignedShort();
                        int pngOffset;
                        // Outside mode 0 every frame is built. In mode 0, frames of type 1, 2, 5,
                        // 9 or 10, and type-0 frames after index 9, are skipped and keep null
                        // images; a type-0 frame at index 10 is skipped while one at index 9 is
                        // built.
                        if ((paletteStream.mode != 0 || (pngOffset = paletteStream.frameTypes[i]) != 1 && pngOffset != 5 && pngOffset != 9 && pngOffset != 2 && (pngOffset != 0 || i <= 9) && pngOffset != 10)) {
                            pngOffset = pngFrameStart;
                            int paletteIndex = paletteStream.frameTypes[i];
                            int paletteLength = palettes[paletteIndex].length;
                            // Needed size is 33 + frame length + palette length + 12 trailer
                            // bytes; 500 data and 50 palette bytes need 595, which fits the
                            // default 4096.
                            if (pngOffset + frameLength + paletteLength + pngTrailer.length > bufferSize) {
                                bufferSize = pngOffset + frameLength + paletteLength + pngTrailer.length;
                                buffer = null;
                                buffer = new byte[bufferSize];
                            }

                            // Layout: header at 0, chunk bytes at 16, palette at 33, frame data
                            // after the palette, trailer last.
                            System.arraycopy(pngHeader, 0, buffer, 0, pngHeader.length);
                            System.arraycopy(chunkHeader, 0, buffer, pngHeader.length, chunkHeader.length);
                            System.arraycopy(palettes[paletteStream.frameTypes[i]], 0, buffer, pngOffset, paletteLength);
                            int offset = pngOffset + paletteLength;
                            inputStream2.readFully(buffer, offset, frameLength);
                            offset += frameLength;
                            System.arraycopy(pngTrailer, 0, buffer, offset, pngTrailer.length);
                            offset += pngTrailer.length;

                            // Only the first offset bytes are decoded, so leftovers from a larger
                            // earlier frame in the shared buffer are ignored.
                            paletteStream.images[i] = Image.createImage(buffer, 0, offset);
                        } else {
                            inputStream2.skipBytes(frameLength);
                        }
                    }
                } catch (IOException e) {
                    IOException exception = e;
                    e.printStackTrace();
                }
            }

            System.gc();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Drops the parsed tables but keeps images, so releaseImages frees those separately; the draw
     * methods throw if called after this.
     */
    final void release() {
        this.frameCount = 0;
        this.frameTypes = null;
        this.frameWidths = null;
        this.frameHeights = null;
        this.partIds = null;
        this.partOffsetX = null;
        this.partOffsetY = null;
        this.partFlags = null;
        this.groupSizes = null;
        this.groupStart = null;
        this.cellIndex = null;
        this.cellData = null;
        this.quads = null;
        this.values = null;
        this.valueStart = null;
    }

    final void releaseImages() {
        this.images = null;
    }

    /**
     * Returns byte 0 of quad entry valueStart[index] + offset, read as unsigned.
     */
    final int getQuadByte(int index, int offset) {
        return this.quads[this.quadIndex(index, offset)] & 255;
    }

    /**
     * Indexes at or past the table's end give 0 instead of throwing; negative ones still throw.
     */
    final int getValue(int index) {
        if (index < this.values.length) {
            return this.values[index] & 0xff;
        } else {
            return 0;
        }
    }

    /**
     * Byte 3 of a four-byte cellData entry, unsigned; cell 2 reads byte 11.
     */
    public final int getCellMode(int cellIndex) {
        return this.cellData[(cellIndex << 2) + 3] & 255;
    }

    public final int getQuadId(int frame, int cell) {
        return this.quadIndex[this.valueStart[frame] + cell];
    }

    /**
     * Byte offset of that quad entry in quads: valueStart[frame] of 5 and cell 1 give (5 + 1) * 4
     * = 24.
     */
    private int quadIndex(int frame, int cell) {
        return (this.valueStart[frame] + cell) << 2;
    }

    /**
     * Writes left, top, right and bottom of a padded box into out[0..3]: the cellData rectangle
     * named by the quad's id, placed by the quad's offset and flip bit, widened 16 pixels on the
     * left, 16 on the right and 16 at the bottom. Example: quad offset (2,3), cell at (-10,-20)
     * sized 20x30, no flip, base (100,200) gives 76, 183, 128, 229. The last three arguments are
     * not read.
     */
    final void computeBounds(int[] out, int frameIndex, int cellIndex, int baseX, int baseY, int ignored1, int ignored2, int ignored3) {
        int quadStart = this.quadIndex(frameIndex, cellIndex);
        int quadId = this.getQuadId(frameIndex, cellIndex);
        int negX = 0 - this.quads[quadStart + 1];
        int negY = 0 - this.quads[quadStart + 2];
        int quadFlags = (0 ^ this.quads[quadStart + 3]) & 15;
        int originY = negY;
        int originX = negX;
        int flags = quadFlags;
        int baseYCopy = baseY;
        int baseXCopy = baseX;
        int quadIdCopy = quadId;
        int[] outCopy = out;
        SpriteSheet spriteCopy = this;
        int i = quadIdCopy << 2;
        byte cellX = spriteCopy.cellData[i++];
        byte cellY = spriteCopy.cellData[i++];
        int cellWidth = spriteCopy.cellData[i++] & 255;
        int cellHeight = spriteCopy.cellData[i] & 255;
        // With bit 0 set the box is mirrored horizontally, so the cell's far edge is used instead
        // of its near one.
        if ((flags & 1) != 0) {
            originX += cellX + cellWidth;
        } else {
            originX -= cellX;
        }

        originY -= cellY;
        outCopy[0] = baseXCopy - originX - 16;
        outCopy[1] = baseYCopy - originY;
        outCopy[2] = outCopy[0] + cellWidth + 32;
        outCopy[3] = outCopy[1] + cellHeight + 16;
    }

    /**
     * Resolves the quad for (frameIndex, cellIndex): its id names the group to draw, bytes 1 and 2
     * give the position and byte 3 the transform that drawParts applies to every part of the
     * group.
     */
    public final void drawCell(Graphics graphics, int frameIndex, int cellIndex, int offsetX, int offsetY, GameCharacter monster) {
        int quadStart = this.quadIndex(frameIndex, cellIndex);
        int quadId = this.getQuadId(frameIndex, cellIndex);
        int drawX = this.quads[quadStart + 1];
        int drawY = this.quads[quadStart + 2];
        int flip = this.quads[quadStart + 3];

        this.drawParts(graphics, quadId, drawX, drawY, flip, offsetX, offsetY, monster);
    }

    /**
     * Draws each part of group partIndex at (x, y) plus (offsetX, offsetY), turning each part's
     * offset by the group transform flipFlags and combining it with the part's own transform.
     * Parts whose image index lies beyond the frame tables are skipped. In mode 0 the character
     * argument decides between its own frames, sheet images or nothing, so it must not be null
     * there.
     */
    final void drawParts(Graphics graphics, int partIndex, int x, int y, int flipFlags, int offsetX, int offsetY, GameCharacter monster) {
        if (partIndex > this.groupSizes.length) {
            return;
        }
        int partCount = this.groupSizes[partIndex] & 255;
        for (int i = 0; i < partCount; ++i) {
            byte rotation;
            GameCharacter monster2 = monster;
            int offsetY2 = offsetY;
            int offsetX2 = offsetX;
            int flipFlags2 = flipFlags;
            int y2 = y;
            int x2 = x;
            int i2 = i;
            int partIndex2 = partIndex;
            Graphics graphics2 = graphics;
            SpriteSheet sprite = this;
            int partIndex3 = sprite.groupStart[partIndex2] + i2;
            int frameIndex;

            if ((frameIndex = (int) sprite.partIds[partIndex3]) >= sprite.frameHeights.length) {
                continue;
            }

            // Low six bits of the flags are the part's own transform; the top two went into the id
            // at load.
            int flip = sprite.partFlags[partIndex3] & 63;

            byte offX = sprite.partOffsetX[partIndex3];
            byte offY = sprite.partOffsetY[partIndex3];
            byte w = sprite.frameWidths[frameIndex];
            byte h = sprite.frameHeights[frameIndex];
            byte rot = (byte) flipFlags2;
            byte flip2 = (byte) flip;
            byte partW = h;
            byte partH = w;
            byte oyCopy = offY;
            byte oxCopy = offX;
            sprite.offset[0] = oxCopy;
            sprite.offset[1] = oyCopy;
            byte wCopy = partH;
            byte hCopy = partW;
            rotation = rot;
            // wCopy and hCopy start as the frame's width and height and are swapped for part
            // transforms 4 to 7, the drawRegion transforms that turn the image by 90 or 270
            // degrees.
            switch (flip2) {
                case 4:
                case 5:
                case 6:
                case 7:
                    wCopy = partW;
                    hCopy = partH;
                    break;
            }

            // The four sign branches give the same results as signed formulas: with offset (ox,
            // oy) and drawn size (w, h), transform 1 gives (ox, -oy-h), 2 gives (-ox-w, oy), 3
            // (-ox-w, -oy-h), 4 (oy, ox), 5 (-oy-w, ox), 6 (oy, -ox-h), 7 (-oy-w, -ox-h); any
            // other value keeps (ox, oy). Example: ox 5, oy 3, w 10 under transform 2 gives (-15,
            // 3).
            if (oxCopy < 0 && oyCopy < 0) {
                switch (rotation) {
                    case 1:
                        sprite.offset[0] = -Math.abs(oxCopy);
                        sprite.offset[1] = Math.abs(oyCopy) - hCopy;
                        break;
                    case 2:
                        sprite.offset[0] = Math.abs(oxCopy) - wCopy;
                        sprite.offset[1] = -Math.abs(oyCopy);
                        break;
                    case 3:
                        sprite.offset[0] = Math.abs(oxCopy) - wCopy;
                        sprite.offset[1] = Math.abs(oyCopy) - hCopy;
                        break;
                    case 4:
                        sprite.offset[0] = -Math.abs(oyCopy);
                        sprite.offset[1] = -Math.abs(oxCopy);
                        break;
                    case 5:
                        sprite.offset[0] = Math.abs(oyCopy) - wCopy;
                        sprite.offset[1] = -Math.abs(oxCopy);
                        break;
                    case 6:
                        sprite.offset[0] = -Math.abs(oyCopy);
                        sprite.offset[1] = Math.abs(oxCopy) - hCopy;
                        break;
                    case 7:
                        sprite.offset[0] = Math.abs(oyCopy) - wCopy;
                        sprite.offset[1] = Math.abs(oxCopy) - hCopy;
                }
            } else if (oxCopy >= 0 && oyCopy < 0) {
                switch (rotation) {
                    case 1:
                        sprite.offset[0] = Math.abs(oxCopy);
                        sprite.offset[1] = Math.abs(oyCopy) - hCopy;
                        break;
                    case 2:
                        sprite.offset[0] = -(Math.abs(oxCopy) + wCopy);
                        sprite.offset[1] = -Math.abs(oyCopy);
                        break;
                    case 3:
                        sprite.offset[0] = -(Math.abs(oxCopy) + wCopy);
                        sprite.offset[1] = Math.abs(oyCopy) - hCopy;
                        break;
                    case 4:
                        sprite.offset[0] = -Math.abs(oyCopy);
                        sprite.offset[1] = Math.abs(oxCopy);
                        break;
                    case 5:
                        sprite.offset[0] = Math.abs(oyCopy) - wCopy;
                        sprite.offset[1] = Math.abs(oxCopy);
                        break;
                    case 6:
                        sprite.offset[0] = -Math.abs(oyCopy);
                        sprite.offset[1] = -(Math.abs(oxCopy) + hCopy);
                        break;
                    case 7:
                        sprite.offset[0] = Math.abs(oyCopy) - wCopy;
                        sprite.offset[1] = -(Math.abs(oxCopy) + hCopy);
                }
            } else if (oxCopy >= 0 && oyCopy >= 0) {
                switch (rotation) {
                    case 1:
                        sprite.offset[0] = Math.abs(oxCopy);
                        sprite.offset[1] = -(Math.abs(oyCopy) + hCopy);
                        break;
                    case 2:
                        sprite.offset[0] = -(Math.abs(oxCopy) + wCopy);
                        sprite.offset[1] = Math.abs(oyCopy);
                        break;
                    case 3:
                        sprite.offset[0] = -(Math.abs(oxCopy) + wCopy);
                        sprite.offset[1] = -(Math.abs(oyCopy) + hCopy);
                        break;
                    case 4:
                        sprite.offset[0] = Math.abs(oyCopy);
                        sprite.offset[1] = Math.abs(oxCopy);
                        break;
                    case 5:
                        sprite.offset[0] = -(Math.abs(oyCopy) + wCopy);
                        sprite.offset[1] = Math.abs(oxCopy);
                        break;
                    case 6:
                        sprite.offset[0] = Math.abs(oyCopy);
                        sprite.offset[1] = -(Math.abs(oxCopy) + hCopy);
                        break;
                    case 7:
                        sprite.offset[0] = -(Math.abs(oyCopy) + wCopy);
                        sprite.offset[1] = -(Math.abs(oxCopy) + hCopy);
                }
            } else if (oxCopy < 0 && oyCopy >= 0) {
                switch (rotation) {
                    case 1:
                        sprite.offset[0] = -Math.abs(oxCopy);
                        sprite.offset[1] = -(Math.abs(oyCopy) + hCopy);
                        break;
                    case 2:
                        sprite.offset[0] = Math.abs(oxCopy) - wCopy;
                        sprite.offset[1] = Math.abs(oyCopy);
                        break;
                    case 3:
                        sprite.offset[0] = Math.abs(oxCopy) - wCopy;
                        sprite.offset[1] = -(Math.abs(oyCopy) + hCopy);
                        break;
                    case 4:
                        sprite.offset[0] = Math.abs(oyCopy);
                        sprite.offset[1] = -Math.abs(oxCopy);
                        break;
                    case 5:
                        sprite.offset[0] = -(Math.abs(oyCopy) + wCopy);
                        sprite.offset[1] = -Math.abs(oxCopy);
                        break;
                    case 6:
                        sprite.offset[0] = Math.abs(oyCopy);
                        sprite.offset[1] = Math.abs(oxCopy) - hCopy;
                        break;
                    case 7:
                        sprite.offset[0] = -(Math.abs(oyCopy) + wCopy);
                        sprite.offset[1] = Math.abs(oxCopy) - hCopy;
                }
            }

            // Turned offset plus the group position; offsetX and offsetY are added only at draw
            // time.
            int ox = sprite.offset[0] + x2;
            int oy = sprite.offset[1] + y2;
            int flipMode = flipFlags2;

            // A part transform of 0 uses the group's value as is. Otherwise group values 1 and 2
            // combine with the part transform by this table, as group 1/group 2: part 1 gives 0/3,
            // 2 gives 3/0, 3 gives 2/1, 4 gives 6/5, 5 gives 7/4, 6 gives 4/7, 7 gives 5/6; any
            // other group value keeps the part's own transform.
            if (flip2 != 0) {
                flipMode = flip;
                if (flip2 == 5) {
                    if (flipFlags2 == 2) {
                        flipMode = 4;
                    } else if (flipFlags2 == 1) {
                        flipMode = 7;
                    }
                } else if (flip2 != 3) {
                    if (flip2 == 6) {
                        if (flipFlags2 == 2) {
                            flipMode = 7;
                        } else if (flipFlags2 == 1) {
                            flipMode = 4;
                        }
                    } else if (flip2 != 2) {
                        if (flip2 == 7) {
                            if (flipFlags2 == 2) {
                                flipMode = 6;
                            } else if (flipFlags2 == 1) {
                                flipMode = 5;
                            }
                        } else if (flip2 != 1) {
                            if (flip2 == 4) {
                                if (flipFlags2 == 2) {
                                    flipMode = 5;
                                } else if (flipFlags2 == 1) {
                                    flipMode = 6;
                                }
                            }
                        } else if (flipFlags2 != 2) {
                            if (flipFlags2 == 1) {
                                flipMode = 0;
                            }
                        } else {
                            flipMode = 3;
                        }
                    } else if (flipFlags2 != 2) {
                        if (flipFlags2 == 1) {
                            flipMode = 3;
                        }
                    } else {
                        flipMode = 0;
                    }
                } else if (flipFlags2 != 2) {
                    if (flipFlags2 == 1) {
                        flipMode = 2;
                    }
                } else {
                    flipMode = 1;
                }
            }

            if (sprite.mode == 0) {
                byte mode = sprite.frameTypes[frameIndex];
                byte level;
                // Rank-1 characters that are not mounted are drawn 6 pixels lower.
                if ((level = monster2.getRank()) == 1 && !monster2.mounted) {
                    oy += 6;
                }

                int rangeIndex;
                // Frame types that map to a character frame range draw the character's own image
                // at this frame's position within the range; a null anywhere along that path skips
                // the part.
                if ((rangeIndex = GameCharacter.toFrameIndex(mode)) != -1) {
                    int index = frameIndex - GameCharacter.FRAME_RANGES[rangeIndex][0];
                    if (monster2.frames != null && monster2.frames[rangeIndex] != null && monster2.frames[rangeIndex][index] != null) {
                        int frameWidth = monster2.frames[rangeIndex][index].getWidth();
                        int frameHeight = monster2.frames[rangeIndex][index].getHeight();
                        graphics2.drawRegion(monster2.frames[rangeIndex][index], 0, 0, frameWidth, frameHeight, flipMode, ox + offsetX2, oy + offsetY2, 0);
                    }
                } else if (mode != 7 || level == 3) {
                    if (mode != 8) {
                        int width = sprite.images[frameIndex].getWidth();
                        graphics2.drawRegion(sprite.images[frameIndex], 0, 0, width, sprite.images[frameIndex].getHeight(), flipMode, ox + offsetX2, oy + offsetY2, 0);
                    } else if (level == 1 && monster2.tier == 0) {
                        int width = sprite.images[frameIndex].getWidth();
                        graphics2.drawRegion(sprite.images[frameIndex], 0, 0, width, sprite.images[frameIndex].getHeight(), flipMode, ox + offsetX2, oy + offsetY2, 0);
                    }
                }
            } else {
                // Outside mode 0 the draw size comes from the frame tables rather than from the
                // image.
                int frameWidth = sprite.frameWidths[frameIndex] & 255;
                int frameHeight = sprite.frameHeights[frameIndex] & 255;
                graphics2.drawRegion(sprite.images[frameIndex], 0, 0, frameWidth, frameHeight, flipMode, ox + offsetX2, oy + offsetY2, 0);
            }
        }
    }

    /**
     * Draws group partIndex at (x, y) using only mirror bits: bit 0 of flipFlags mirrors
     * horizontally and bit 1 vertically. A part with flag bit 16 names another group and is drawn
     * by recursion with the combined flags; every other part draws one frame image.
     */
    final void drawPartsPlain(Graphics graphics, int partIndex, int x, int y, int flipFlags) {
        if (partIndex > this.groupSizes.length) {
            return;
        }
        int partCount = this.groupSizes[partIndex] & 255;
        for (int i = 0; i < partCount; ++i) {
            int x2 = x;
            int y2 = y;
            int flipFlags2 = flipFlags;
            int i2 = i;
            int partIndex2 = partIndex;
            Graphics graphics2 = graphics;
            SpriteSheet sprite = this;
            int partIndex3 = sprite.groupStart[partIndex2] + i2;
            int x3;
            // Mirroring negates the part offset and later subtracts the frame size, so with x 100,
            // offset 5, width 20 and bit 0 set the image spans 75 to 95, the mirror of 105 to 125.
            if ((flipFlags2 & 1) != 0) {
                x3 = x2 - sprite.partOffsetX[partIndex3];
            } else {
                x3 = x2 + sprite.partOffsetX[partIndex3];
            }
            int y3;
            if ((flipFlags2 & 2) != 0) {
                y3 = y2 - sprite.partOffsetY[partIndex3];
            } else {
                y3 = y2 + sprite.partOffsetY[partIndex3];
            }
            int imageIndex = sprite.partIds[partIndex3];
            int flip = sprite.partFlags[partIndex3] & 255;
            if ((flip & 16) != 0) {
                // Combined flags XOR the low four bits with the part's and take the high four bits
                // from the part, so two mirrors on the same axis cancel.
                sprite.drawPartsPlain(graphics2, imageIndex, x3, y3, flipFlags2 ^ flip & 15 | flip & 240);
                continue;
            }
            if (imageIndex > sprite.frameWidths.length) {
                continue;
            }
            if ((flipFlags2 & 1) != 0) {
                x3 -= sprite.frameWidths[imageIndex] & 255;
            }
            if ((flipFlags2 & 2) != 0) {
                y3 -= sprite.frameHeights[imageIndex] & 255;
            }
            int flip2 = flipFlags2 ^ flip & 15 | flip & 240;
            int y4 = y3;
            int x4 = x3;
            int j = imageIndex;
            Graphics graphics3 = graphics2;
            SpriteSheet sprite2 = sprite;
            int width = sprite2.frameWidths[j] & 255;
            int height = sprite2.frameHeights[j] & 255;
            // Zero-size frames and a sheet without images draw nothing.
            if (width > 0 && height > 0 && sprite2.images != null) {
                Image image = sprite2.images[j];
                // Bits 0 and 1 of the combined flags pick the drawRegion transform: bit 0 alone
                // gives 2, bit 1 alone gives 1, both give 3, neither gives 0.
                if ((flip2 & 1) != 0) {
                    if ((flip2 & 2) != 0) {
                        graphics3.drawRegion(image, 0, 0, width, height, 3, x4, y4, 0);
                    } else {
                        graphics3.drawRegion(image, 0, 0, width, height, 2, x4, y4, 0);
                    }
                } else if ((flip2 & 2) != 0) {
                    graphics3.drawRegion(image, 0, 0, width, height, 1, x4, y4, 0);
                } else {
                    graphics3.drawRegion(image, 0, 0, width, height, 0, x4, y4, 0);
                }
            }
        }
    }
}
