/*
 * Holds the loaded sprite types in parallel per-slot tables: an image bank, a packed-image slot, a
 * frame table, an action table, a name and an id. A caller sets the path with init, sizes the
 * tables with allocate, then fills slots with loadSprite, usually at a slot found by findFreeSlot.
 * The getters and drawSprite then read the byte tables. clearSprites and release undo this. Every
 * table is static, so all callers share one set of types.
 */
package com.se.game;

import com.se.base.ImageBank;
import com.se.base.Painter;
import com.se.base.StreamReader;

public final class SpriteTypeList {
    /**
     * Per slot: a little-endian 16-bit frame count, then 3 bytes per frame (16-bit offset, part
     * count). At each offset sit that frame's 7-byte part records followed by 8 more bytes.
     */
    private static byte[][] frameTable = null;
    /**
     * Per slot: a little-endian 16-bit action count, then 8 bytes per action (16-bit offset, five
     * bytes from the file, frame count). At each offset sit that action's 12-byte frame records.
     */
    private static byte[][] actionTable = null;
    /**
     * Scratch buffers returned by the getters. Each call overwrites the same array, so a caller
     * must copy the bytes before calling the same getter again.
     */
    private static byte[] entryBuf8;
    private static byte[] frameBuf12;
    private static ImageBank[] images = null;
    /**
     * Packed-data position for slots whose images decode on demand, or -1 once a slot loads its
     * images straight from file.
     */
    private static byte[] imageSlots = null;
    private static String[] typeNames = null;
    /**
     * The value 1000 marks a free slot; findFreeSlot and clearSprites rely on it.
     */
    private static short[] typeIds = null;
    private static byte[] frameBuf8;
    private static int startIndex = 0;
    /**
     * Ids whose images go through the packed-data path in loadSprite. While this is null, no id
     * counts as preloaded.
     */
    private static short[] preloadIds;
    public static String basePath;

    protected SpriteTypeList() {
    }

    /**
     * Must run before loadSprite or any getter, because the scratch buffers and basePath are only
     * set here.
     */
    protected static void init(String path) {
        basePath = path;
        entryBuf8 = new byte[8];
        frameBuf12 = new byte[12];
        frameBuf8 = new byte[8];
    }

    /**
     * Clears every slot, including those below startIndex, then drops all tables. init and
     * allocate must run again before further use.
     */
    protected static void release() {
        clearSprites(true);
        frameTable = null;
        actionTable = null;
        images = null;
        imageSlots = null;
        typeNames = null;
        typeIds = null;
        preloadIds = null;
        entryBuf8 = null;
        frameBuf12 = null;
        frameBuf8 = null;
        basePath = null;
        System.gc();
    }

    /**
     * Linear search; returns false when preloadIds is null.
     */
    private static boolean isPreloaded(short id) {
        boolean found = false;
        if (null != preloadIds) {
            for (int i = 0; i < preloadIds.length; ++i) {
                if (preloadIds[i] == id) {
                    return true;
                }
            }
        }

        return found;
    }

    /**
     * Slots below start are kept by clearSprites(false), so they act as a fixed block that
     * survives partial clears.
     */
    protected static void allocate(int count, int start) {
        try {
            startIndex = start;
            images = new ImageBank[count];
            imageSlots = new byte[count];
            frameTable = new byte[count][];
            actionTable = new byte[count][];
            typeNames = new String[count];
            typeIds = new short[count];

            // A new slot starts free; without this loop typeIds would read 0 and findFreeSlot
            // would find nothing.
            for (int i = 0; i < typeIds.length; ++i) {
                typeIds[i] = 1000;
            }
        } catch (Exception e) {
            (new StringBuffer()).append("NewSpriteTypeList Err: ").append(e.toString()).toString();
        }

    }

