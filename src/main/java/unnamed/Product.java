package unnamed;

/**
 * Holds a layout position and size; the name argument is not stored.
 */
public final class Product {
    int posX;
    int posY;
    int width;
    int state;
    int spacing;
    int offset;

    public Product(int x, int y, int width, String name, int spacing, int offset) {
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.state = 0;
        this.spacing = spacing;
        this.offset = offset;
    }
}
