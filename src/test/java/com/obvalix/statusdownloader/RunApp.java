package com.obvalix.statusdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the host's part and no more. Launches the manifest's launcher activity under Robolectric,
 * prints the views of every window, writes a PNG of the screen, and with -Dapp.interactive=true reads
 * commands from stdin: click ID-or-TEXT, type ID TEXT, back, wait SECONDS, tree, png FILE, quit.
 */
public class RunApp {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Host.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Host {
        private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            TestSupport.device();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            String cls = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
            open(new Intent().setClassName(app, cls));
            settle(5);
            tree();
            png(System.getProperty("app.png", "target/screen.png"));
            if (!Boolean.getBoolean("app.interactive")) return;
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            System.out.print("> ");
            while ((line = in.readLine()) != null) {
                String[] w = line.trim().split(" ", 3);
                try {
                    switch (w[0]) {
                        case "click": click(line.trim().substring(6)); break;
                        case "type": ((EditText) find(w[1])).setText(w[2]); break;
                        case "back": top().get().onBackPressed(); break;
                        case "wait": settle(Double.parseDouble(w[1])); break;
                        case "tree": tree(); break;
                        case "png": png(w[1]); break;
                        case "quit": return;
                        case "": break;
                        default: System.out.println("commands: click ID-or-TEXT, type ID TEXT, back, wait SECONDS, tree, png FILE, quit");
                    }
                    settle(1);
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
                System.out.print("> ");
            }
        }

        private ActivityController<? extends Activity> top() {
            return stack.peek();
        }

        @SuppressWarnings("unchecked")
        private void open(Intent intent) throws ClassNotFoundException {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) top().pause().stop();
            stack.push(Robolectric.buildActivity(c, intent).setup());
            System.out.println("== " + c.getSimpleName());
        }

        /** Runs the main looper for the given seconds of app time, letting real threads (network) deliver. */
        private void settle(double seconds) throws Exception {
            for (int i = 0; i < seconds * 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                Intent next = shadowOf(top().get()).getNextStartedActivity();
                if (next != null && next.getComponent() != null
                        && next.getComponent().getPackageName().equals(top().get().getPackageName())) {
                    open(next);
                }
                while (!stack.isEmpty() && top().get().isFinishing()) {
                    stack.pop().pause().stop().destroy();
                    if (stack.isEmpty()) return;
                    top().restart().resume();
                    System.out.println("== back to " + top().get().getClass().getSimpleName());
                }
            }
        }

        /** The windows on screen: the top activity's and the dialogs, not those of the activities below it. */
        private View[] roots() {
            WindowManagerGlobal g = WindowManagerGlobal.getInstance();
            List<View> out = new ArrayList<>();
            for (String name : g.getViewRootNames()) {
                View r = g.getRootView(name);
                boolean below = false;
                for (ActivityController<? extends Activity> c : stack) {
                    below |= c != top() && c.get().getWindow().peekDecorView() == r;
                }
                if (!below) out.add(r);
            }
            return out.toArray(new View[0]);
        }

        private View find(String key) {
            View[] rs = roots();
            for (int i = rs.length - 1; i >= 0; i--) {
                View v = find(rs[i], key);
                if (v != null) return v;
            }
            throw new IllegalArgumentException("no view " + key);
        }

        private View find(View v, String key) {
            if (v.getVisibility() != View.VISIBLE) return null;
            if (v.getId() != View.NO_ID && key.equals(name(v))) return v;
            if (v instanceof TextView && key.equalsIgnoreCase(String.valueOf(((TextView) v).getText()).trim())) return v;
            if (key.equals(String.valueOf(v.getContentDescription()))) return v;
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    View f = find(g.getChildAt(i), key);
                    if (f != null) return f;
                }
            }
            return null;
        }

        private void click(String key) {
            View v = find(key);
            while (v != null && !v.isClickable() && v.getParent() instanceof View) {
                if (v.getParent() instanceof AdapterView) { // a list row: the list handles the click
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int pos = list.getPositionForView(v);
                    list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                    return;
                }
                v = (View) v.getParent();
            }
            if (v == null || !v.performClick()) throw new IllegalStateException("not clickable: " + key);
        }

        private String name(View v) {
            try {
                return v.getResources().getResourceEntryName(v.getId());
            } catch (Exception e) {
                return String.valueOf(v.getId());
            }
        }

        private void tree() {
            View[] rs = roots();
            for (int i = 0; i < rs.length; i++) {
                System.out.println("-- window " + i);
                tree(rs[i], "");
            }
        }

        private void tree(View v, String indent) {
            if (v.getVisibility() != View.VISIBLE) return;
            StringBuilder s = new StringBuilder(indent).append(v.getClass().getSimpleName());
            if (v.getId() != View.NO_ID) s.append(" #").append(name(v));
            if (v instanceof Checkable) s.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) s.append(" \"").append(((TextView) v).getText()).append('"');
            int[] at = new int[2];
            v.getLocationOnScreen(at);
            s.append(" @").append(at[0]).append(',').append(at[1]).append(' ').append(v.getWidth()).append('x').append(v.getHeight());
            System.out.println(s);
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) tree(g.getChildAt(i), indent + "  ");
            }
        }

        private void png(String file) throws Exception {
            View[] rs = roots();
            View base = rs[0];
            Bitmap bm = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            for (View r : rs) {
                int[] at = new int[2];
                r.getLocationOnScreen(at);
                c.save();
                c.translate(at[0], at[1]);
                r.draw(c);
                c.restore();
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("png: " + file);
        }
    }
}
