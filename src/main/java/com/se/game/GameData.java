package com.se.game;

import com.se.base.ByteUtil;
import com.se.base.ImageBank;
import com.se.base.StreamReader;
import java.io.IOException;

public final class GameData {
    public static SceneLoader scene;
    public static TileMap tileMap;
    public static SpriteWorld map;
    public static SlotIndex slotIndex;
    public static boolean slotIndexEnabled = false;
    public static String gameFileName = "game.dat";
    public static String objectFileName = "object.dat";
    public static boolean[] indexedLayers;
    public static byte playerLayer = 0;
    public static byte playerSlot = 0;
    static short resourceCount;
    static byte[] resourceIds;
    static byte[] loadFlags;
    public static byte[] spriteSlots;
    static String[] resourceNames;
    public static byte[] attributeCounts;
    static byte[] cellCounts;
    public static short[] offsetX;
    public static short[] offsetY;
    public static short[] widths;
    public static short[] heights;
    public static byte[][] variants;
    public static short[][] attributeData;
    public static byte[][] stateActions;
    public static byte[][] behaviors;
    public static byte[][] nextStates;
    public static short[][] collisionFlags;
    public static byte[][] lookupTable;
    public static byte MODE_SOLID = 1;
    public static byte MODE_ONE_WAY = 2;
    public static byte MODE_BLOCK = 3;
    public static byte[][] actionTable;
    public static final int ACTION_EVENT = 0, ITEM_EVENT = 1, CYCLE_EVENT = 2;
    public static int configFlags;
    public static boolean rotationsEnabled = true;
    public static boolean paused = false;
    public static boolean mirrorEnabled = true;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int halfWidth = 120;
    public static int halfHeight = 160;
    /**
     * primaryKey and secondaryKey hold indices into keyCodes, not raw key codes; loadConfig sets
     * them through keyToIndex.
     */
    public static byte primaryKey = 12;
    public static byte secondaryKey = 13;
    /**
     * Indices 0-13 are the directly mapped keys; 14-18 are alternate codes that keyToIndex maps
     * back onto 0-4 when rotationsEnabled is set.
     */
    public static byte[] keyCodes = {1, 6, 2, 5, 8, 48, 49, 51, 55, 57, 42, 35, -6, -7, 50, 56, 52, 54, 53};

    /**
     * Reads, in file order: width, height, a flag byte, 19 key codes, then the raw codes for
     * primaryKey and secondaryKey. The flags and key table must be set before keyToIndex converts
     * those last two.
     */
    private static void loadConfig() throws IOException {
        StreamReader reader;
        (reader = new StreamReader()).open("/gd/config.dat");
        setScreenSize(reader.readCompact(), reader.readCompact());
        configFlags = reader.readByte();
        rotationsEnabled = (configFlags & 1) == 1;
        mirrorEnabled = (configFlags & 2) == 2;
        keyCodes = new byte[19];
        keyCodes = reader.readBytes(keyCodes, 0, 19);
        primaryKey = (byte)keyToIndex(reader.readByte());
        secondaryKey = (byte)keyToIndex(reader.readByte());
        reader.close();
    }

    private static void releaseKeyCodes() {
        keyCodes = null;
    }

