package com.se.game;

import unnamed.TileLogic;

public final class TileMap2 extends SpriteLayer {
    protected byte[][] tileFrames;
    protected byte[][] states;
    protected byte[][] tileIds;
    protected byte[][] aux;
    protected int[][][] attributes;
    protected byte KIND_EMPTY = 0;
    protected byte KIND_SOLID = 1;
    protected byte KIND_ONE_WAY = 3;
    TileLogic rules;

    // Mode selects the box: 0 the type's bounds, 1 and 2 two sprite-defined boxes.
    public final boolean overlaps(int layer, int index, byte mode, int otherLayer, int otherIndex, byte otherMode) {
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        int otherLeft = 0;
        int otherRight = 0;
        int otherTop = 0;
        int otherBottom = 0;
        if(mode == 1) {
            left = this.getLeftMode1(layer, index);
            top = this.getTopMode1(layer, index);
            right = this.getRightMode1(layer, index);
            bottom = this.getBottomMode1(layer, index);
        } else if(mode == 0) {
            left = this.decodeFrame(layer, index);
            top = this.getTop(layer, index);
            right = this.advanceSubFrame(layer, index);
            bottom = this.getBottom(layer, index);
        } else if(mode == 2) {
            left = this.getLeftMode2(layer, index);
            top = this.getTopMode2(layer, index);
            right = this.getRightMode2(layer, index);
            bottom = this.getBottomMode2(layer, index);
        }

        if(otherMode == 1) {
            otherLeft = this.getLeftMode1(otherLayer, otherIndex);
            otherTop = this.getTopMode1(otherLayer, otherIndex);
            otherRight = this.getRightMode1(otherLayer, otherIndex);
            otherBottom = this.getBottomMode1(otherLayer, otherIndex);
        } else if(otherMode == 0) {
            otherLeft = this.decodeFrame(otherLayer, otherIndex);
            otherTop = this.getTop(otherLayer, otherIndex);
            otherRight = this.advanceSubFrame(otherLayer, otherIndex);
            otherBottom = this.getBottom(otherLayer, otherIndex);
        } else if(otherMode == 2) {
            otherLeft = this.getLeftMode2(otherLayer, otherIndex);
            otherTop = this.getTopMode2(otherLayer, otherIndex);
            otherRight = this.getRightMode2(otherLayer, otherIndex);
            otherBottom = this.getBottomMode2(otherLayer, otherIndex);
        }

        // Boxes of zero width never overlap, including those from an unknown mode, which stay all
        // zero. Edges are inclusive: a right edge of 10 and an other left edge of 10 count as
        // overlapping.
        if(left != right && otherLeft != otherRight) {
            return right >= otherLeft && left <= otherRight && top <= otherBottom && bottom >= otherTop;
        } else {
            return false;
        }
    }

    public final int decodeHeader(int layer, int index) {
        return this.tileIds[layer][index];
    }

    public final void setLayerA(int layer, int index, byte value) {
        offsetX[layer][index] = value;
    }

    public final void setLayerB(int layer, int index, byte value) {
        offsetY[layer][index] = value;
    }

    /**
     * Left edge of the type's bounds, x plus the type's offset: x 100 with offsetX -8 gives 92,
     * and advanceSubFrame adds width 16 for a right edge of 108.
     */
    public final int decodeFrame(int layer, int index) {
        return this.getPositionX(layer, index) + GameData.offsetX[this.tileIds[layer][index]];
    }

    public final int advanceSubFrame(int layer, int index) {
        return this.decodeFrame(layer, index) + GameData.widths[this.tileIds[layer][index]];
    }

    public final int getTop(int layer, int index) {
        return this.getPositionY(layer, index) + GameData.offsetY[this.tileIds[layer][index]];
    }

    public final int getBottom(int layer, int index) {
        return this.getTop(layer, index) + GameData.heights[this.tileIds[layer][index]];
    }

    public final int getWidth(int layer, int index) {
        return GameData.widths[this.tileIds[layer][index]];
    }

    public final int getHeight(int layer, int index) {
        return GameData.heights[this.tileIds[layer][index]];
    }

    private int getLeftMode2(int layer, int index) {
        return this.getPositionX(layer, index) + this.getSubOffsetX(layer, index);
    }

    private int getRightMode2(int layer, int index) {
        return this.getLeftMode2(layer, index) + this.getFrameX(layer, index);
    }

