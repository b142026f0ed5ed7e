/*
 * A Robolectric test that calls noOp, then checks that createChannel returns a channel carrying
 * the given id, name and importance.
 */
package app.quotes;

import static org.junit.Assert.assertEquals;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
    @Test
    public void createChannelKeepsItsValuesAndNoOpReturns() {
        // The test only requires that noOp returns without throwing.
        NoOpKt.noOp();
        NotificationChannel c = NotificationHelperKt.createChannel("quotes", "Quotes", NotificationManager.IMPORTANCE_HIGH);
        assertEquals("quotes", c.getId());
        assertEquals("Quotes", c.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, c.getImportance());
    }
}
