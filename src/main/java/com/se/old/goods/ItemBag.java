/*
 * Keeps an inventory of up to maxSlots slots. Each slot holds an item id, a count capped per stack
 * by column 5 of the shared goods table, and optional per-slot data sized by column 6. Adding
 * stacks into existing slots of the same id before appending new ones; removing drains slots and
 * shifts later ones down. Removals and adds that append slots rebuild the grid filter and clamp
 * the selection through refreshAfterChange. Gold and slots are saved to and loaded from a
 * per-save-slot record.
 */
package com.se.old.goods;

import com.se.base.ByteUtil;
import com.se.base.RecordStorage;

import javax.microedition.rms.RecordStoreException;

public final class ItemBag extends GridCursor {
    short maxSlots;
    short slotCount;
    /**
     * Parallel arrays of length maxSlots; only indexes below slotCount are in use.
     */
    short itemIds[];
    short itemCounts[];
    short slotData[][];
    /**
     * Item ids to watch, -1 when unused; entries whose bag total drops to 0 or below are reset to
     * -1.
     */
    short trackedIds[];
    byte trackedCount;
    /**
     * Static, so all bags share one gold total, and each save writes it.
     */
    public static int gold;

    final int idAt(int slot) {
        // Column 0 of the item's goods row is the key that setFilter matches against.
        return GoodsRegistry.indexAt(itemIds[slot], 0);
    }

    final int count() {
        return slotCount;
    }

    public final void save(int saveSlot) {
        // Record layout, each value low byte first: gold (4), slot count (2), then per slot the id
        // (2), count (2), a data length byte and 2 bytes per data value. One slot with 2 data
        // values takes 6 + 5 + 4 = 15 bytes.
        int size = 6 + slotCount * 5;
        for (int i = 0; i < slotCount; i++) {
            if (slotData[i] != null) {
                size += slotData[i].length * 2;
            }
        }
        byte data[] = new byte[size];
        int pos = 0;
        data[pos++] = (byte) (gold & 255);
        data[pos++] = (byte) ((gold >> 8) & 255);
        data[pos++] = (byte) ((gold >> 16) & 255);
        data[pos++] = (byte) ((gold >> 24) & 255);
        data[pos++] = (byte) (slotCount & 255);
        data[pos++] = (byte) ((slotCount >> 8) & 255);
        for (int i = 0; i < slotCount; i++) {
            data[pos++] = (byte) (itemIds[i] & 255);
            data[pos++] = (byte) ((itemIds[i] >> 8) & 255);
            data[pos++] = (byte) (itemCounts[i] & 255);
            data[pos++] = (byte) ((itemCounts[i] >> 8) & 255);
            if (slotData[i] != null) {
                data[pos++] = (byte) slotData[i].length;
                for (int j = 0; j < slotData[i].length; j++) {
                    data[pos++] = (byte) (slotData[i][j] & 255);
                    data[pos++] = (byte) ((slotData[i][j] >> 8) & 255);
                }
            } else {
                data[pos++] = 0;
            }
        }
        RecordStorage.writeRecord("bag" + saveSlot, data, size);
    }

    public final void load(int saveSlot) throws RecordStoreException {
        // Reads fields in the order save writes them, filling the arrays allocated for maxSlots;
        // slots with a zero length byte get no data array.
        byte[] data = RecordStorage.readRecord("bag" + saveSlot);
        int pos = 0;
        gold = ByteUtil.toInt(data[pos++], data[pos++], data[pos++], data[pos++], false);
        slotCount = ByteUtil.toShort(data[pos++], data[pos++], false);
        for (int i = 0; i < slotCount; i++) {
            itemIds[i] = ByteUtil.toShort(data[pos++], data[pos++], false);
            itemCounts[i] = ByteUtil.toShort(data[pos++], data[pos++], false);
            byte length;
            if ((length = data[pos++]) > 0) {
                if (slotData[i] != null) {
                    slotData[i] = null;
                }
                slotData[i] = new short[length];
                for (int j = 0; j < length; j++) {
                    slotData[i][j] = ByteUtil.toShort(data[pos++], data[pos++], false);
                }
            } else {
                slotData[i] = null;
            }
        }
    }

