package com.obvalix.statusdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowFileObserver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The start: the host's part and no more. Launches the manifest's launcher activity under Robolectric,
 * prints the views of every window, writes a PNG of the screen, and with -Dapp.interactive=true reads
 * commands from stdin: click ID-or-TEXT, tap LIST N, type ID TEXT, back, home, wait SECONDS, tree, png FILE, and the
 * device's and the user's part: start ACTIVITY, install PKG, push FILE-or-FOLDER DEVPATH, pick DEVPATH, allow, deny,
 * notifications, open N, message KEY=VALUE;..., quit. It draws the windows on screen as a phone does, runs
 * the app's services and plays its videos as the system does, and prints the outside intents the app sends.
 */
public class RunApp {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Host.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {SystemServices.class, Kernel.class, Decoder.class, Player.class})
    public static class Host {
        private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        /** The Home button was pressed: the app is in the background until one of its activities opens. */
        private boolean home;
        /** The app's last folder picker request and the activity that made it. */
        private Intent picker;
        private Activity pickerFrom;
        private ShadowActivity.PermissionsRequest answered;
        private final Set<String> deniedOnce = new HashSet<>();

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            TestSupport.device();
            // a new phone: the storage permissions are the user's to allow
            shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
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
                        case "tap": StatusFixture.touch((RecyclerView) find(w[1]), Integer.parseInt(w[2]) - 1, 50); break;
                        case "type": ((EditText) find(w[1])).setText(w[2]); break;
                        case "back": back(); break;
                        case "home": home(); break;
                        case "wait": settle(Double.parseDouble(w[1])); break;
                        case "tree": tree(); break;
                        case "png": png(w[1]); break;
                        case "start": open(new Intent().setClassName(app, w[1].contains(".") ? w[1] : RunApp.class.getPackageName() + "." + w[1])); break;
                        case "install": TestSupport.install(w[1]); break;
                        case "push": push(line.trim().substring(5)); break;
                        case "pick": pick(w[1]); break;
                        case "allow": answer(true); break;
                        case "deny": answer(false); break;
                        case "notifications": notifications(); break;
                        case "open": open(Integer.parseInt(w[1])); break;
                        case "message": message(line.trim().substring(8)); break;
                        case "quit": return;
                        case "": break;
                        default: System.out.println("commands: click ID-or-TEXT, tap LIST N, type ID TEXT, back, home, wait SECONDS, tree, png FILE, "
                                + "start ACTIVITY, install PKG, push FILE-or-FOLDER DEVPATH, pick DEVPATH, allow, deny, notifications, open N, "
                                + "message KEY=VALUE;..., quit");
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
            if (!stack.isEmpty() && !home) top().pause().stop();
            foreground(true);
            stack.push(Robolectric.buildActivity(c, intent).setup());
            System.out.println("== " + c.getSimpleName());
        }

        /** The Back key, to the top window: a dialog or sheet on top takes it (and is dismissed), else the activity. */
        private void back() {
            View[] rs = roots();
            View top = rs[rs.length - 1];
            if (top == rs[0]) {
                top().get().onBackPressed();
                return;
            }
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }

        /** The Home button: the top activity goes to the background with the app. */
        private void home() {
            if (!home) top().pause().stop();
            foreground(false);
        }

        /** The app's process as the activity manager reports it: in the foreground while one of its activities shows. */
        private void foreground(boolean front) {
            home = !front;
            TestSupport.appInFront(front);
        }

        /**
         * Runs the main looper for the given seconds of app time, letting real threads (network) deliver, and draws
         * the windows on screen each step, as a screen does (scrolls and animations advance as they are drawn).
         */
        private void settle(double seconds) throws Exception {
            for (int i = 0; i < seconds * 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                Intent next = shadowOf(top().get()).getNextStartedActivity();
                if (next != null && next.getComponent() != null
                        && next.getComponent().getPackageName().equals(top().get().getPackageName())) {
                    open(next);
                } else if (next != null) {
                    System.out.println("-> " + describe(next));
                    if (next.hasCategory(Intent.CATEGORY_HOME)) home(); // the launcher comes to the front
                    if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(next.getAction())) {
                        picker = next;
                        pickerFrom = top().get();
                    }
                }
                while (!stack.isEmpty() && top().get().isFinishing()) {
                    stack.pop().pause().stop().destroy();
                    if (stack.isEmpty()) return;
                    top().restart().resume();
                    System.out.println("== back to " + top().get().getClass().getSimpleName());
                }
                if (!home) draw();
            }
        }

        /** An outside intent as the app sent it: action, type, package, data and extras (a chooser's intent within). */
        private static String describe(Intent i) {
            StringBuilder s = new StringBuilder(String.valueOf(i.getAction()));
            if (i.getType() != null) s.append(" type=").append(i.getType());
            if (i.getPackage() != null) s.append(" package=").append(i.getPackage());
            if (i.getData() != null) s.append(" data=").append(i.getData());
            Bundle extras = i.getExtras();
            if (extras != null) {
                for (String k : extras.keySet()) {
                    Object v = extras.get(k);
                    s.append(' ').append(k).append('=').append(v instanceof Intent ? "{" + describe((Intent) v) + "}"
                            : v instanceof Object[] ? Arrays.toString((Object[]) v) : v);
                }
            }
            return s.toString();
        }

        /** The activity a window belongs to: its own window, or a dialog's or popup's context; null for the app's own. */
        private Activity owner(View root) {
            for (ActivityController<? extends Activity> c : stack) {
                if (c.get().getWindow().peekDecorView() == root) return c.get();
            }
            Context ctx = root.getContext();
            while (ctx instanceof ContextWrapper && !(ctx instanceof Activity)) ctx = ((ContextWrapper) ctx).getBaseContext();
            return ctx instanceof Activity ? (Activity) ctx : null;
        }

        /** The windows on screen, bottom first: the top activity's and its dialogs, not those of the activities below it. */
        private View[] roots() {
            WindowManagerGlobal g = WindowManagerGlobal.getInstance();
            View base = top().get().getWindow().getDecorView();
            List<View> out = new ArrayList<>(List.of(base));
            for (String name : g.getViewRootNames()) {
                View r = g.getRootView(name);
                Activity owner = owner(r);
                if (r != base && (owner == null || owner == top().get())) out.add(r);
            }
            return out.toArray(new View[0]);
        }

        /** The view with this id, text or description, on screen first (a pager's pages beside it come after). */
        private View find(String key) {
            View[] rs = roots();
            for (boolean onScreen : new boolean[] {true, false}) {
                for (int i = rs.length - 1; i >= 0; i--) {
                    View v = find(rs[i], key, onScreen);
                    if (v != null) return v;
                }
            }
            throw new IllegalArgumentException("no view " + key);
        }

        private View find(View v, String key, boolean onScreen) {
            if (v.getVisibility() != View.VISIBLE || onScreen && !v.getGlobalVisibleRect(new Rect())) return null;
            if (v.getId() != View.NO_ID && key.equals(name(v))) return v;
            if (v instanceof TextView && key.equalsIgnoreCase(String.valueOf(((TextView) v).getText()).trim())) return v;
            if (key.equals(String.valueOf(v.getContentDescription()))) return v;
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    View f = find(g.getChildAt(i), key, onScreen);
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

        /**
         * The screen: the top activity's window with the windows above it, each where the window manager puts it
         * (its gravity and offsets) and a dim behind a dialog that asks for one.
         */
        private Bitmap draw() {
            View[] rs = roots();
            Bitmap bm = Bitmap.createBitmap(Math.max(1, rs[0].getWidth()), Math.max(1, rs[0].getHeight()), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            Rect screen = new Rect(0, 0, bm.getWidth(), bm.getHeight());
            for (View r : rs) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) r.getLayoutParams();
                Rect at = new Rect();
                Gravity.apply(lp.gravity, r.getWidth(), r.getHeight(), screen, lp.x, lp.y, at);
                if (r != rs[0] && (lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    c.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
                }
                c.save();
                c.translate(at.left, at.top);
                r.draw(c);
                c.restore();
            }
            return bm;
        }

        private void png(String file) throws Exception {
            try (FileOutputStream out = new FileOutputStream(file)) {
                draw().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("png: " + file);
        }

        /**
         * Files of this machine onto the device's storage, into the folder DEVPATH: each written under a temporary
         * name beside the folder and renamed into it, as WhatsApp saves a status (a watcher of the folder gets MOVED_TO).
         */
        private void push(String args) throws IOException {
            String[] w = args.trim().split(" ");
            File folder = new File(Environment.getExternalStorageDirectory(), w[w.length - 1]);
            folder.mkdirs();
            for (int i = 0; i < w.length - 1; i++) {
                File from = new File(w[i]);
                File[] files = from.isDirectory() ? from.listFiles(File::isFile) : new File[] {from};
                Arrays.sort(files);
                for (File f : files) {
                    File temp = new File(folder.getParentFile(), "." + f.getName() + ".tmp");
                    Files.copy(f.toPath(), temp.toPath());
                    Files.move(temp.toPath(), new File(folder, f.getName()).toPath());
                    Kernel.moved(folder, f.getName());
                    System.out.println("pushed " + f.getName());
                }
            }
        }

        /** The system folder picker's answer to the app's last request: the tree of DEVPATH on the primary volume. */
        private void pick(String devPath) {
            Intent result = new Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:" + devPath))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            shadowOf(pickerFrom).receiveResult(picker, Activity.RESULT_OK, result);
        }

        /** The user's answer to the top activity's pending permission request. */
        private void answer(boolean allow) {
            ShadowActivity.PermissionsRequest request = shadowOf(top().get()).getLastRequestedPermission();
            if (request == null || request == answered) throw new IllegalStateException("no permission request");
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (allow) shadowOf(top().get().getApplication()).grantPermissions(request.requestedPermissions);
            else shadowOf(top().get().getApplication()).denyPermissions(request.requestedPermissions);
            for (String p : request.requestedPermissions) {
                // after a first denial the app may ask again and show why; after a second, not ("don't ask again")
                shadowOf(top().get().getPackageManager()).setShouldShowRequestPermissionRationale(p, !allow && deniedOnce.add(p));
            }
            top().get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }

        /** What the app has posted, as the phone shows it: nothing while POST_NOTIFICATIONS is denied. */
        private StatusBarNotification[] posted() {
            Application app = RuntimeEnvironment.getApplication();
            if (app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return new StatusBarNotification[0];
            }
            return app.getSystemService(NotificationManager.class).getActiveNotifications();
        }

        private void notifications() {
            StatusBarNotification[] posted = posted();
            for (int i = 0; i < posted.length; i++) {
                Bundle extras = posted[i].getNotification().extras;
                System.out.println((i + 1) + ". " + extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }

        /** A tap on notification n: its PendingIntent is sent, and an auto-cancel one goes away. */
        private void open(int n) throws Exception {
            StatusBarNotification tapped = posted()[n - 1];
            tapped.getNotification().contentIntent.send();
            if ((tapped.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancel(tapped.getTag(), tapped.getId());
            }
        }

        /** A push message with these data keys, as the push service hands it to the app's messaging service. */
        private void message(String data) {
            Application app = RuntimeEnvironment.getApplication();
            Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
            event.setClassName(app, app.getPackageManager().resolveService(event, 0).serviceInfo.name);
            for (String pair : data.split(";")) {
                String[] kv = pair.split("=", 2);
                event.putExtra(kv[0].trim(), kv.length > 1 ? kv[1] : "");
            }
            app.startService(event);
        }
    }

    /**
     * The system's part for the app's own services: it creates and starts one that the app starts, hands its binder
     * to bindService, and destroys it once it is stopped and unbound; each a moment later on the main thread, as Android
     * does. The activity manager lists the running ones.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class SystemServices extends ShadowContextImpl {
        private static final Map<ComponentName, Running> running = new LinkedHashMap<>();
        private static int startId;

        private static final class Running {
            ServiceController<? extends Service> service;
            boolean started;
            IBinder binder;
            final Set<ServiceConnection> connections = new HashSet<>();
        }

        private static ComponentName own(Intent intent) {
            ComponentName c = intent.getComponent();
            return c != null && c.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()) ? c : null;
        }

        private static void later(Runnable r) {
            new Handler(Looper.getMainLooper()).post(r);
        }

        @SuppressWarnings("unchecked")
        private static Running create(ComponentName c, Intent intent) {
            Running r = running.get(c);
            if (r != null) return r;
            r = new Running();
            try {
                r.service = Robolectric.buildService((Class<? extends Service>) Class.forName(c.getClassName()), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(c, r);
            r.service.create();
            list();
            return r;
        }

        private static void stopIfUnused(ComponentName c) {
            Running r = running.get(c);
            if (r != null && !r.started && r.connections.isEmpty()) {
                r.service.destroy();
                running.remove(c);
                list();
            }
        }

        private static void list() {
            List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
            for (Map.Entry<ComponentName, Running> e : running.entrySet()) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = e.getKey();
                info.started = e.getValue().started;
                info.foreground = shadowOf(e.getValue().service.get()).getLastForegroundNotification() != null
                        && !shadowOf(e.getValue().service.get()).isForegroundStopped();
                infos.add(info);
            }
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setServices(infos);
        }

        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            ComponentName c = own(intent);
            if (c == null) return super.startService(intent);
            later(() -> {
                Running r = create(c, intent);
                r.started = true;
                list();
                r.service.withIntent(intent).startCommand(0, ++startId);
            });
            return c;
        }

        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent intent) {
            return own(intent) == null ? super.startForegroundService(intent) : startService(intent);
        }

        @Implementation
        @Override
        protected boolean stopService(Intent intent) {
            ComponentName c = own(intent);
            if (c == null) return super.stopService(intent);
            later(() -> {
                if (running.containsKey(c)) running.get(c).started = false;
                stopIfUnused(c);
            });
            return running.containsKey(c);
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            ComponentName c = own(intent);
            if (c == null) return super.bindService(intent, connection, flags);
            later(() -> {
                Running r = create(c, intent);
                r.connections.add(connection);
                if (r.binder == null) r.binder = r.service.get().onBind(intent);
                connection.onServiceConnected(c, r.binder);
            });
            return true;
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            for (Map.Entry<ComponentName, Running> e : running.entrySet()) {
                if (e.getValue().connections.remove(connection)) {
                    later(() -> stopIfUnused(e.getKey()));
                    return;
                }
            }
            super.unbindService(connection);
        }
    }

    /**
     * The kernel's part for folder watchers: a file renamed into a watched folder is reported as MOVED_TO, on the
     * watcher's own thread (Robolectric's own FileObserver reports no MOVED_TO).
     */
    @Implements(FileObserver.class)
    public static class Kernel extends ShadowFileObserver {
        private static final Set<Kernel> watching = new HashSet<>();
        @RealObject
        private FileObserver observer;
        private List<File> files;
        private int mask;

        @Implementation
        @Override
        protected void __constructor__(String path, int mask) {
            __constructor__(List.of(new File(path)), mask);
        }

        @Implementation
        @Override
        protected void __constructor__(List<File> files, int mask) {
            super.__constructor__(files, mask);
            this.files = files;
            this.mask = mask;
        }

        @Implementation
        @Override
        protected synchronized void startWatching() throws IOException {
            super.startWatching();
            synchronized (watching) {
                watching.add(this);
            }
        }

        @Implementation
        @Override
        protected void stopWatching() {
            super.stopWatching();
            synchronized (watching) {
                watching.remove(this);
            }
        }

        static void moved(File folder, String name) {
            synchronized (watching) {
                for (Kernel k : watching) {
                    if ((k.mask & FileObserver.MOVED_TO) != 0 && k.files.contains(folder)) {
                        new Thread(() -> k.observer.onEvent(FileObserver.MOVED_TO, name)).start();
                    }
                }
            }
        }
    }

    /**
     * The phone's media player behind the app's VideoViews: a video that is set is prepared (its length read from its
     * movie header, a content URI's through the app's resolver), then plays on with app time once started, stops on
     * pause, jumps on seek and reports its end. No frames are drawn.
     */
    @Implements(VideoView.class)
    public static class Player extends ShadowVideoView {
        @RealObject
        private VideoView view;
        private final Handler main = new Handler(Looper.getMainLooper());
        private final Runnable prepared = () -> {
            if (getOnPreparedListener() != null) getOnPreparedListener().onPrepared(null);
        };
        private final Runnable end = this::end;
        private int length;
        /** The position where playing last began or was moved to, and the app time of it (-1 while not playing). */
        private int from;
        private long since = -1;

        @Implementation
        @Override
        protected void setVideoURI(Uri uri) {
            super.setVideoURI(uri);
            stopPlayback();
            try (InputStream in = "content".equals(uri.getScheme())
                    ? view.getContext().getContentResolver().openInputStream(uri) : new FileInputStream(uri.getPath())) {
                length = Integer.parseInt(Decoder.duration(in));
                main.post(prepared);
            } catch (Exception e) {
                System.out.println("! can't play " + uri + ": " + e);
            }
        }

        @Implementation
        @Override
        protected void start() {
            if (!isPlaying()) {
                if (from >= length) from = 0;
                play();
            }
            super.start();
        }

        @Implementation
        @Override
        protected void pause() {
            from = getCurrentPosition();
            hold();
            super.pause();
        }

        @Implementation
        @Override
        protected void stopPlayback() {
            from = 0;
            hold();
            main.removeCallbacks(prepared);
            super.stopPlayback();
        }

        @Implementation
        @Override
        protected void seekTo(int ms) {
            from = Math.max(0, Math.min(ms, length));
            if (since >= 0) play();
            super.seekTo(from);
        }

        @Implementation
        @Override
        protected int getCurrentPosition() {
            return since < 0 ? from : (int) Math.min(length, from + SystemClock.uptimeMillis() - since);
        }

        @Implementation
        @Override
        protected int getDuration() {
            return length;
        }

        /** The position runs on from {@code from}, starting now, and the end is due when the rest has played. */
        private void play() {
            since = SystemClock.uptimeMillis();
            main.removeCallbacks(end);
            main.postDelayed(end, length - from);
        }

        /** The position stays at {@code from}; no end is due. */
        private void hold() {
            since = -1;
            main.removeCallbacks(end);
        }

        private void end() {
            from = length;
            hold();
            super.pause();
            if (getOnCompletionListener() != null) getOnCompletionListener().onCompletion(null);
        }
    }

    /** The device's media decoder: a video file reports the duration written in its movie header, as a phone's does. */
    @Implements(MediaMetadataRetriever.class)
    public static class Decoder extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            try (InputStream in = new FileInputStream(path)) {
                String duration = duration(in);
                if (duration != null) addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
            } catch (IOException e) {
                // no such file: no metadata
            }
            super.setDataSource(path);
        }

        /**
         * Milliseconds from an MP4's movie header (moov/mvhd: version, flags, times, timescale, duration), or null; the
         * boxes are read in order, into moov and past the others, so a stream serves as well as a file.
         */
        static String duration(InputStream stream) {
            DataInputStream in = new DataInputStream(stream);
            try {
                while (true) {
                    long size = in.readInt() & 0xFFFFFFFFL;
                    byte[] type = new byte[4];
                    in.readFully(type);
                    int header = 8;
                    if (size == 1) {
                        size = in.readLong();
                        header = 16;
                    }
                    String box = new String(type, StandardCharsets.US_ASCII);
                    if (box.equals("mvhd")) {
                        int version = in.readInt() >>> 24;
                        in.skipNBytes(version == 1 ? 16 : 8);
                        long scale = in.readInt() & 0xFFFFFFFFL;
                        long length = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                        return String.valueOf(length * 1000 / scale);
                    } else if (!box.equals("moov")) {
                        if (size < header) return null; // a box to the end of the file (size 0) or a broken one
                        in.skipNBytes(size - header);
                    }
                }
            } catch (IOException e) {
                return null; // the end of the file, no mvhd
            }
        }
    }
}
