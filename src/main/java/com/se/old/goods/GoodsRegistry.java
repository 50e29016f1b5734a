/*
 * Keeps one shared goods table in a static field; load builds a fresh one, reading row indexes
 * first and then either text or numeric data, and both lookups delegate to it.
 */
package com.se.old.goods;

import java.io.IOException;

public final class GoodsRegistry {
    public static GoodsTable table;

    public static void load(String rowsFile, String dataFile, boolean textData) throws IOException {
        table = new GoodsTable();
        table.loadRows(rowsFile);
        if (textData) {
            table.loadNames(dataFile);
        } else {
            table.loadValues(dataFile);
        }
    }

    public static int indexAt(int row, int column) {
        return table.indexAt(row, column);
    }

    public static short[] valuesAt(int row, int column) {
        return table.valuesAt(row, column);
    }
}
