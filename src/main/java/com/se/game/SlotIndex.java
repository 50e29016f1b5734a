/*
 * Stores up to capacity (layer, index) sprite pairs in slots linked by an IndexRing, placing each
 * new pair by its map Y position. allocate must run before insert, which uses findSlot to pick a
 * position and then touch to claim the slot.
 */
package com.se.game;

import com.se.base.IndexRing;

public final class SlotIndex {
    int[] keys;
    int[] values;
    IndexRing indexList;
    boolean ascending;

    private boolean isWithinBound(int slot, int bound) {
        int y = GameData.map.getPositionY(this.keys[slot], this.values[slot]);
        return this.ascending && y >= bound || !this.ascending && y <= bound;
    }

    /**
     * Walks at most getSize slots from the tail and returns the first whose Y is at or past bound
     * in the ascending direction; with none, it returns the head.
     */
    private int findSlot(int bound) {
        short slot = this.indexList.getTail();
        int visited = 0;

        while(visited < this.indexList.getSize()) {
            if(this.isWithinBound(slot, bound)) {
                return slot;
            }

            ++visited;
            slot = this.indexList.getNext(slot);
        }

        return this.indexList.getHead();
    }

    protected final void allocate(int capacity) {
        this.keys = new int[capacity];
        this.values = new int[capacity];
        this.indexList = new IndexRing((short)capacity);
        this.ascending = true;
    }

    protected final void release() {
        this.keys = null;
        this.values = null;
        this.indexList.clear();
    }

    final void insert(int layer, int index) {
        if(this.indexList.getSize() == this.indexList.getCapacity()) {
            return;
        }

        int position;
        if((position = this.findSlot(GameData.map.getPositionY(layer, index))) >= 0) {
            short slot = this.indexList.touch(position);
            this.keys[slot] = layer;
            this.values[slot] = index;
        }
    }
}
