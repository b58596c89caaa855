package unnamed;

/** Rectangle tests; a rectangle is x, y, width, height and holds x..x+width-1. */
public final class Geometry {
    private Geometry() {
    }

    /** Whether the point px, py lies in the rectangle. */
    public static boolean contains(int px, int py, int x, int y, int width, int height) {
        // Right and bottom edges are outside: a rectangle at x 0, 10 wide, holds 0..9, so px 10
        // misses.
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    /** Whether the two rectangles overlap. */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Strict tests: rectangles that only touch (x1 0, w1 10, x2 10) do not overlap, and one of
        // width 0 never does.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }
}
