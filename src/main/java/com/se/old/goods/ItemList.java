/*
 * Reads a list of goods ids from a file, a short count then that many shorts, and exposes it as a
 * pageable, filterable grid whose filter key is column 0 of each id's goods row.
 */
package com.se.old.goods;

import com.se.base.StreamReader;

import java.io.IOException;

public final class ItemList extends GridCursor {
    short length;
    short[] ids;

    final int idAt(int index) {
        return GoodsRegistry.indexAt(ids[index], 0);
    }

    final int count() {
        return length;
    }

    public ItemList(String fileName) throws IOException {
        StreamReader reader = new StreamReader();
        reader.open(fileName);
        length = reader.readShort();
        if (length > 0) {
            ids = new short[length];
            for (int i = 0; i < length; i++) {
                ids[i] = reader.readShort();
            }
        }
        reader.close();
        clearFilter();
    }

    public final int entryCount() {
        return length;
    }

    public final int currentId() {
        return ids[currentIndex()];
    }

    public final int itemIdAt(int column, int row) {
        int index;
        // resolve applies the page offset and the filter; -1 marks a cell with no entry.
        if ((index = resolve(column + row * width)) < 0 || index >= length) {
            return -1;
        }
        return ids[index];
    }
}
