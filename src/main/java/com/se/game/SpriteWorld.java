package com.se.game;

import unnamed.TileLogic;

public final class SpriteWorld extends SpriteLayer {
    protected byte[][] nextStates;
    protected byte[][] states;
    protected byte[][] typeIds;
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
            left = this.getLeft(layer, index);
            top = this.getTop(layer, index);
            right = this.getRight(layer, index);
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
            otherLeft = this.getLeft(otherLayer, otherIndex);
            otherTop = this.getTop(otherLayer, otherIndex);
            otherRight = this.getRight(otherLayer, otherIndex);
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

    public final int getTypeId(int layer, int index) {
        return this.typeIds[layer][index];
    }

    public final void setStepX(int layer, int index, byte value) {
        stepX[layer][index] = value;
    }

    public final void setStepY(int layer, int index, byte value) {
        stepY[layer][index] = value;
    }

    /**
     * Left edge of the type's bounds, x plus the type's offset: x 100 with offsetX -8 gives 92,
     * and getRight adds width 16 for a right edge of 108.
     */
    public final int getLeft(int layer, int index) {
        return this.getPositionX(layer, index) + GameData.offsetX[this.typeIds[layer][index]];
    }

    public final int getRight(int layer, int index) {
        return this.getLeft(layer, index) + GameData.widths[this.typeIds[layer][index]];
    }

    public final int getTop(int layer, int index) {
        return this.getPositionY(layer, index) + GameData.offsetY[this.typeIds[layer][index]];
    }

    public final int getBottom(int layer, int index) {
        return this.getTop(layer, index) + GameData.heights[this.typeIds[layer][index]];
    }

    public final int getWidth(int layer, int index) {
        return GameData.widths[this.typeIds[layer][index]];
    }

    public final int getHeight(int layer, int index) {
        return GameData.heights[this.typeIds[layer][index]];
    }

    private int getLeftMode2(int layer, int index) {
        return this.getPositionX(layer, index) + this.getSubOffsetX(layer, index);
    }

    private int getRightMode2(int layer, int index) {
        return this.getLeftMode2(layer, index) + this.getSubWidth(layer, index);
    }

    private int getTopMode2(int layer, int index) {
        return this.getPositionY(layer, index) + this.getSubOffsetY(layer, index);
    }