    private int getTopMode2(int layer, int index) {
        return this.getPositionY(layer, index) + this.getSubOffsetY(layer, index);
    }

    private int getBottomMode2(int layer, int index) {
        return this.getTopMode2(layer, index) + this.getFrameY(layer, index);
    }

    private int getLeftMode1(int layer, int index) {
        return this.getPositionX(layer, index) + this.getOffsetX(layer, index);
    }

    private int getRightMode1(int layer, int index) {
        return this.getLeftMode1(layer, index) + this.getFrameWidth(layer, index);
    }

    private int getTopMode1(int layer, int index) {
        return this.getPositionY(layer, index) + this.getOffsetY(layer, index);
    }

    private int getBottomMode1(int layer, int index) {
        return this.getTopMode1(layer, index) + this.getFrameHeight(layer, index);
    }

    public final void setRules(TileLogic tileRules) {
        this.rules = tileRules;
    }

    /**
     * The offset advances only when the layer is not animating.
     */
    protected final void onFrameStart(int layer, int index) {
        if(this.rules.onFrameStart(layer, index) && this.animating[layer] == 0) {
            this.advanceOffset(layer, index);
        }

    }

    protected final void onFrameEnd(int layer, int index) {
        if(this.rules.onFrameEnd(layer, index)) {
            this.applyStoredFrame(layer, index);
        }

    }

    /**
     * Every per-layer array and the registry tile rows share layerCount. allocateRow must run for
     * a layer before tiles are placed on it.
     */
    protected final void allocateMap(int layerCount) {
        this.allocate(layerCount);
        this.states = new byte[layerCount][];
        this.tileIds = new byte[layerCount][];
        this.aux = new byte[layerCount][];
        this.attributes = new int[layerCount][][];
        this.tileFrames = new byte[layerCount][];
        ResourceRegistry.allocateTileRows(layerCount);
    }

    protected final void allocateRow(int layer, int length) {
        this.allocateFrame(layer, length);
        this.states[layer] = new byte[length];
        this.tileIds[layer] = new byte[length];
        this.aux[layer] = new byte[length];
        this.attributes[layer] = new int[length][];
        this.tileFrames[layer] = new byte[length];
        ResourceRegistry.allocateTileRow(layer, length);
    }

    /**
     * getSize and getLength are read in the loops, so the per-layer clearing has to run before
     * release().
     */
    protected final void releaseMap() {
        for(int layer = 0; layer < this.getSize(); ++layer) {
            for(int index = 0; index < this.getLength(layer); ++index) {
                this.attributes[layer][index] = null;
            }

            this.attributes[layer] = (int[][])null;
            this.states[layer] = null;
            this.tileFrames[layer] = null;
            this.tileIds[layer] = null;
            this.aux[layer] = null;
        }

        this.attributes = (int[][][])null;
        this.states = (byte[][])null;
        this.tileIds = (byte[][])null;
        this.aux = (byte[][])null;
        this.tileFrames = (byte[][])null;
        ResourceRegistry.releaseAll();
        this.release();
    }

    public final byte getState(int layer, int index) {
        return this.states[layer][index];
    }

    public final byte getAux(int layer, int index) {
        return this.aux[layer][index];
    }

    public final void setStateAndAux(int layer, int index, byte state, byte auxValue) {
        this.applyTransition(layer, index, state, auxValue, true);
    }

    public final void setStateKeepAux(int layer, int index, byte state) {
        this.applyTransition(layer, index, state, this.aux[layer][index], true);
    }

    /**
     * Passes no force, so the frame is reset only when it actually changes; the state setters
     * always reset it.
     */
    public final void setAux(int layer, int index, byte auxValue) {
        this.applyTransition(layer, index, this.states[layer][index], auxValue, false);
    }

    /**
     * Moves to the state that variants lists for this type's current state.
     */
    public final void applyDefault(int layer, int index) {
        this.setStateKeepAux(layer, index, GameData.variants[this.tileIds[layer][index]][this.states[layer][index]]);
    }

    /**
     * tileFrames holds a state value here, set by setStoredFrame or reset on each transition.
     */
    private void applyStoredFrame(int layer, int index) {
        this.setStateKeepAux(layer, index, this.tileFrames[layer][index]);
    }

    public final void setStoredFrame(int layer, int index, byte value) {
        this.tileFrames[layer][index] = value;
    }

    public final void setTileFrame(int layer, int index, int frame) {
        this.setFrame(layer, index, this.getFrameTag(layer, index), frame);
    }

