package geometry;

/**
 * Packs a 2D point into one long: x in the high 32 bits and y in the low 32 bits, as raw float bits.
 */
public abstract class PointPacker {
    public static final long pack(float x, float y) {
        return (((long) Float.floatToRawIntBits(x)) << 32) | (((long) Float.floatToRawIntBits(y)) & 0xFFFFFFFFL);
    }
}