    public ItemBag(int slots, int tracked) {
        // tracked sets how many ids trackedIds holds; with 0 it stays null and the tracked loops
        // do nothing.
        maxSlots = (short) slots;
        trackedCount = (byte) tracked;
        if (tracked > 0) {
            trackedIds = new short[trackedCount];
        }
        reset();
    }

    private void reset() {
        // Also clears the filter and puts the selection on the first entry through setFilter(-1).
        releaseArrays();
        itemIds = new short[maxSlots];
        itemCounts = new short[maxSlots];
        slotData = new short[maxSlots][];
        for (int i = 0; i < trackedCount; i++) {
            trackedIds[i] = -1;
        }
        slotCount = 0;
        setFilter(-1);
    }

    private void releaseArrays() {
        if (itemIds != null) {
            itemIds = null;
        }
        if (itemCounts != null) {
            itemCounts = null;
        }
        if (slotData != null) {
            for (int i = 0; i < slotData.length; i++) {
                if (slotData[i] != null) {
                    slotData[i] = null;
                }
            }
            slotData = null;
        }
        clearFilter();
    }

    private int trackedTotal(int index) {
        return totalOf(trackedIds[index]);
    }

    private void dropEmptyTracked() {
        for (int i = 0; i < trackedCount; i++) {
            if (trackedIds[i] >= 0 && trackedTotal(i) <= 0) {
                trackedIds[i] = -1;
            }
        }
    }

    private void refreshAfterChange() {
        // A removal can shrink the list under the cursor. The filter is rebuilt over the changed
        // slots, keeping the page, and stepping back one keeps the position on an existing entry.
        short keptOffset = offset, keptCursor = cursor;
        setFilter(filterKey);
        offset = keptOffset;
        cursor = keptCursor;
        if (position() >= visibleCount()) {
            pageUp(1);
        }
        dropEmptyTracked();
    }

    public final boolean removeCurrent(int amount) {
        boolean ok = takeCurrent(amount);
        refreshAfterChange();
        return ok;
    }

    public final boolean removeItem(int itemId, int amount) {
        boolean ok = takeFromItem(itemId, amount);
        refreshAfterChange();
        return ok;
    }

    public final int filteredCount() {
        return visibleCount();
    }

    public final int itemIdAt(int column, int row) {
        int slot;
        // column and row are relative to the visible page; resolve adds the offset and maps
        // through the filter, so empty or filtered-out cells give -1.
        if ((slot = resolve(column + row * width)) < 0 || slot >= slotCount) {
            return -1;
        }
        return itemIds[slot];
    }

    public final int itemCountAt(int column, int row) {
        int slot;
        if ((slot = resolve(column + row * width)) < 0 || slot >= slotCount) {
            return -1;
        }
        return itemCounts[slot];
    }

    public final int slotsUsed() {
        return slotCount;
    }

    // 0: 无法放入, 1: 只需新格子, 2: 可先叠加到已有格子
    private byte canAdd(int itemId, int amount) {
        int remaining = amount;
        // Stacking into existing slots is tried only for items whose stack limit in column 5 is
        // above 1.
        if (GoodsRegistry.indexAt(itemId, 5) > 1) {
            for (int i = 0; i < slotCount; i++) {
                if (itemIds[i] == itemId) {
                    if (GoodsRegistry.indexAt(itemId, 5) > itemCounts[i]) {
                        remaining -= GoodsRegistry.indexAt(itemId, 5) - itemCounts[i];
                    }
                }
                if (remaining <= 0) {
                    return 2;
                }
            }
        }
        // Reached only when existing stacks cannot take everything, so a full bag refuses.
        if (slotCount >= maxSlots) {
            return 0;
        }
        // Slots needed are remaining divided by the limit, rounded up: limit 10, 7 already in a
        // slot and amount 15 leave 12, which needs 2 slots.
        int needed = remaining / GoodsRegistry.indexAt(itemId, 5);
        if (remaining % GoodsRegistry.indexAt(itemId, 5) != 0) {
            needed++;
        }
        if (slotCount + needed > maxSlots) {
            return 0;
        }
        if (remaining == amount) {
            return 1;
        }
        return 2;
    }

    private void appendSlot(int itemId, int amount) {
        setSlot(slotCount, itemId, amount);
        slotCount += 1;
    }

