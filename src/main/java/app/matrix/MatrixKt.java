/*
 * Rewrites a float array in place so that an android.graphics.Matrix becomes the same 16-float
 * column-major layout that Matrix4Kt reads.
 */
package app.matrix;

import android.graphics.Matrix;

import kotlin.jvm.internal.Intrinsics;

public abstract class MatrixKt {
    // Copies a 3x3 android.graphics.Matrix into a 4x4 column-major float array.
    public static final void setFrom(float[] $this$setFrom, Matrix matrix) {
        Intrinsics.checkNotNullParameter($this$setFrom, "$this$setFrom");
        Intrinsics.checkNotNullParameter(matrix, "matrix");
        // getValues fills indices 0 to 8 in row-major order, and the array must hold at least 16
        // entries for the writes below. All nine values are copied to locals first because the
        // scatter overwrites slots 1 to 8 before they would otherwise be read.
        matrix.getValues($this$setFrom);
        float m11 = $this$setFrom[0];
        float m12 = $this$setFrom[1];
        float m13 = $this$setFrom[2];
        float m14 = $this$setFrom[3];
        float m15 = $this$setFrom[4];
        float m16 = $this$setFrom[5];
        float m17 = $this$setFrom[6];
        float m18 = $this$setFrom[7];
        float m19 = $this$setFrom[8];
        // The Android third row and column move to index 3 of the 4x4, and the z row and column
        // become identity. Example: MTRANS_X at index 2 lands at 12, the perspective values at 6
        // and 7 land at 3 and 7, and index 8 goes to 15.
        $this$setFrom[0] = m11;
        $this$setFrom[1] = m14;
        $this$setFrom[2] = 0.0f;
        $this$setFrom[3] = m17;
        $this$setFrom[4] = m12;
        $this$setFrom[5] = m15;
        $this$setFrom[6] = 0.0f;
        $this$setFrom[7] = m18;
        $this$setFrom[8] = 0.0f;
        $this$setFrom[9] = 0.0f;
        $this$setFrom[10] = 1.0f;
        $this$setFrom[11] = 0.0f;
        $this$setFrom[12] = m13;
        $this$setFrom[13] = m16;
        $this$setFrom[14] = 0.0f;
        $this$setFrom[15] = m19;
    }
}
