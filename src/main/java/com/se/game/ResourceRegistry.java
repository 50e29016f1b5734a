package com.se.game;

import com.se.base.StreamReader;
import java.io.IOException;

public class ResourceRegistry {
    /**
     * unitTypes is indexed by resource id, parallel to GameData's resource arrays; tileRows has one
     * row per map layer and one entry per tile index.
     */
    protected static UnitType[] unitTypes;
    protected static UnitState[][] tileRows;

    public static void allocateUnitTypes(int count) {
        unitTypes = new UnitType[count];
    }

    public static void allocateTileRows(int count) {
        tileRows = new UnitState[count][];
    }

    /**
     * allocateUnitTypes must have run. The unit type reads its data from the stream right after
     * the resource's cell data.
     */
    public static void loadUnitType(int type, StreamReader reader) throws IOException {
        unitTypes[type] = new UnitType();
        unitTypes[type].readFrom(reader);
    }

    public static void releaseUnitType(int type) {
        if(unitTypes[type] != null) {
            unitTypes[type].releaseActions();
            unitTypes[type] = null;
        }

    }

    public static void allocateTileRow(int row, int length) {
        tileRows[row] = new UnitState[length];
    }

    public static void setTile(int row, int column, int first, int second, int third, int fourth, int fifth, int sixth, int seventh, int eighth, int ninth, int tenth) {
        // An existing UnitState is reused and set up again.
        if(tileRows[row][column] == null) {
            tileRows[row][column] = new UnitState();
        }

        tileRows[row][column].setup(first, second, third, fourth, fifth, sixth, seventh, eighth, ninth, tenth);
    }

    /**
     * Counters are cleared before each entry is dropped. A row that is already null is skipped.
     */
    public static void releaseTileRow(int row) {
        if(tileRows[row] != null) {
            for(int column = 0; column < tileRows[row].length; ++column) {
                if(tileRows[row][column] != null) {
                    tileRows[row][column].clearCounters();
                    tileRows[row][column] = null;
                }
            }

            tileRows[row] = null;
        }
    }

    public static void releaseAll() {
        if(unitTypes != null) {
            for(int type = 0; type < unitTypes.length; ++type) {
                if(unitTypes[type] != null) {
                    unitTypes[type].releaseActions();
                    unitTypes[type] = null;
                }
            }

            unitTypes = null;
        }

        if(tileRows != null) {
            for(int row = 0; row < tileRows.length; ++row) {
                releaseTileRow(row);
            }

            tileRows = null;
        }

    }
}
