/*
 * Helpers for a 4x4 matrix stored as a 16-float column-major array, where row r, column c sits at
 * index c*4+r. mapPoint projects a 2D point packed into a long through the matrix, setIdentity
 * resets the array, and translate multiplies a translation into the matrix in place. The
 * mask-taking translate variant fills zero for the axes its mask selects and then forwards to
 * translate. Each method reads or writes only the caller's array.
 */
package app.matrix;

import androidx.compose.ui.util.InlineClassHelperKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class Matrix4Kt {
    public static final Companion Companion = new Companion(null);

    /**
     * Treats the point as (x, y, 0, 1), so the z column (indices 8 to 11) never contributes.
     * Example: identity with index 12 = 5 and index 13 = -2 maps (1, 1) to w = 1 and result (6,
     * -1).
     */
    public static final long mapPoint(float[] $this$mapPoint, long point) {
        Intrinsics.checkNotNullParameter($this$mapPoint, "arg0");
        float x = InlineClassHelperKt.unpackFloat1(point);
        float y = InlineClassHelperKt.unpackFloat2(point);
        float w = ($this$mapPoint[3] * x) + ($this$mapPoint[7] * y) + $this$mapPoint[15];
        // Avoid dividing by zero for a degenerate projection.
        float invW = 0.0f;
        // With w equal to 0, invW stays 0 and both multiplied coordinates come out as 0 instead of
        // infinity.
        if (w != 0.0f) {
            invW = 1.0f / w;
        }
        return InlineClassHelperKt.packFloats((($this$mapPoint[0] * x) + ($this$mapPoint[4] * y) + $this$mapPoint[12]) * invW, invW * (($this$mapPoint[1] * x) + ($this$mapPoint[5] * y) + $this$mapPoint[13]));
    }

    /**
     * Writes 1 to indices 0, 5, 10 and 15 and 0 to the other twelve, so the array needs at least
     * 16 elements.
     */
    public static final void setIdentity(float[] $this$setIdentity) {
        Intrinsics.checkNotNullParameter($this$setIdentity, "arg0");
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                $this$setIdentity[(j * 4) + i] = i == j ? 1.0f : 0.0f;
            }
        }
    }

    /**
     * Computes column 3 of M times T: each new entry is a row of M dotted with (x, y, z, 1), and
     * columns 0 to 2 stay unchanged. Example: identity followed by translate(2, 3, 0) sets indices
     * 12 and 13 to 2 and 3, and index 15 stays 1.
     */
    public static final void translate(float[] $this$translate, float x, float y, float z) {
        Intrinsics.checkNotNullParameter($this$translate, "arg0");
        float _0 = ($this$translate[0] * x) + ($this$translate[4] * y) + ($this$translate[8] * z) + $this$translate[12];
        float _1 = ($this$translate[1] * x) + ($this$translate[5] * y) + ($this$translate[9] * z) + $this$translate[13];
        float _2 = ($this$translate[2] * x) + ($this$translate[6] * y) + ($this$translate[10] * z) + $this$translate[14];
        float _3 = ($this$translate[3] * x) + ($this$translate[7] * y) + ($this$translate[11] * z) + $this$translate[15];
        $this$translate[12] = _0;
        $this$translate[13] = _1;
        $this$translate[14] = _2;
        $this$translate[15] = _3;
    }

    // Bits set in the mask select the default value 0 for x, y and z.
    public static void translate$default(float[] matrix, float x, float y, float z, int mask, Object obj) {
        // Example: mask 5 zeroes x and z and keeps the passed y.
        if ((mask & 1) != 0) {
            x = 0.0f;
        }
        if ((mask & 2) != 0) {
            y = 0.0f;
        }
        if ((mask & 4) != 0) {
            z = 0.0f;
        }
        translate(matrix, x, y, z);
    }

    /**
     * Has no fields or methods; the public constructor ignores its marker argument and delegates
     * to the private one.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        private Companion() {
        }
    }
}
