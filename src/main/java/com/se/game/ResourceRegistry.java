/*
 * Keeps the unit types of loaded resources and the unit state of each sprite slot in two static
 * arrays. allocateUnitTypes sizes the type array before loadUnitType fills entries from the object
 * stream, and allocateUnitStates then allocateUnitRow size the state grid before setUnit writes
 * slots. releaseAll empties and nulls both arrays, so the allocate calls must run again before
 * other methods.
 */
package com.se.game;

import com.se.base.StreamReader;
import java.io.IOException;

public class ResourceRegistry {
    /**
     * unitTypes is indexed by resource id, parallel to GameData's resource arrays; unitStates has
     * one row per sprite layer and one entry per sprite slot.
     */
    protected static UnitType[] unitTypes;
    protected static UnitState[][] unitStates;

    public static void allocateUnitTypes(int count) {
        unitTypes = new UnitType[count];
    }

    public static void allocateUnitStates(int count) {
        unitStates = new UnitState[count][];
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

    public static void allocateUnitRow(int layer, int length) {
        unitStates[layer] = new UnitState[length];
    }

    /**
     * Creates a UnitState only the first time a slot is used; later calls reuse the object and
     * pass all ten values to setup. allocateUnitRow must have run for the layer.
     */
    public static void setUnit(int layer, int slot, int first, int second, int third, int fourth, int fifth, int sixth, int seventh, int eighth, int ninth, int tenth) {
        if(unitStates[layer][slot] == null) {
            unitStates[layer][slot] = new UnitState();
        }

        unitStates[layer][slot].setup(first, second, third, fourth, fifth, sixth, seventh, eighth, ninth, tenth);
    }

    /**
     * Each live state gets clearCounters before its slot is nulled; a layer with no row is
     * skipped.
     */
    public static void releaseUnitRow(int layer) {
        if(unitStates[layer] != null) {
            for(int slot = 0; slot < unitStates[layer].length; ++slot) {
                if(unitStates[layer][slot] != null) {
                    unitStates[layer][slot].clearCounters();
                    unitStates[layer][slot] = null;
                }
            }

            unitStates[layer] = null;
        }
    }

    /**
     * With both arrays already null, the call does nothing.
     */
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

        if(unitStates != null) {
            for(int layer = 0; layer < unitStates.length; ++layer) {
                releaseUnitRow(layer);
            }

            unitStates = null;
        }

    }
}