    /**
     * With all false only slots from startIndex up are emptied; with true every slot is emptied.
     * Either way each emptied slot returns to typeId 1000.
     */
    protected static void clearSprites(boolean all) {
        try {
            if (images != null) {
                if (!all) {
                    for (int i = startIndex; i < images.length; ++i) {
                        frameTable[i] = null;
                        actionTable[i] = null;
                        typeNames[i] = null;
                        typeIds[i] = 1000;
                        if (images[i] != null) {
                            images[i].unload();
                            images[i] = null;
                            // Packed data is released only for slots that loaded through the
                            // packed path, since file-loaded slots store -1.
                            if (imageSlots[i] != -1) {
                                ImageBank.releasePackedData(imageSlots[i]);
                                imageSlots[i] = -1;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < images.length; ++i) {
                        frameTable[i] = null;
                        actionTable[i] = null;
                        typeNames[i] = null;
                        typeIds[i] = 1000;
                        if (images[i] != null) {
                            images[i].unload();
                            images[i] = null;
                            if (imageSlots[i] != -1) {
                                ImageBank.releasePackedData(imageSlots[i]);
                                imageSlots[i] = -1;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            (new StringBuffer()).append("DestoryCharacterData Err: ").append(e.toString()).toString();
        }

    }

    /**
     * Loads one type into the given slot unless the id is already loaded in any slot or the slot
     * already holds images. Exceptions end the load quietly.
     */
    protected static void loadSprite(short id, String name, int slot) {
        try {
            if (findIdIndex(id) != -1) {
                return;
            }

            if (images[slot] != null) {
                (new StringBuffer()).append("LoadCharacterData Err: SpriteImg[").append(slot).append("] is not empty").toString();
                return;
            }

            // Preloaded types only reserve image space here. packed[1] sizes the bank and
            // packed[0] is kept for the on-demand decode in drawSprite.
            if (isPreloaded(id)) {
                int[] packed = ImageBank.loadPackedData((new StringBuffer()).append(name).append(".dat").toString());
                images[slot] = new ImageBank();
                images[slot].allocateImages(packed[1]);
                imageSlots[slot] = (byte) packed[0];
                (new StringBuffer()).append("Load Image into memory, Count=").append(packed[1]).append(" ,Position Index=").append(packed[0]).append(" ,a_Index=").append(slot).toString();
            } else {
                // The .dat name is used as given, while the .frm and .act files below are prefixed
                // with basePath.
                images[slot] = ImageBank.fromFile((new StringBuffer()).append(name).append(".dat").toString());
                imageSlots[slot] = -1;
            }

            // typeNames and typeIds are written last, after both tables have loaded.
            frameTable[slot] = loadFrames((new StringBuffer()).append(basePath).append(name).append(".frm").toString());
            actionTable[slot] = loadActions((new StringBuffer()).append(basePath).append(name).append(".act").toString());
            typeNames[slot] = name;
            typeIds[slot] = id;
        } catch (Exception e) {
            (new StringBuffer()).append("LoadCharacterData Err").append(e.toString()).append("FileName: ").append(name).toString();
            return;
        }

    }

    protected static int getStartIndex() {
        return startIndex;
    }

    /**
     * Returns the first free slot at or after from, or -1 when none is free.
     */
    protected static int findFreeSlot(int from) {
        int result = -1;

        for (int i = from; i < images.length; ++i) {
            if (typeIds[i] == 1000) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Exact, case-sensitive match on the stored name; empty slots hold null and never match. name
     * must not be null. Returns -1 when not found.
     */
    protected static byte findTypeIndex(String name) {
        byte result = -1;
        int i = 0;

        while (true) {
            if (i < typeNames.length) {
                if (!name.equals(typeNames[i])) {
                    ++i;
                    continue;
                }

                result = (byte) i;
            }

            return result;
        }
    }

    /**
     * Returns the first slot holding id, with the value 999 never matched, or -1.
     */
    private static byte findIdIndex(short id) {
        byte result = -1;

        for (int i = 0; i < typeIds.length; ++i) {
            if (typeIds[i] == id && typeIds[i] != 999) {
                result = (byte) i;
                break;
            }
        }

        return result;
    }

    /**
     * Builds an 8-byte entry: the frame-record offset split back into low and high bytes, then the
     * five file bytes and the frame count. The offset in bytes 0 and 1 is what getActionFrame
     * expects.
     */
    protected static byte[] getActionEntry(int type, int action) {
        short offset = (short) (actionTable[type][action * 8 + 2] & 0xff | actionTable[type][action * 8 + 3] << 8);
        entryBuf8[0] = (byte) (offset << 8 >> 8 & 0xff);
        entryBuf8[1] = (byte) (offset >> 8 & 0xff);
        System.arraycopy(actionTable[type], action * 8 + 4, entryBuf8, 2, 6);
        return entryBuf8;
    }

    /**
     * Copies the 12-byte record for frame number frame, found at offset + frame * 12 in the action
     * table.
     */
    protected static byte[] getActionFrame(int type, int frame, short offset) {
        System.arraycopy(actionTable[type], (short) (offset + frame * 12), frameBuf12, 0, 12);
        return frameBuf12;
    }

    /**
     * Returns the 8 bytes that follow the part records of a frame. For a frame with 2 parts at
     * offset 20, that is bytes 34 to 41.
     */
    protected static byte[] getFrameInfo(int type, int frame) {
        // Frame numbers arrive as signed bytes, so -1 maps to 255 and frames 128 to 255 stay
        // reachable.
        int frameIndex = frame < 0 ? frame + 256 : frame;
        short offset = (short) (frameTable[type][frameIndex * 3 + 2] & 0xff | frameTable[type][frameIndex * 3 + 3] << 8);
        byte partCount = frameTable[type][frameIndex * 3 + 4];
        System.arraycopy(frameTable[type], offset + partCount * 7, frameBuf8, 0, 8);
        return frameBuf8;
    }

    /**
     * Draws each part of a frame relative to the world point, converted to screen space by TileMap
     * and clipped to the view. With flipped set, parts are mirrored around screenX.
     */
    protected static void drawSprite(Painter painter, int x, int y, int type, int frame, boolean flipped) {
        int screenX = TileMap.screenX(x);
        int screenY = TileMap.screenY(y);
        frame = frame < 0 ? frame + 256 : frame;
        short partOffset = (short) (frameTable[type][frame * 3 + 2] & 0xff | frameTable[type][frame * 3 + 3] << 8);
        byte partCount = frameTable[type][frame * 3 + 4];
        painter.setClip(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());

        for (byte part = 0; part < partCount; ++part) {
            short imageIndex = (short) (frameTable[type][partOffset + part * 7] & 0xff | frameTable[type][partOffset + part * 7 + 1] << 8);
            short offsetX = (short) (frameTable[type][partOffset + part * 7 + 2] & 0xff | frameTable[type][partOffset + part * 7 + 3] << 8);
            short offsetY = (short) (frameTable[type][partOffset + part * 7 + 4] & 0xff | frameTable[type][partOffset + part * 7 + 5] << 8);
            byte transform = frameTable[type][partOffset + part * 7 + 6];
            // Images of preloaded types decode on the first draw that needs them.
            if (images[type].isImageMissing(imageIndex)) {
                images[type].decodePackedFrame(imageSlots[type], imageIndex);
            }

            int drawX;
            int drawY;
            int width;
            int height;
            if (flipped) {
                // Mirroring puts the part's right edge at screenX - offsetX. With screenX 100,
                // offsetX 10 and width 30, drawX is 60, so the part covers 60 to 90 where
                // unflipped it would cover 110 to 140.
                drawX = screenX - offsetX - images[type].getWidthAt(imageIndex);
                drawY = screenY + offsetY;
                width = images[type].getWidthAt(imageIndex);
                height = images[type].getHeightAt(imageIndex);
                // Parts lying wholly outside the view are skipped before any draw call.
                if (drawX + width < 0 || drawX > TileMap.getViewWidth() || drawY + height < 0 || drawY > TileMap.getViewHeight()) {
                    continue;
                }

                // Flipping swaps which call each transform gets: 0 and 1 trade places, and so do 2
                // and 3. Any other transform value draws nothing.
                switch (transform) {
                case 0:
                    painter.drawFrameAnchored(images[type], imageIndex, drawX, drawY, 20, 2);
                    break;
                case 1:
                    painter.drawFrame(images[type], imageIndex, drawX, drawY, 20);
                    break;
                case 2:
                    painter.drawFrameAnchored(images[type], imageIndex, drawX, drawY, 20, 3);
                    break;
                case 3:
                    painter.drawFrameAnchored(images[type], imageIndex, drawX, drawY, 20, 1);
                }
            } else {
                drawX = screenX + offsetX;
                drawY = screenY + offsetY;
                width = images[type].getWidthAt(imageIndex);
                height = images[type].getHeightAt(imageIndex);
                if (drawX + width < 0 || drawX > TileMap.getViewWidth() || drawY + height < 0 || drawY > TileMap.getViewHeight()) {
                    continue;
                }

                switch (transform) {
                case 0:
                    painter.drawFrame(images[type], imageIndex, drawX, drawY, 20);
                    break;
                case 1:
                    painter.drawFrameAnchored(images[type], imageIndex, drawX, drawY, 20, 2);
                    break;
                case 2:
                    painter.drawFrameAnchored(images[type], imageIndex, drawX, drawY, 20, 1);
                    break;
                case 3:
                    painter.drawFrameAnchored(images[type], imageIndex, drawX, drawY, 20, 3);
                }
            }
        }

    }

    // Reads the file twice: once to size the buffer, once to fill it.
    private static byte[] loadFrames(String path) {
        byte[] data = null;
        byte[] header = new byte[2];
        StreamReader reader = new StreamReader();

        try {
            reader.open(path);
            reader.skipBytes(20);
            short count;
            // First pass: 2 count bytes plus 3 index bytes per frame, then each frame's parts * 7
            // + 8 bytes. Two frames with 1 and 3 parts give 8 + 15 + 29 = 52 bytes.
            short size = (short) ((count = reader.readShort()) * 3 + 2);

            for (int i = 0; i < count; ++i) {
                short parts = reader.readUnsignedByte();
                size = (short) (size + parts * 7 + 8);
                reader.skipBytes(parts * 7 + 8);
            }

            reader.close();
            reader.open(path);
            data = new byte[size];
            reader.skipBytes(20);
            header[0] = reader.readByte();
            header[1] = reader.readByte();
            // The count is rebuilt as little-endian from the two raw bytes, which are also copied
            // to the table head.
            short frameCount = (short) (header[1] << 8 | header[0] & 0xff);
            data[0] = header[0];
            data[1] = header[1];
            // Frame data starts right after the index; each frame's offset is recorded before its
            // bytes are read in.
            short offset = (short) (frameCount * 3 + 2);

            for (int i = 0; i < frameCount; ++i) {
                short parts = reader.readUnsignedByte();
                data[i * 3 + 2] = (byte) (offset << 8 >> 8 & 0xff);
                data[i * 3 + 3] = (byte) (offset >> 8 & 0xff);
                data[i * 3 + 4] = (byte) parts;
                // Copies the part records and the trailing 8 bytes straight into the table at the
                // current offset.
                reader.readBytes(data, offset, parts * 7 + 8);
                offset = (short) (offset + parts * 7 + 8);
            }

            reader.close();
        } catch (Exception e) {
            (new StringBuffer()).append("LoadFrames Err: ").append(e.toString()).append(path).toString();
            try {
                reader.close();
            } catch (Exception closeError) {
            }
        }

        return data;
    }

    // Reads the file twice: once to size the buffer, once to fill it, keeping every other byte of each frame record.
    private static byte[] loadActions(String path) {
        byte[] data = null;
        byte[] header = new byte[2];
        StreamReader reader = new StreamReader();

        try {
            reader.open(path);
            reader.skipBytes(20);
            short count;
            // Each action takes 8 index bytes plus 12 stored bytes per frame. In the file each
            // action has 20 skipped bytes, a frame count, 5 more bytes, then 22 bytes per frame.
            short size = (short) ((count = reader.readShort()) * 8 + 2);

            for (int i = 0; i < count; ++i) {
                reader.skipBytes(20);
                short frames = reader.readUnsignedByte();
                size += frames * 12;
                // Skips the 5 action bytes and the 22-byte frame records.
                reader.skipBytes(frames * 22 + 5);
            }

            reader.close();
            reader.open(path);
            data = new byte[size];
            reader.skipBytes(20);
            header[0] = reader.readByte();
            header[1] = reader.readByte();
            short actionCount = (short) (header[1] << 8 | header[0] & 0xff);
            data[0] = header[0];
            data[1] = header[1];
            short offset = (short) (actionCount * 8 + 2);

            for (int i = 0; i < actionCount; ++i) {
                reader.skipBytes(20);
                short frames = reader.readUnsignedByte();
                // The 5 bytes read next land in index bytes 2 to 6, and the frame count goes in
                // the last index byte.
                data[i * 8 + 2] = (byte) (offset << 8 >> 8 & 0xff);
                data[i * 8 + 3] = (byte) (offset >> 8 & 0xff);
                reader.readBytes(data, i * 8 + 4, 5);
                data[i * 8 + 9] = (byte) frames;

                for (int j = 0; j < frames; ++j) {
                    // Of each 22-byte file record, the first three bytes are kept. Then one byte
                    // is dropped and the remaining 18 alternate kept and dropped, leaving 12
                    // bytes.
                    data[offset + j * 12] = reader.readByte();
                    data[offset + j * 12 + 1] = reader.readByte();
                    data[offset + j * 12 + 2] = reader.readByte();
                    reader.readByte();
                    data[offset + j * 12 + 3] = reader.readByte();
                    reader.readByte();
                    data[offset + j * 12 + 4] = reader.readByte();
                    reader.readByte();
                    data[offset + j * 12 + 5] = reader.readByte();
                    reader.readByte();
                    data[offset + j * 12 + 6] = reader.readByte();
                    reader.readByte();
                    data[offset + j * 12 + 7] = reader.readByte();
                    reader.readByte();
                    data[offset + j * 12 + 8] = reader.readByte();
                    reader.readByte();
                    data[offset + j * 12 + 9] = reader.readByte();
                    reader.readByte();
                    data[offset + j * 12 + 10] = reader.readByte();
                    reader.readByte();
                    data[offset + j * 12 + 11] = reader.readByte();
                    reader.readByte();
                }

                offset += frames * 12;
            }

            reader.close();
        } catch (Exception e) {
            (new StringBuffer()).append("LoadAction Err: ").append(e.toString()).append(path).toString();
            try {
                reader.close();
            } catch (Exception closeError) {
            }
        }

        return data;
    }
}