    private int getBottomMode2(int layer, int index) {
        return this.getTopMode2(layer, index) + this.getSubHeight(layer, index);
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
     * The position advances by its step only when the layer is not frozen.
     */
    protected final void onFrameStart(int layer, int index) {
        if(this.rules.onFrameStart(layer, index) && this.frozen[layer] == 0) {
            this.applyStep(layer, index);
        }

    }

    protected final void onActionEnd(int layer, int index) {
        if(this.rules.onFrameEnd(layer, index)) {
            this.applyNextState(layer, index);
        }

    }

    /**
     * Every per-layer array and the registry unit rows share layerCount. allocateRow must run for
     * a layer before sprites are placed on it.
     */
    protected final void allocateMap(int layerCount) {
        this.allocate(layerCount);
        this.states = new byte[layerCount][];
        this.typeIds = new byte[layerCount][];
        this.aux = new byte[layerCount][];
        this.attributes = new int[layerCount][][];
        this.nextStates = new byte[layerCount][];
        ResourceRegistry.allocateUnitStates(layerCount);
    }

    protected final void allocateRow(int layer, int length) {
        this.allocateLayer(layer, length);
        this.states[layer] = new byte[length];
        this.typeIds[layer] = new byte[length];
        this.aux[layer] = new byte[length];
        this.attributes[layer] = new int[length][];
        this.nextStates[layer] = new byte[length];
        ResourceRegistry.allocateUnitRow(layer, length);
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

            this.attributes[layer] = null;
            this.states[layer] = null;
            this.nextStates[layer] = null;
            this.typeIds[layer] = null;
            this.aux[layer] = null;
        }

        this.attributes = null;
        this.states = null;
        this.typeIds = null;
        this.aux = null;
        this.nextStates = null;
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
     * Passes no force, so the action is reset only when it actually changes; the state setters
     * always reset it.
     */
    public final void setAux(int layer, int index, byte auxValue) {
        this.applyTransition(layer, index, this.states[layer][index], auxValue, false);
    }

    /**
     * Moves to the state that variants lists for this type's current state.
     */
    public final void applyDefault(int layer, int index) {
        this.setStateKeepAux(layer, index, GameData.variants[this.typeIds[layer][index]][this.states[layer][index]]);
    }

    /**
     * nextStates holds a state value here, set by setNextState or reset on each transition.
     */
    private void applyNextState(int layer, int index) {
        this.setStateKeepAux(layer, index, this.nextStates[layer][index]);
    }

    public final void setNextState(int layer, int index, byte value) {
        this.nextStates[layer][index] = value;
    }

    public final void setActionFrame(int layer, int index, int frame) {
        this.setAction(layer, index, this.getAction(layer, index), frame);
    }

    private void applyTransition(int layer, int index, byte state, byte auxValue, boolean force) {
        // A negative state hides the sprite and leaves stored state, aux and action unchanged.
        if(state < 0) {
            this.setEmpty(layer, index, true);
        } else {
            byte kind = GameData.behaviors[this.typeIds[layer][index]][state];
            int action = GameData.stateActions[this.typeIds[layer][index]][state];
            // Nothing changes unless state or aux differs, so repeating the same pair does nothing
            // even with force.
            if(this.states[layer][index] != state || this.aux[layer][index] != auxValue) {
                this.states[layer][index] = state;
                // Each transition resets the next state to the state's default and discards any
                // earlier setNextState value.
                this.nextStates[layer][index] = GameData.nextStates[this.typeIds[layer][index]][state];
                this.aux[layer][index] = auxValue;
                boolean flipped = false;
                // Kind and aux pick an action offset and flip. Empty: aux 2 flips, 0 or 1 keep the
                // current flip, others clear it. Solid: aux 1 adds 1, 2 adds 2 and flips, 3 adds 2
                // unflipped. One-way: aux 2 flips, 1 adds 1 and keeps the flip, 0 keeps the flip.
                // Any other kind or aux gives the base action unflipped. A solid sprite with action 4
                // and aux 2 shows action 6 flipped.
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
                        ++action;
                    } else if(auxValue == 2) {
                        action += 2;
                        flipped = true;
                    } else if(auxValue == 3) {
                        action += 2;
                    }
                } else if(kind == this.KIND_ONE_WAY) {
                    if(auxValue == 2) {
                        flipped = true;
                    } else if(auxValue == 1) {
                        ++action;
                        flipped = this.isFlipped(layer, index);
                    } else if(auxValue == 0) {
                        flipped = this.isFlipped(layer, index);
                    }
                }

                if(force || action != this.getAction(layer, index)) {
                    this.setAction(layer, index, action, 0);
                }

                this.setFlipped(layer, index, flipped);
            }

        }
    }

    /**
     * The sprite uses the image slot in GameData.spriteSlots, so the type's resource must be
     * loaded first. spawnSprite lets allocateSprite pick the index; placeSprite uses a given one.
     */
    public final int spawnSprite(int layer, int x, int y, short typeId, byte state, byte auxValue, byte firstOption, byte secondOption, byte thirdOption, short spriteTag) {
        int index = this.allocateSprite(layer, GameData.spriteSlots[typeId], x, y, typeId, (byte)0, false, "", firstOption, secondOption, thirdOption, (byte)0, spriteTag);
        this.initSprite(layer, index, typeId, state, auxValue);
        return index;
    }

    /**
     * Type ids are stored as bytes. Attributes are copied into a new per-sprite array, so changes to
     * a sprite leave the type's defaults intact.
     */
    private void initSprite(int layer, int index, int typeId, byte state, byte auxValue) {
        this.typeIds[layer][index] = (byte)typeId;
        if(this.attributes[layer][index] != null) {
            this.attributes[layer][index] = null;
        }

        if(GameData.attributeCounts[this.typeIds[layer][index]] > 0) {
            this.attributes[layer][index] = new int[GameData.attributeCounts[this.typeIds[layer][index]]];

            for(int i = 0; i < GameData.attributeCounts[this.typeIds[layer][index]]; ++i) {
                this.attributes[layer][index][i] = GameData.attributeData[this.typeIds[layer][index]][i];
            }
        }

        // Forces the following state change to apply.
        this.states[layer][index] = -1;
        this.setStateAndAux(layer, index, state, auxValue);
    }

    public final void placeSprite(int layer, int index, int x, int y, short typeId, byte state, byte auxValue, byte firstOption, byte secondOption, byte thirdOption, short spriteTag) {
        this.addSprite(layer, index, GameData.spriteSlots[typeId], x, y, typeId, (byte)0, false, "", firstOption, secondOption, thirdOption, (byte)0, spriteTag);
        this.initSprite(layer, index, typeId, state, auxValue);
    }
}