    private void setSlot(int slot, int itemId, int amount) {
        itemIds[slot] = (short) itemId;
        itemCounts[slot] = (short) amount;
        // Column 6 gives the length of per-slot data. Any old array is dropped, and a fresh zeroed
        // one is made when the column is above 0.
        slotData[slot] = null;
        if (GoodsRegistry.indexAt(itemId, 6) > 0) {
            slotData[slot] = new short[GoodsRegistry.indexAt(itemId, 6)];
        }
    }

    public final boolean addItem(int itemId, int amount) {
        byte mode;
        if ((mode = canAdd(itemId, amount)) == 0) {
            return false;
        }
        int remaining = amount;
        // Existing stacks fill in slot order; if one absorbs the rest, the method returns at once
        // with no new slot and no filter rebuild.
        if (mode == 2) {
            for (int i = 0; i < slotCount; i++) {
                if (itemIds[i] == itemId) {
                    if (GoodsRegistry.indexAt(itemId, 5) > itemCounts[i]) {
                        if (itemCounts[i] + remaining <= GoodsRegistry.indexAt(itemId, 5)) {
                            itemCounts[i] += remaining;
                            return true;
                        }
                        remaining -= GoodsRegistry.indexAt(itemId, 5) - itemCounts[i];
                        itemCounts[i] = (short) GoodsRegistry.indexAt(itemId, 5);
                    }
                }
            }
        }
        // Example: limit 10 with 25 left appends two full slots and one holding 5.
        int fullSlots = remaining / GoodsRegistry.indexAt(itemId, 5);
        for (int i = 0; i < fullSlots; i++) {
            appendSlot(itemId, GoodsRegistry.indexAt(itemId, 5));
        }
        int rest;
        if ((rest = remaining % GoodsRegistry.indexAt(itemId, 5)) != 0) {
            appendSlot(itemId, rest);
        }
        refreshAfterChange();
        return true;
    }

    public final int totalOf(int itemId) {
        int total = 0;
        for (int i = 0; i < slotCount; i++) {
            if (itemIds[i] == itemId) {
                total += itemCounts[i];
            }
        }
        return total;
    }

    private void removeSlot(int slot) {
        // Shifts each later slot down one place, carrying its data array along; slotCount shrinks
        // first, so the loop stops after copying the old last slot.
        if (slotCount > 0) {
            slotCount -= 1;
            itemCounts[slot] = 0;
            for (int i = slot; i < slotCount; i++) {
                itemIds[i] = itemIds[i + 1];
                itemCounts[i] = itemCounts[i + 1];
                if (slotData[i] != null) {
                    slotData[i] = null;
                }
                if (slotData[i + 1] != null) {
                    slotData[i] = new short[slotData[i + 1].length];
                    System.arraycopy(slotData[i + 1], 0, slotData[i], 0, slotData[i + 1].length);
                    slotData[i + 1] = null;
                }
            }
        }
    }

    private boolean takeFromSlot(int slot, int amount) {
        // If the slot holds fewer than amount, the whole slot is still removed and false is
        // returned.
        if (itemCounts[slot] < amount) {
            removeSlot(slot);
            return false;
        } else {
            if (itemCounts[slot] == amount) {
                removeSlot(slot);
            } else {
                itemCounts[slot] -= amount;
            }
            return true;
        }
    }

    private boolean takeFromItem(int itemId, int amount) {
        int remaining = totalOf(itemId);
        boolean enough = true;
        // When the bag holds less than amount, remaining stays at the full total, so every slot of
        // that id is emptied and false is returned.
        if (remaining < amount) {
            enough = false;
        } else {
            remaining = amount;
        }
        // Walks from the last slot back, so the latest stacks are drained first and removeSlot's
        // shifting never moves an unvisited slot. Example: slots A10, B3, A4, take 6 of A: slot 2
        // goes, then slot 0 drops to 8.
        for (int i = slotCount - 1; i >= 0; i--) {
            if (itemIds[i] == itemId) {
                if (remaining < itemCounts[i]) {
                    itemCounts[i] -= remaining;
                    return enough;
                } else {
                    remaining -= itemCounts[i];
                    removeSlot(i);
                }
            }
        }
        return enough;
    }

    private boolean takeCurrent(int amount) {
        // currentIndex maps the selection through the filter to a real slot.
        return takeFromSlot(currentIndex(), amount);
    }

    public final int currentItemId() {
        return itemIds[currentIndex()];
    }

    public final int currentCount() {
        return itemCounts[currentIndex()];
    }
}
