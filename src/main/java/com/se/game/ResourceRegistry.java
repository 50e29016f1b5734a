package com.se.game;

import com.se.base.StreamReader;
import java.io.IOException;

public class ResourceRegistry {
    /**
     * banks is indexed by resource id, parallel to GameData's resource arrays; tileRows has one
     * row per map layer and one entry per tile index.
     */
    protected static UnitType[] banks;
    protected static UnitState[][] tileRows;

    public static void allocateBanks(int count) {
        banks = new UnitType[count];
    }

    public static void allocateTileRows(int count) {
        tileRows = new UnitState[count][];
    }

    /**
     * allocateBanks must have run. The bank reads its data from the stream right after the
     * resource's cell data.
     */
    public static void loadBank(int bank, StreamReader reader) throws IOException {
        banks[bank] = new UnitType();
        banks[bank].readFrom(reader);
    }

    public static void releaseBank(int bank) {
        if(banks[bank] != null) {
            banks[bank].releaseActions();
            banks[bank] = null;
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
        if(banks != null) {
            for(int bank = 0; bank < banks.length; ++bank) {
                if(banks[bank] != null) {
                    banks[bank].releaseActions();
                    banks[bank] = null;
                }
            }

            banks = null;
        }

        if(tileRows != null) {
            for(int row = 0; row < tileRows.length; ++row) {
                releaseTileRow(row);
            }

            tileRows = null;
        }

    }
}