    private void applyTransition(int layer, int index, byte state, byte auxValue, boolean force) {
        // A negative state hides the tile and leaves stored state, aux and frame unchanged.
        if(state < 0) {
            this.setEmpty(layer, index, true);
        } else {
            byte kind = GameData.behaviors[this.tileIds[layer][index]][state];
            int frame = GameData.groupIds[this.tileIds[layer][index]][state];
            // Nothing changes unless state or aux differs, so repeating the same pair does nothing
            // even with force.
            if(this.states[layer][index] != state || this.aux[layer][index] != auxValue) {
                this.states[layer][index] = state;
                // Each transition resets the stored frame to the state's default and discards any
                // earlier setStoredFrame value.
                this.tileFrames[layer][index] = GameData.frameValues[this.tileIds[layer][index]][state];
                this.aux[layer][index] = auxValue;
                boolean flipped = false;
                // Kind and aux pick a frame offset and flip. Empty: aux 2 flips, 0 or 1 keep the
                // current flip, others clear it. Solid: aux 1 adds 1, 2 adds 2 and flips, 3 adds 2
                // unflipped. One-way: aux 2 flips, 1 adds 1 and keeps the flip, 0 keeps the flip.
                // Any other kind or aux gives the base frame unflipped. A solid tile with group 4
                // and aux 2 shows frame 6 flipped.
                if(kind == this.KIND_EMPTY) {
                    if(auxValue == 2) {
                        flipped = true;
                    } else if(auxValue != 1 && auxValue != 0) {
                        flipped = false;
                    } else {
                        flipped = this.isFlipped(layer, index);
                    }
                } else if(kind == this.KIND_SOLID) {
                    if(auxValue == 1) {
                        ++frame;
                    } else if(auxValue == 2) {
                        frame += 2;
                        flipped = true;
                    } else if(auxValue == 3) {
                        frame += 2;
                    }
                } else if(kind == this.KIND_ONE_WAY) {
                    if(auxValue == 2) {
                        flipped = true;
                    } else if(auxValue == 1) {
                        ++frame;
                        flipped = this.isFlipped(layer, index);
                    } else if(auxValue == 0) {
                        flipped = this.isFlipped(layer, index);
                    }
                }

                if(force || frame != this.getFrameTag(layer, index)) {
                    this.setFrame(layer, index, frame, 0);
                }

                this.setFlipped(layer, index, flipped);
            }

        }
    }

    /**
     * The sprite uses the image slot in GameData.resourceValues, so the type's resource must be
     * loaded first. addTile lets allocateSprite pick the index; placeTile uses a given one.
     */
    public final int addTile(int layer, int x, int y, short typeId, byte state, byte auxValue, byte firstOption, byte secondOption, byte thirdOption, short spriteTag) {
        int index = this.allocateSprite(layer, GameData.resourceValues[typeId], x, y, typeId, (byte)0, false, "", firstOption, secondOption, thirdOption, (byte)0, spriteTag);
        this.initTile(layer, index, typeId, state, auxValue);
        return index;
    }

    /**
     * Type ids are stored as bytes. Attributes are copied into a new per-tile array, so changes to
     * a tile leave the type's defaults intact.
     */
    private void initTile(int layer, int index, int typeId, byte state, byte auxValue) {
        this.tileIds[layer][index] = (byte)typeId;
        if(this.attributes[layer][index] != null) {
            this.attributes[layer][index] = null;
        }

        if(GameData.subCounts[this.tileIds[layer][index]] > 0) {
            this.attributes[layer][index] = new int[GameData.subCounts[this.tileIds[layer][index]]];

            for(int i = 0; i < GameData.subCounts[this.tileIds[layer][index]]; ++i) {
                this.attributes[layer][index][i] = GameData.attributeData[this.tileIds[layer][index]][i];
            }
        }

        // Forces the following state change to apply.
        this.states[layer][index] = -1;
        this.setStateAndAux(layer, index, state, auxValue);
    }

    public final void placeTile(int layer, int index, int x, int y, short typeId, byte state, byte auxValue, byte firstOption, byte secondOption, byte thirdOption, short spriteTag) {
        this.addSprite(layer, index, GameData.resourceValues[typeId], x, y, typeId, (byte)0, false, "", firstOption, secondOption, thirdOption, (byte)0, spriteTag);
        this.initTile(layer, index, typeId, state, auxValue);
    }
}
