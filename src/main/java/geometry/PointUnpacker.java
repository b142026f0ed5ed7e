package geometry;

/**
 * Takes back the x and y that PointPacker.pack stored in one long.
 */
public abstract class PointUnpacker {
    public static final float getX(long point) {
        return Float.intBitsToFloat((int) (point >> 32));
    }

    public static final float getY(long point) {
        return Float.intBitsToFloat((int) (point & 0xFFFFFFFFL));
    }
}
