/*
 * Stores goods as rows of short indexes read from a compact stream, plus either a string list or a
 * numeric table; valuesAt uses a row's cell as the index into the numeric table.
 */
package com.se.old.goods;

import com.se.base.StreamReader;
import com.se.base.TextRenderer;
import com.se.game.MathUtil;

import java.io.IOException;

public final class GoodsTable {
    String[] names;
    short[][] rowIndex;
    short[][] values;

    /**
     * 从数据文件读取属性、且属性值为数字的表格数据
     */
    public final void loadValues(String fileName) throws IOException {
        values = TextRenderer.loadTextTable(fileName);
    }

    /**
     * 从数据文件读取属性、且属性值为文字的表格数据
     */
    public final void loadNames(String fileName) throws IOException {
        names = MathUtil.readStrings(names, fileName, true);
    }

    /**
     * 读取各条表格项中属性数据的索引下标
     */
    public final void loadRows(String fileName) throws IOException {
        StreamReader dr = new StreamReader();
        dr.open(fileName);
        // Each stored row length counts one more than the columns that follow, so a stored 4 gives
        // 3 columns; rows stored as 1 or less stay null.
        short rowCount = dr.readSignedCompact();
        rowIndex = new short[rowCount][];
        for (int row = 0; row < rowCount; row++) {
            int length;
            if ((length = dr.readSignedCompact() - 1) > 0) {
                rowIndex[row] = new short[length];
                for (int column = 0; column < length; column++) {
                    rowIndex[row][column] = dr.readSignedCompact();
                }
            }
        }
        dr.close();
    }

    /**
     * 返回当前表格行列的索引
     */
    public final int indexAt(int row, int column) {
        return rowIndex[row][column];
    }

    /**
     * 返回当前表格行列对应的属性数据
     */
    public final short[] valuesAt(int row, int column) {
        // The cell holds a position in values, not the data itself.
        return values[rowIndex[row][column]];
    }
}