    /**
     * Halves round down, e.g. a width of 241 gives halfWidth 120.
     */
    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
    }

    // Returns the index of the key code in keyCodes, or 125 if it is not mapped.
    public static int keyToIndex(int keyCode) {
        int limit;
        if(rotationsEnabled) {
            // With rotations on, codes at 14-18 alias indices 0-4 and are checked first; with the
            // default table, code 50 returns 0, the same as code 1. Those five slots are then left
            // out of the main scan.
            for(int index = 14; index <= 18; ++index) {
                if(keyCodes[index] == keyCode) {
                    return index - 14;
                }
            }

            limit = 14;
        } else {
            limit = 19;
        }

        // Entries are bytes, so a key code outside -128..127 never matches and yields 125.
        for(int index = 0; index < limit; ++index) {
            if(keyCodes[index] == keyCode) {
                return index;
            }
        }

        return 125;
    }

    /**
     * lookupTable is indexed by sprite state, then key index. A stored value n > 0 selects action
     * row n - 1, and 0 means no action. The action runs only if the event type equals its byte 0.
     */
    public static void applyKeyRule(int eventType, int keyIndex, int layer, int index) {
        if(lookupTable != null && keyIndex >= 0 && keyIndex < 19 && keyIndex != 125) {
            byte state = map.getState(layer, index);
            if(state < lookupTable.length && lookupTable[state] != null && lookupTable[state][keyIndex] > 0) {
                int action = lookupTable[state][keyIndex] - 1;
                if(eventType == actionTable[action][0]) {
                    // Byte 1 packs: bits 2-4 aux value + 1, bits 0-1 state operation, bits 5-6 step operation.
                    int mode;
                    // The aux change comes first, so a state change below keeps the new aux.
                    // Example: byte 1 = 37 sets aux 0 (field 1), takes the state from byte 2 (op
                    // 1) and sets step x from byte 3 (op 1).
                    if((mode = actionTable[action][1] >> 2 & 7) > 0) {
                        map.setAux(layer, index, (byte)(mode - 1));
                    }

                    // Op 1 changes the state now; op 2 only stores a value that onActionEnd later
                    // applies as the state.
                    if((mode = actionTable[action][1] & 3) == 1) {
                        map.setStateKeepAux(layer, index, actionTable[action][2]);
                    } else if(mode == 2) {
                        map.setNextState(layer, index, actionTable[action][2]);
                    }

                    if((mode = actionTable[action][1] >> 5 & 3) == 1) {
                        map.setStepX(layer, index, actionTable[action][3]);
                    } else if(mode == 2) {
                        map.setStepY(layer, index, actionTable[action][4]);
                    } else if(mode == 3) {
                        map.setStep(layer, index, actionTable[action][3], actionTable[action][4]);
                    }

                }
            }
        }
    }

    /**
     * Counts are signed bytes, so there are at most 127 states and 127 actions. A state whose
     * present byte is not 1 keeps a null row and has no rules. Each action row is 5 bytes: event
     * type, packed ops, state value, step x, step y.
     */
    private static void loadKeyRules(StreamReader reader) throws IOException {
        byte ruleCount;
        lookupTable = new byte[ruleCount = reader.readByte()][];

        for(int i = 0; i < ruleCount; ++i) {
            if(reader.readByte() == 1) {
                lookupTable[i] = new byte[19];
                lookupTable[i] = reader.readBytes(lookupTable[i], 0, 19);
            }
        }

        byte actionCount;
        actionTable = new byte[actionCount = reader.readByte()][5];

        for(int i = 0; i < actionCount; ++i) {
            actionTable[i] = reader.readBytes(actionTable[i], 0, 5);
        }

    }

    /**
     * Order matters: loadConfig fills the key table and flags, and the map, scene and tile map
     * objects exist before the game file is read. The reads below must follow the file's byte
     * layout exactly.
     */
    public static void loadGame() throws IOException {
        loadConfig();
        ImageBank.loadPalette("pt.plte");
        map = new SpriteWorld();
        scene = new SceneLoader();
        tileMap = new TileMap();
        SpriteTypeList.init("/sp/");
        StreamReader reader;
        (reader = new StreamReader()).open(new StringBuffer().append("/gd/").append(gameFileName).toString());
        SpriteTypeList.allocate(reader.readByte(), reader.readByte());
        map.allocateMap(reader.readByte());
        slotIndexEnabled = reader.readByte() == 1;
        if(slotIndexEnabled) {
            slotIndex = new SlotIndex();
            // Capacity is the product of two bytes from the file.
            slotIndex.allocate(reader.readByte() * reader.readByte());
            indexedLayers = new boolean[map.getSize()];
        }

        for(int layer = 0; layer < map.getSize(); ++layer) {
            // The length is read unsigned, so a layer holds up to 255 entries. Every layer is
            // pinned.
            map.allocateRow(layer, reader.readUnsignedByte());
            map.setPinned(layer, true);
            if(slotIndexEnabled) {
                indexedLayers[layer] = reader.readByte() == 1;
            }
        }

        map.setPaintLag(reader.readByte());
        // Two bytes are skipped to stay aligned with the file layout.
        reader.readByte();
        reader.readByte();
        Collision.loadTileFlags(reader);
        reader.close();
    }

    /**
     * clearResources must run before map.releaseMap: releaseMap calls ResourceRegistry.releaseAll,
     * which nulls the unit type array that releaseResource still uses. keyCodes stays null until
     * loadGame runs loadConfig again, so keyToIndex must not be called in between.
     */
    public static void unloadGame() {
        if(slotIndexEnabled) {
            slotIndex.release();
            slotIndex = null;
        }

        scene = null;
        SpriteTypeList.release();
        clearResources();
        tileMap.recycle();
        tileMap = null;
        map.releaseMap();
        map = null;
        ImageBank.clearPalettes();
        releaseKeyCodes();
    }

    /**
     * A sprite type already loaded under the same name is shared. Otherwise bit 0 of loadFlags
     * sets where the free-slot search starts: clear (scene resource) from SpriteTypeList's start
     * index, set (resident resource) from 0.
     */
    private static void loadResource(int resource) {
        byte slot;
        if((slot = SpriteTypeList.findTypeIndex(resourceNames[resource])) == -1) {
            if((loadFlags[resource] & 1) == 0) {
                spriteSlots[resource] = (byte)SpriteTypeList.findFreeSlot(SpriteTypeList.getStartIndex());
                SpriteTypeList.loadSprite((short)resource, resourceNames[resource], spriteSlots[resource]);
                new StringBuffer().append("加载场景资源 ").append(resourceNames[resource]).append(",").append(spriteSlots[resource]).toString();
            } else if((loadFlags[resource] & 1) == 1) {
                spriteSlots[resource] = (byte)SpriteTypeList.findFreeSlot(0);
                SpriteTypeList.loadSprite((short)resource, resourceNames[resource], spriteSlots[resource]);
                new StringBuffer().append("加载常驻资源 ").append(resourceNames[resource]).append(",").append(spriteSlots[resource]).toString();
            }
        } else {
            spriteSlots[resource] = (byte)slot;
        }

    }

    /**
     * Stream layout per resource: attributeCounts shorts of attribute data, then for each cell the
     * action, behavior, next state and variant bytes and a collision flags short, then the unit
     * type. Cells are indexed by sprite state.
     */
    static void loadResourceData(StreamReader reader, int resource) throws IOException {
        loadResource(resource);
        if(attributeCounts[resource] > 0) {
            attributeData[resource] = new short[attributeCounts[resource]];

            for(int i = 0; i < attributeCounts[resource]; ++i) {
                attributeData[resource][i] = reader.readShort();
            }
        }

        stateActions[resource] = new byte[cellCounts[resource]];
        behaviors[resource] = new byte[cellCounts[resource]];
        nextStates[resource] = new byte[cellCounts[resource]];
        collisionFlags[resource] = new short[cellCounts[resource]];
        variants[resource] = new byte[cellCounts[resource]];

        for(int cell = 0; cell < cellCounts[resource]; ++cell) {
            stateActions[resource][cell] = reader.readByte();
            behaviors[resource][cell] = reader.readByte();
            nextStates[resource][cell] = reader.readByte();
            variants[resource][cell] = reader.readByte();
            collisionFlags[resource][cell] = reader.readShort();
        }

        ResourceRegistry.loadUnitType(resource, reader);
    }

    private static void releaseResource(int resource) {
        if(attributeData[resource] != null) {
            attributeData[resource] = null;
        }

        // The five per-cell arrays are created together, so one null check covers all of them.
        if(stateActions[resource] != null) {
            stateActions[resource] = null;
            behaviors[resource] = null;
            nextStates[resource] = null;
            collisionFlags[resource] = null;
            variants[resource] = null;
        }

        // releaseUnitType skips types that were never loaded.
        ResourceRegistry.releaseUnitType(resource);
    }

    /**
     * Only scene resources (loadFlags bit 0 clear) are freed; resident ones stay loaded.
     */
    static void releaseAllResources() {
        for(int resource = 0; resource < resourceCount; ++resource) {
            if((loadFlags[resource] & 1) == 0) {
                new StringBuffer().append("释放场景资源:").append(resource).append(" ").append(resourceNames[resource]).toString();
                releaseResource(resource);
            }
        }

    }

    private static void clearResources() {
        // resourceIds is null unless an object file with a nonzero count was loaded, and then this
        // does nothing.
        if(resourceIds != null) {
            for(int resource = 0; resource < resourceCount; ++resource) {
                resourceNames[resource] = null;
                releaseResource(resource);
            }

            resourceIds = null;
            loadFlags = null;
            cellCounts = null;
            attributeCounts = null;
            spriteSlots = null;
            resourceNames = null;
            attributeData = null;
            stateActions = null;
            behaviors = null;
            nextStates = null;
        }
    }

    public static void loadObjects() throws IOException {
        StreamReader reader;
        (reader = new StreamReader()).open(new StringBuffer().append("/gd/").append(objectFileName).toString());
        // The count is read unsigned, 0 to 255. With 0 nothing is allocated and the stream goes
        // straight to the skipped byte and the key rules.
        resourceCount = (short) ByteUtil.toUnsigned(reader.readByte());
        if(resourceCount > 0) {
            resourceIds = new byte[resourceCount];
            loadFlags = new byte[resourceCount];
            cellCounts = new byte[resourceCount];
            attributeCounts = new byte[resourceCount];
            spriteSlots = new byte[resourceCount];
            resourceNames = new String[resourceCount];
            attributeData = new short[resourceCount][];
            stateActions = new byte[resourceCount][];
            behaviors = new byte[resourceCount][];
            nextStates = new byte[resourceCount][];
            variants = new byte[resourceCount][];
            collisionFlags = new short[resourceCount][];
            offsetX = new short[resourceCount];
            offsetY = new short[resourceCount];
            widths = new short[resourceCount];
            heights = new short[resourceCount];
            ResourceRegistry.allocateUnitTypes(resourceCount);
            // The four per-resource byte tables come one after another, each resourceCount long,
            // before the per-resource records.
            resourceIds = reader.readBytes(resourceIds, 0, resourceCount);
            loadFlags = reader.readBytes(loadFlags, 0, resourceCount);
            cellCounts = reader.readBytes(cellCounts, 0, resourceCount);
            attributeCounts = reader.readBytes(attributeCounts, 0, resourceCount);

            for(int resource = 0; resource < resourceCount; ++resource) {
                resourceNames[resource] = reader.readPrefixedString();
                offsetX[resource] = reader.readShort();
                offsetY[resource] = reader.readShort();
                widths[resource] = reader.readShort();
                heights[resource] = reader.readShort();
                // Resident resources are loaded right away.
                if((loadFlags[resource] & 1) == 1) {
                    loadResourceData(reader, resource);
                }
            }
        }

        // One byte is skipped before the key rules.
        reader.readByte();
        loadKeyRules(reader);
        reader.close();
    }
}
