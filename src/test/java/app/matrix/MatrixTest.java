/*
 * Robolectric tests for the 16-float matrix helpers in Matrix4Kt and MatrixKt. Each test goes
 * through map, which packs a point into one long, transforms it with mapPoint and unpacks both
 * coordinates. The tests check translation, the translate default-argument mask, division by the w
 * row (including w equal to zero) and that setFrom copies an android.graphics.Matrix.
 */
package app.matrix;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import androidx.compose.ui.util.InlineClassHelperKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatrixTest {
    private static float[] map(float[] m, float x, float y) {
        long p = Matrix4Kt.mapPoint(m, InlineClassHelperKt.packFloats(x, y));
        return new float[] {InlineClassHelperKt.unpackFloat1(p), InlineClassHelperKt.unpackFloat2(p)};
    }

    @Test
    public void translatedIdentityMovesPackedPoints() {
        float[] m = new float[16];
        Matrix4Kt.setIdentity(m);
        Matrix4Kt.translate(m, 2f, 3f, 0f);
        float[] p = map(m, 1.5f, -1f);
        // 1.5 + 2 gives 3.5, and -1 + 3 gives 2.
        assertEquals(3.5f, p[0], 0f);
        assertEquals(2f, p[1], 0f);
    }

    @Test
    public void translateDefaultMaskZeroesTheMaskedAxes() {
        float[] m = new float[16];
        Matrix4Kt.setIdentity(m);
        // Mask bits 2 and 4 select defaults for y and z, so 9 and 7 are ignored and only x reaches
        // m[12].
        Matrix4Kt.translate$default(m, 4f, 9f, 7f, 2 | 4, null);
        assertEquals(4f, m[12], 0f);
        assertEquals(0f, m[13], 0f);
        assertEquals(0f, m[14], 0f);
    }

    @Test
    public void perspectiveRowDividesAndZeroWGivesOrigin() {
        float[] m = new float[16];
        Matrix4Kt.setIdentity(m);
        // With w fixed at 2, the point (4, 6) divides down to (2, 3).
        m[15] = 2f;
        float[] p = map(m, 4f, 6f);
        assertEquals(2f, p[0], 0f);
        assertEquals(3f, p[1], 0f);
        m[7] = -0.5f; // w = -0.5 * y + 2 is 0 at y = 4
        p = map(m, 4f, 4f);
        // A zero w is expected to yield the origin rather than infinities.
        assertEquals(0f, p[0], 0f);
        assertEquals(0f, p[1], 0f);
    }

    @Test
    public void setFromMapsLikeTheAndroidMatrix() {
        Matrix a = new Matrix();
        a.setScale(2f, 3f);
        a.postSkew(0.5f, 0.25f);
        a.postTranslate(5f, -6f);
        float[] m = new float[16];
        MatrixKt.setFrom(m, a);
        float[] expected = {1f, 2f};
        // The expected point comes from the Android Matrix itself; the 1e-5 tolerance absorbs
        // float rounding.
        a.mapPoints(expected);
        float[] p = map(m, 1f, 2f);
        assertEquals(expected[0], p[0], 1e-5f);
        assertEquals(expected[1], p[1], 1e-5f);
    }
}
