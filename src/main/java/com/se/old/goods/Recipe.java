/*
 * Loads recipe rows into its own goods table and pages over them as a grid. Column 0 is the filter
 * key, column 5 the ingredient count, and ingredients follow from column 6 as id and amount pairs.
 */
package com.se.old.goods;

import java.io.IOException;

public final class Recipe extends GridCursor {
    GoodsTable table;

    public Recipe(String tableName) throws IOException {
        table = new GoodsTable();
        table.loadRows(tableName);
        clearFilter();
    }

    final int idAt(int row) {
        return table.indexAt(row, 0);
    }

    final int count() {
        return table.rowIndex.length;
    }

    public final int field(int row, int column) {
        return table.indexAt(row, column);
    }

    public final int itemIdAt(int row, int index) {
        // Ingredient 1 reads its id from column 8 and its amount from column 9.
        return table.indexAt(row, 6 + index * 2);
    }

    public final int itemAmountAt(int row, int index) {
        return table.indexAt(row, 6 + index * 2 + 1);
    }

    public final int cellIndex(int column, int row) {
        return resolve(column + row * width);
    }

    // 判断背包是否能够合成该道具
    public final boolean canAfford(ItemBag bag, int row, int times) {
        for (int i = 0; i < field(row, 5); i++) {
            if (itemAmountAt(row, i) * times > bag.totalOf(itemIdAt(row, i))) {
                return false;
            }
        }
        return true;
    }

    // 让背包消耗合成该道具所需数量的材料
    public final void consume(ItemBag bag, int row, int times) {
        // The results of removeItem are not checked here, so canAfford with the same row and times
        // should pass first.
        for (int i = 0; i < field(row, 5); i++) {
            bag.removeItem(itemIdAt(row, i), itemAmountAt(row, i) * times);
        }
    }

    public final int recipeCount() {
        return table.rowIndex.length;
    }
}
