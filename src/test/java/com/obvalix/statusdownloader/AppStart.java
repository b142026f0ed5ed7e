package com.obvalix.statusdownloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import com.firebase.ui.auth.SignInActivity;
import com.obvalix.statusmaster.R;
import java.lang.reflect.Field;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** What the facts, sign-in and profile tests share: the app as the launch leaves it, the user's own gestures. */
final class AppStart {
    private AppStart() {
    }

    /** The prefs SplashScreen and LanguageSelect leave behind (English), the device, notifications allowed. */
    static void seed() {
        TestSupport.device();
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TestSupport.prefs().edit().putString("sp_language", "0").putString("sp_auto_check_update", "0")
                .putString("sp_fcm_updates", "0").putString("sp_status_notification", "0")
                .putString("sp_notification_count", "0").putString("sp_first_time", "0").putString("sp_fab", "1")
                .putString("sp_user_id", "").putString("sp_fcm_quotes", "0").putString("sp_fcm_facts", "0")
                .putString("sp_download_facts_path", TestSupport.app().getExternalFilesDir(null) + "/Status Master/Facts/").apply();
    }

    /** MainActivity as the launch opens it, once its first user sync has answered. */
    static MainActivity main() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle(1500);
        return main;
    }

    /** The drawer's Login, the stand-in sign-in screen filled in, and its result handed back. */
    static void signIn(MainActivity main, String name, String email) throws InterruptedException {
        main.findViewById(R.id.buttonLoginLogout).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, request.intent).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(name);
        ((EditText) form.getChildAt(1)).setText(email);
        ((Button) form.getChildAt(2)).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), null);
        TestSupport.idleUntil(() -> !TestSupport.prefs().getString("sp_user_id", "").isEmpty(), 60000);
    }

    /** Lays a list out on a phone-sized screen so its rows exist. */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 640);
    }

    /** Clicks the given view of the row at position. */
    static void clickRow(RecyclerView list, int position, int id) {
        layout(list);
        list.scrollToPosition(position);
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
    }

    /** What Glide was last asked to show in the view (a URL, or a drawable id). */
    static Object shown(ImageView view) throws ReflectiveOperationException {
        Object request = view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return model.get(request);
    }
}
