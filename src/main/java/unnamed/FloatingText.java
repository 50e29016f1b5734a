package unnamed;

/**
 * One floating text entry: a world position, the value shown and how it moves; the name
 * argument is not stored.
 */
public final class FloatingText {
    int posX;
    int posY;
    int value;
    int age;
    int lane;
    int style;

    public FloatingText(int x, int y, int value, String name, int lane, int style) {
        this.posX = x;
        this.posY = y;
        this.value = value;
        this.age = 0;
        this.lane = lane;
        this.style = style;
    }
}
