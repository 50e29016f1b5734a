/*
 * Tracks a selection in a paged grid of width by height cells over a list that subclasses supply
 * through count and idAt. The position is offset, the index of the first visible entry, plus
 * cursor, the cell within the page. setFilter can narrow the list to entries whose idAt matches a
 * key. mapIndex then turns a filtered position into a real list index, giving -1 past the filtered
 * end.
 */
package com.se.old.goods;

public abstract class GridCursor {
    public byte width;
    public byte height;
    short offset = 0;
    short cursor = 0;
    /**
     * -1 means no filter; any other value makes filterIndex and filterCount the visible list.
     */
    public byte filterKey = -1;
    short filterIndex[];
    short filterCount;
    boolean locked;

    abstract int idAt(int index);

    abstract int count();

    public final int column() {
        return cursor % width;
    }

    public final int row() {
        return cursor / width;
    }

    public final void configure(int columns, int rows, boolean lock) {
        width = (byte) columns;
        height = (byte) rows;
        offset = 0;
        cursor = 0;
        locked = lock;
    }

    protected final void clearFilter() {
        if (filterIndex != null) {
            filterIndex = null;
        }
        filterCount = 0;
        filterKey = -1;
    }

    public final void pageUp(int step) {
        // Near the top, the page scrolls back by step while more than step entries remain above
        // it; otherwise both offset and cursor go to 0.
        if (cursor < step) {
            if (offset > step) {
                offset -= step;
            } else {
                offset = 0;
                cursor = 0;
            }
        } else {
            cursor -= step;
        }
    }

    public final void pageDown(int step) {
        int pageSize = width * height;
        int total = visibleCount();
        // When locked, this end check is skipped and the move goes ahead past the last entry.
        if (offset + cursor + step >= total && !locked) {
            if (pageSize <= total) {
                // Example: a 4 by 2 page over 20 entries puts cursor on cell 7 and offset at 12,
                // so position 19 is the last entry.
                cursor = (short) (pageSize - 1);
                offset = (short) (total - pageSize);
            }
        } else {
            if (cursor + step < pageSize) {
                cursor += step;
            } else {
                offset += step;
            }
        }
    }

    protected final int toAbsolute(int index) {
        return offset + index;
    }

    protected final int resolve(int index) {
        return mapIndex(toAbsolute(index));
    }

    protected final int mapIndex(int index) {
        if (filterKey == -1) {
            return index;
        }
        if (filterCount == 0 || index >= filterCount) {
            return -1;
        }
        return filterIndex[index];
    }

    public final int position() {
        return offset + cursor;
    }

    protected final int currentIndex() {
        return mapIndex(position());
    }

    protected final int visibleCount() {
        if (filterKey == -1) {
            return count();
        }
        return filterCount;
    }

    public final void setFilter(int key) {
        filterKey = (byte) key;
        offset = 0;
        cursor = 0;
        if (filterIndex != null) {
            filterIndex = null;
        }
        filterCount = 0;
        if (filterKey >= 0) {
            // Two passes: the first counts matches to size the array, the second records their
            // indexes.
            for (int i = 0; i < count(); i++) {
                if (idAt(i) == key) {
                    filterCount++;
                }
            }
            if (filterCount > 0) {
                filterIndex = new short[filterCount];
                int n = 0;
                for (int i = 0; i < count(); i++) {
                    if (idAt(i) == key) {
                        filterIndex[n++] = (short) i;
                    }
                }
            }
        }
    }
}
