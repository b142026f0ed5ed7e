/*
 * Runs the main screen: a drawer, a toolbar and four bottom-navigation tabs kept alive in one
 * fragment manager, plus banners about status-folder access, missing apps, updates and
 * notification permission. Most state lives in shared preferences as "0"/"1" strings, which click
 * handlers write and the resume and folder checks read back. Picking a source goes through
 * selectWhatsAppSource to updateWhatsAppPath, which resolves a persisted folder grant or asks for
 * one with the tree picker, saves the path and reloads the home fragment. Creation starts or stops
 * a bound status service, then fetches a messaging token and posts user data with Volley.
 */
package com.obvalix.statusdownloader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalix.statusmaster.R;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.documentfile.provider.DocumentFile;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.request.RequestOptions;
import com.android.volley.VolleyError;
import app.quotes.QuotesFragment;
import app.quotes.Refreshable;

/**
 * Implements Refreshable so that the bound status service can be given this activity as its
 * callback, and refresh() then reloads the photo and video fragments. Views found in onCreate are
 * kept as fields because later callbacks, such as network replies, picker results and resume,
 * update them.
 */
public class MainActivity extends AppCompatActivity implements Refreshable {

    /**
     * Its label also records the login state: onLoginLogoutClick compares it with the login
     * string, and setLoginState is the only place here that changes it.
     */
    private Button loginLogoutButton;
    private DrawerLayout drawerLayout;
    private ListView menuListView;
    private ListView modesListView;
    private ImageView photoImage;
    private ImageView notificationsIcon;
    private ImageView languageIcon;
    /**
     * Drawer list of the two status sources, backed by modeList; its selection marks the active
     * source and each item's index shows that source's status count.
     */
    private FolderAdapter modesAdapter;
    private LinearLayout updateLayout;
    private LinearLayout allowNotificationsLayout;
    private TextView updateText;

    /**
     * Raw list of MediaItem update entries, with the version as caption plus a description.
     * checkForUpdates clears it before a request, parseUpdates fills it, showUpdateBanner replaces
     * it, and the update button shows whatever it holds.
     */
    private ArrayList updateList = new ArrayList();
    /**
     * Two MediaItem entries in drawer order, 0 for the standard source and 1 for Business;
     * countStatuses writes each one's status count into its index field.
     */
    private ArrayList modeList = new ArrayList();
    private Toolbar toolbar;
    /**
     * Set only by serviceConnection. serviceBound guards both unbind calls, so unbindService is
     * only called while a binding is recorded.
     */
    private MyService myService;
    private boolean serviceBound = false;

    private BottomNavigationView bottomNavigation;
    /**
     * Fresh instances are created with the activity, but initialize replaces them with the ones
     * the fragment manager restored, when there are any.
     */
    private Fragment homeFragment = new HomeFragment();
    private Fragment quotesFragment = new QuotesFragment();
    private Fragment factsFragment = new FactsFragment();
    private Fragment downloadsFragment = new DownloadsFragment();

    /**
     * Obtained during construction; this same manager handles every add, hide and show in the
     * class.
     */
    private final FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Names the tab fragment now shown; every tab switch hides this one and shows the target, so
     * it has to track the visible fragment exactly.
     */
    private Fragment currentFragment = homeFragment;
    /**
     * Static weak reference to the latest instance, set in initialize, so other code can reach the
     * activity without keeping a finished instance alive.
     */
    private static WeakReference activityRef;
    private FloatingActionButton fab;
    private LinearLayout noWhatsAppLayout;
    private LinearLayout noWhatsAppPathLayout;
    private TextView noWhatsAppText;
    private TextView noWhatsAppPathText;
    private LinearLayout logoLayout;
    private LinearLayout profileLayout;
    private TextView nameText;
    private TextView emailText;
    private TextView authWhatsAppText;
    private LinearLayout authWhatsAppLayout;

    /**
     * The cast to MyService.ServiceBinder holds only for a service in this process that returns
     * that binder type. Once connected, the service is handed this activity as its status
     * callback.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            MyService.ServiceBinder serviceBinder = (MyService.ServiceBinder) binder;
            myService = serviceBinder.getService();
            serviceBound = true;
            myService.setStatusCallback(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset on an unexpected disconnect; myService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Registered in a field initializer because registerForActivityResult must run before the
     * activity reaches STARTED. Each launch, made from launchFolderPicker, comes back through
     * onDirectoryPicked.
     */
    ActivityResultLauncher activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onDirectoryPicked(result));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Button installWhatsAppButton = findViewById(R.id.buttonView);
        Button allowNotificationsButton = findViewById(R.id.buttonAllow);
        Button openPlayStoreButton = findViewById(R.id.buttonInstall);
        loginLogoutButton = findViewById(R.id.buttonLoginLogout);
        bottomNavigation = findViewById(R.id.bottomNavigationView);

        drawerLayout = findViewById(R.id.drawerLayout);
        fab = findViewById(R.id.fab);
        photoImage = findViewById(R.id.imageViewPhotoId);
        updateLayout = findViewById(R.id.linearLayoutUpdate);
        noWhatsAppLayout = findViewById(R.id.linearLayoutNoWhatsApp);
        noWhatsAppPathLayout = findViewById(R.id.linearLayoutNoWhatsAppPath);
        allowNotificationsLayout = findViewById(R.id.linearLayoutAllowNotifications);
        menuListView = findViewById(R.id.listViewMenu);
        modesListView = findViewById(R.id.listViewMenuModes);
        logoLayout = findViewById(R.id.linearLayoutLogo);
        profileLayout = findViewById(R.id.linearLayoutProfile);
        ImageView closeUpdatesButton = findViewById(R.id.imageViewClose);
        ImageView closeNoWhatsAppButton = findViewById(R.id.imageViewCloseNoWhatsAppPath);
        ImageView closeAllowNotificationsButton = findViewById(R.id.imageViewCloseAllowNotifications);

        toolbar = findViewById(R.id.toolbar);
        ImageView homeMenu = toolbar.findViewById(R.id.imageViewHome);
        notificationsIcon = toolbar.findViewById(R.id.imageViewNotifications);
        languageIcon = toolbar.findViewById(R.id.imageViewLanguage);

        updateText = findViewById(R.id.textViewUpdate);
        noWhatsAppText = findViewById(R.id.textViewNoWhatsApp);
        noWhatsAppPathText = findViewById(R.id.textViewNoWhatsAppPath);
        nameText = findViewById(R.id.textViewName);
        emailText = findViewById(R.id.textViewEmailId);
        ImageView closeAuthWhatsAppBtn = findViewById(R.id.imageViewCloseAuthWhatsApp);
        authWhatsAppLayout = findViewById(R.id.linearLayoutAuthWhatsApp);
        authWhatsAppText = findViewById(R.id.textViewAuthWhatsApp);

        Button openWhatsAppButton = findViewById(R.id.buttonConnect);

        // The connect button first shows an explanatory sheet; only that sheet's grant button
        // opens the folder picker.
        openWhatsAppButton.setOnClickListener(view -> showPermissionSheet(view));
        closeAuthWhatsAppBtn.setOnClickListener(view -> hideAuthWhatsApp(view));

        // initialize runs after the views it uses (bottom navigation, drawer lists, FAB,
        // notification banner) have been looked up and before the click listeners are attached.
        initialize();

        menuListView.setOnItemClickListener((parent, view, position, id) -> onMenuItemClick(parent, view, position, id));
        modesListView.setOnItemClickListener((parent, view, position, id) -> onModeItemClick(parent, view, position, id));

        homeMenu.setOnClickListener(view -> onHomeClick(view));
        installWhatsAppButton.setOnClickListener(view -> showUpdateList(view));
        openPlayStoreButton.setOnClickListener(view -> openPlayStore(view));

        closeUpdatesButton.setOnClickListener(view -> hideNoWhatsApp(view));
        closeNoWhatsAppButton.setOnClickListener(view -> hideWhatsAppPathWarning(view));

        photoImage.setOnClickListener(view -> openProfile(view));
        loginLogoutButton.setOnClickListener(view -> onLoginLogoutClick(view));
        notificationsIcon.setOnClickListener(view -> openNotifications(view));
        languageIcon.setOnClickListener(view -> toggleLanguage(view));

        allowNotificationsButton.setOnClickListener(view -> requestNotificationPermission(view));
        closeAllowNotificationsButton.setOnClickListener(view -> hideAllowNotifications(view));
    }

    /**
     * Returns null until an instance has run initialize; afterwards the referent can be cleared
     * once that instance is collected.
     */
    public static WeakReference getActivityRef() {
        return activityRef;
    }

    private void initialize() {
        // Ads initialization runs asynchronously and its completion callback does nothing.
        MobileAds.initialize(this, status -> onAdsInitialized(status));

        // Replaced on each creation, so after a language restart it points to the new instance,
        // which the old instance's onDestroy checks.
        activityRef = new WeakReference(this);

        // The order must match the position checks in onMenuItemClick and the drawable array
        // below, entry by entry.
        String[] menuTitles = {"Recommend to friends", "Rate us", "Feedback", "Settings", "Help", "Exit"};

        GridImageAdapter menuAdapter = new GridImageAdapter(this, R.layout.actionbar_item, new int[]{R.drawable.share, R.drawable.rate_us, R.drawable.feedback, R.drawable.settings, R.drawable.help, R.drawable.exit}, menuTitles);
        menuListView.setAdapter(menuAdapter);

        // Counts start at 0 and are filled in by countStatuses once the folders are checked.
        String[] modesTitles = {"WhatsApp", "WhatsApp Business"};
        int[] modesCounts = {0, 0};

        modeList = new ArrayList();

        for (int i = 0; i < modesCounts.length; i++) {
            MediaItem item = new MediaItem();
            item.setFileName(modesTitles[i]);
            item.setIndex(modesCounts[i]);
            modeList.add(item);
        }

        modesAdapter = new FolderAdapter(this, R.layout.actionbar_modes_items, modeList);
        modesListView.setAdapter(modesAdapter);

        bottomNavigation.setItemIconTintList(null);
        bottomNavigation.setOnItemSelectedListener(item -> onNavItemSelected(item));

        // All four fragments are added once and switched with hide/show, so each keeps its state.
        // Home is added last and left visible, which matches the initial currentFragment. Tags "1"
        // to "4" follow the bottom navigation order. A recreated activity gets them back from the
        // fragment manager, so it takes those and the one left visible instead of adding more.
        if (fragmentManager.findFragmentByTag("1") == null) {
            fragmentManager.beginTransaction().add(R.id.nav_host_fragment, downloadsFragment, "4").hide(downloadsFragment).commit();
            fragmentManager.beginTransaction().add(R.id.nav_host_fragment, factsFragment, "3").hide(factsFragment).commit();
            fragmentManager.beginTransaction().add(R.id.nav_host_fragment, quotesFragment, "2").hide(quotesFragment).commit();
            fragmentManager.beginTransaction().add(R.id.nav_host_fragment, homeFragment, "1").commit();
        } else {
            homeFragment = fragmentManager.findFragmentByTag("1");
            quotesFragment = fragmentManager.findFragmentByTag("2");
            factsFragment = fragmentManager.findFragmentByTag("3");
            downloadsFragment = fragmentManager.findFragmentByTag("4");
            for (Fragment fragment : new Fragment[]{homeFragment, quotesFragment, factsFragment, downloadsFragment}) {
                if (!fragment.isHidden()) {
                    currentFragment = fragment;
                }
            }
        }

        // Concatenating with an empty string turns a stored null into the text null, so equals
        // never throws; only the exact value 1 enables the service.
        String statusNotification = "" + MyUtility.getPrefs(MainActivity.this).getString("sp_status_notification", "");

        Intent serviceIntent = new Intent(this, MyService.class);

        // With the setting on, the service is started (as a foreground service from Android 8)
        // only when not already running, then bound so it can call back into this activity. With
        // it off, a running service is stopped and a recorded binding is released.
        if (statusNotification.equals("1")) {

            if (!MyUtility.isServiceRunning(this, MyService.class)) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent);
                } else {
                    startService(serviceIntent);
                }
            }

            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {

            if (MyUtility.isServiceRunning(this, MyService.class)) {
                stopService(serviceIntent);
            }

            // The callback is cleared before unbinding so the service no longer points at this
            // activity.
            if (serviceBound) {
                myService.setStatusCallback(null);
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }

        // An empty sp_fab means no scroll has hidden the FAB yet, and only then does it play its
        // slide-down animation; attachScrollListener later stores 1 there.
        if (("" + MyUtility.getPrefs(MainActivity.this).getString("sp_fab", "")).equals("")) {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
            fab.startAnimation(animation);
        }

        // Also called on each resume, so the banner follows permission changes made in system
        // settings.
        updateAllowNotificationVisibility();

        // Starts the token lookup and the user sync that sets the drawer's login state.
        fetchFirebaseToken();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        prefs.edit().putBoolean("isActive", false).apply();
        // Releases the status service binding. The callback is cleared only while no newer
        // instance (language toggle) has taken over activityRef and the service's callback.
        if (serviceBound) {
            if (activityRef.get() == this) {
                myService.setStatusCallback(null);
            }
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home item toggles the drawer; every item still goes on to the superclass.
        if (id == android.R.id.home) {
            toggleDrawer();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        prefs.edit().putBoolean("isActive", false).apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is read and the request code is not checked. A grant stores 0 and
        // a denial stores 1, which requestNotificationPermission uses to choose its path; an empty
        // result, as on a cancelled request, stores nothing.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MyUtility.getPrefs(MainActivity.this).edit().putString("sp_first_time", "0").apply();
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                MyUtility.getPrefs(MainActivity.this).edit().putString("sp_first_time", "1").apply();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // isActive is written true here and false in onPause and onDestroy, so it is true only
        // while this screen is resumed.
        prefs.edit().putBoolean("isActive", true).apply();
        // Each return to the screen refreshes the language icon, resets pending notifications
        // (which may switch to the home tab), shows a pushed update dialog, updates the bell icon,
        // runs the optional server update check and updates the permission banner.
        updateLanguageIcon();
        clearNotificationCount();
        showFcmUpdates();
        updateNotificationIcon();
        checkForUpdates();
        updateAllowNotificationVisibility();
    }

    /**
     * Takes a source key (whatsapp or whatsapp_business) or a tree URI string and settles
     * sp_whatsApp_path. If a grant matches the source, its URI is saved and statuses load. If
     * grants exist only for other folders, the raw argument is saved, statuses are cleared, the
     * folder checks rerun and the method returns without loading. With no .Statuses grant at all,
     * the path is emptied and statuses still load. In the no-match cases the auth banner appears
     * only while sp_whatsapp_message_close is 0.
     */
    public void updateWhatsAppPath(String whatsAppPath) {
        if (hasPersistedStatusPermission()) {
            // The encoded segment lets a picked tree URI route here as well as the plain key. A
            // Business URI fails this test because Business sits between WhatsApp and %2FMedia, so
            // it falls through to the Business branch.
            if (whatsAppPath.equals("whatsapp") || whatsAppPath.contains("WhatsApp%2FMedia%2F.Statuses")) {
                String whatsAppUri = findPersistedStatusUri("whatsapp");

                // findPersistedStatusUri returns an empty string when no grant matches, so this
                // test also detects a missing grant for this source.
                if (whatsAppUri.contains("WhatsApp%2FMedia%2F.Statuses")) {
                    MyUtility.getPrefs(MainActivity.this).edit().putString("sp_whatsApp_path", findPersistedStatusUri("whatsapp")).apply();
                    authWhatsAppLayout.setVisibility(View.GONE);
                } else {
                    String authWhatsApp = "" + MyUtility.getPrefs(MainActivity.this).getString("sp_whatsapp_message_close", "");

                    if (authWhatsApp.equals("0")) {
                        authWhatsAppText.setText(getString(R.string.whatsApp).concat(" ").concat(getString(R.string.status)));
                        authWhatsAppLayout.setVisibility(View.VISIBLE);
                    } else {
                        authWhatsAppLayout.setVisibility(View.GONE);
                    }

                    // In this case the raw argument, a key or a URI, is saved rather than a
                    // granted URI.
                    MyUtility.getPrefs(MainActivity.this).edit().putString("sp_whatsApp_path", whatsAppPath).apply();
                    ((HomeFragment) HomeFragment.getInstance().get()).clearStatuses();
                    checkWhatsAppFolders();
                    return;
                }
            } else if (whatsAppPath.equals("whatsapp_business") || whatsAppPath.contains("WhatsApp%20Business%2FMedia%2F.Statuses")) {
                String whatsAppBusinessUri = findPersistedStatusUri("business");

                if (whatsAppBusinessUri.contains("WhatsApp%20Business%2FMedia%2F.Statuses")) {
                    MyUtility.getPrefs(MainActivity.this).edit().putString("sp_whatsApp_path", findPersistedStatusUri("business")).apply();
                    authWhatsAppLayout.setVisibility(View.GONE);
                } else {
                    String authWhatsApp = "" + MyUtility.getPrefs(MainActivity.this).getString("sp_whatsapp_message_close", "");

                    if (authWhatsApp.equals("0")) {
                        authWhatsAppText.setText(getString(R.string.whatsAppBusiness).concat(" ").concat(getString(R.string.status)));
                        authWhatsAppLayout.setVisibility(View.VISIBLE);
                    } else {
                        authWhatsAppLayout.setVisibility(View.GONE);
                    }

                    MyUtility.getPrefs(MainActivity.this).edit().putString("sp_whatsApp_path", whatsAppPath).apply();
                    ((HomeFragment) HomeFragment.getInstance().get()).clearStatuses();
                    checkWhatsAppFolders();
                    return;
                }
            } else {
                // A grant exists but the argument names neither source: nothing is saved and
                // statuses are not reloaded.
                return;
            }

        } else {
            // No .Statuses grant at all: the banner label is chosen by whether the argument
            // mentions business, ignoring case, so whatsapp_business gets the Business label.
            String authWhatsApp = "" + MyUtility.getPrefs(MainActivity.this).getString("sp_whatsapp_message_close", "");

            if (authWhatsApp.equals("0")) {

                if (whatsAppPath.toLowerCase().contains("business")) {
                    authWhatsAppText.setText(getString(R.string.whatsAppBusiness).concat(" ").concat(getString(R.string.status)));
                } else {
                    authWhatsAppText.setText(getString(R.string.whatsApp).concat(" ").concat(getString(R.string.status)));
                }

                authWhatsAppLayout.setVisibility(View.VISIBLE);
            } else {
                authWhatsAppLayout.setVisibility(View.GONE);
            }

            // An empty path is saved, so the status load that follows runs with no folder
            // selected.
            MyUtility.getPrefs(MainActivity.this).edit().putString("sp_whatsApp_path", "").apply();
        }
        ((HomeFragment) HomeFragment.getInstance().get()).loadStatuses();
    }

    /**
     * True when any persisted grant points at a .Statuses folder with both read and write access;
     * it does not tell which source that folder belongs to.
     */
    private Boolean hasPersistedStatusPermission() {
        List<UriPermission> uriPermissions = getContentResolver().getPersistedUriPermissions();
        for (int i = 0; i < uriPermissions.size(); i++) {
            if (uriPermissions.get(i).getUri().toString().endsWith(".Statuses") && uriPermissions.get(i).isReadPermission() && uriPermissions.get(i).isWritePermission()) {
                return true;
            }
        }

        return false;
    }

    // Opens the document tree picker positioned at the WhatsApp (Business) .Statuses folder.
    public void launchFolderPicker() {
        int sdkVersion = Build.VERSION.SDK_INT;
        String appUriPath = "";
        // The source is read from the auth banner's label, so the picker opens at the folder that
        // updateWhatsAppPath last labelled as needing access.
        boolean isBusinessApp = authWhatsAppText.getText().toString().contains("Business");

        // From Android 11 (R) the status folder is looked up under Android/media/com.whatsapp
        // (com.whatsapp.w4b for Business). Earlier versions use the top-level WhatsApp folder.
        // The path is pre-encoded: %2F is "/" and %20 is a space.
        if (sdkVersion >= Build.VERSION_CODES.R) {
            appUriPath = isBusinessApp ? "Android%2Fmedia%2Fcom.whatsapp.w4b%2FWhatsApp%20Business%2FMedia%2F.Statuses" : "Android%2Fmedia%2Fcom.whatsapp%2FWhatsApp%2FMedia%2F.Statuses";
        } else {
            appUriPath = isBusinessApp ? "WhatsApp%20Business%2FMedia%2F.Statuses" : "WhatsApp%2FMedia%2F.Statuses";
        }

        // On Android 11 and later the primary volume's own tree intent supplies a root URI in
        // EXTRA_INITIAL_URI; older versions start from a plain tree intent and the external
        // storage path.
        StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        Intent directoryIntent;
        Uri rootUri;

        if (sdkVersion >= Build.VERSION_CODES.R) {
            directoryIntent = storageManager.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
            rootUri = directoryIntent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
        } else {
            directoryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            rootUri = Uri.parse(Environment.getExternalStorageDirectory().toString());
        }

        // The root is turned from a root URI into a document URI, and %3A, an encoded colon, joins
        // it to the relative folder path so the picker can open inside that folder. The initial
        // URI is only a starting point; the user can still pick another folder, which
        // onDirectoryPicked checks.
        directoryIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(rootUri.toString().replace("/root/", "/document/") + "%3A" + appUriPath));
        // The SHOW_ADVANCED extra asks the system picker to list device storage among its roots.
        directoryIntent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        activityResultLauncher.launch(directoryIntent);
    }

    private void onDirectoryPicked(ActivityResult result) {

        // A cancelled pick returns here without any change.
        if (result.getResultCode() == RESULT_OK) {
            Intent intent = result.getData();

            if (intent != null) {
                Uri treeUri = intent.getData();
                String filePath = treeUri.getPath();

                // getPath gives the decoded path, so this only checks that the last segment is
                // .Statuses, whichever app folder holds it. Only then is the grant made
                // persistable, so that it survives restarts and appears in
                // getPersistedUriPermissions for the later lookups.
                if (filePath.endsWith(".Statuses")) {
                    getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    MyUtility.getPrefs(MainActivity.this).edit().putString("sp_whatsApp_path", treeUri.toString()).apply();
                    // The saved string is the encoded tree URI, so updateWhatsAppPath routes it by
                    // the encoded folder segment; a .Statuses folder under neither source matches
                    // no branch and nothing more happens.
                    updateWhatsAppPath(MyUtility.getPrefs(MainActivity.this).getString("sp_whatsApp_path", ""));
                } else {
                    MyUtility.showToast(MainActivity.this, "Please Select Correct Directory");
                }
            }

        }
    }

    /**
     * Fills the drawer profile from the server's jsonResult array, falling back field by field to
     * the signed-in account. sp_user_id is written only while still empty, so the first id
     * received is kept. Any parse or lookup error is printed and ends the loop, and entries
     * already handled keep their effect; with several entries the last one decides what the views
     * show.
     */
    private void bindUserProfile(FirebaseUser user, String response) {

        try {
            JSONArray array = new JSONObject(response).getJSONArray("jsonResult");

            for (int j = 0; j < array.length(); j++) {
                JSONObject obj = array.getJSONObject(j);

                if (("" + MyUtility.getPrefs(MainActivity.this).getString("sp_user_id", "")).length() == 0) {
                    MyUtility.getPrefs(MainActivity.this).edit().putString("sp_user_id", "" + obj.getString("id")).apply();
                }

                setLoginState("login");

                // A non-empty server image name loads the photo from the server's user image
                // folder together with the server name and email; otherwise the account's own
                // name, email and photo URL are used.
                if (obj.getString("image").length() > 0) {
                    nameText.setText(obj.getString("name"));
                    emailText.setText(obj.getString("email"));
                    Glide.with(MainActivity.this).load("https://www.sample-app.example/images".concat("/users/").concat(obj.getString("image"))).apply(new RequestOptions()).dontAnimate().into(photoImage);
                } else {
                    nameText.setText(user.getDisplayName());
                    emailText.setText(user.getEmail());
                    Glide.with(MainActivity.this).load(user.getPhotoUrl()).apply(new RequestOptions()).dontAnimate().into(photoImage);
                }

                // Name and email are set again field by field, so a blank server value falls back
                // to the account value even when a server image exists. For example, image a.png
                // with an empty name gives the server photo with the account's display name.
                nameText.setText(obj.getString("name").length() > 0 ? obj.getString("name") : user.getDisplayName());

                if (obj.getString("email").length() > 0) {
                    emailText.setText(obj.getString("email"));
                } else {
                    emailText.setText(user.getEmail());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Before Android 13 there is no runtime notification permission, and the banner keeps whatever
     * visibility it already has.
     */
    public void updateAllowNotificationVisibility() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                allowNotificationsLayout.setVisibility(View.GONE);
            } else {
                allowNotificationsLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    public void updateTitle(String title) {
        TextView textTitle = toolbar.findViewById(R.id.textViewAppTitle);
        textTitle.setText(title);
    }

    /**
     * Runs only when sp_auto_check_update is 1; any other value hides the update banner. While the
     * banner is visible no new request is made, so a banner already shown keeps its list.
     */
    public void checkForUpdates() {

        if (("" + MyUtility.getPrefs(MainActivity.this).getString("sp_auto_check_update", "")).equals("1")) {

            if (updateLayout.getVisibility() == View.GONE) {
                // Cleared before the request because parseUpdates appends to this list.
                updateList.clear();

                // A new Volley queue is created on each call. Errors go to onUpdateCheckError,
                // which ignores them and leaves the banner as it was.
                StringRequest request = new StringRequest(Request.Method.POST, "https://www.sample-app.example/fetchdata",
                        response -> {
                            parseUpdates(response);
                        }, error -> {
                    onUpdateCheckError(error);
                }) {
                    @Override
                    protected Map getParams() {
                        Map params = new HashMap();
                        params.put("type", "selectUpdate");
                        return params;
                    }

                    @Override
                    public Map getHeaders() {
                        HashMap headers = new HashMap();
                        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                        return headers;
                    }
                };

                Volley.newRequestQueue(MainActivity.this).add(request);
            }

        } else {
            updateLayout.setVisibility(View.GONE);
        }

    }

    public void toggleDrawer() {

        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }

    }

    /**
     * Appends one MediaItem per jsonResult entry; a JSON error stops at the failing entry and
     * keeps the earlier ones. Only the first entry is compared with the installed versionName: a
     * server version of 2.1 against an installed 2.0 gives yes and shows the banner, while equal
     * strings give no and hide it. An empty list leaves the banner untouched.
     */
    private void parseUpdates(String response) {

        try {
            JSONObject obj = new JSONObject(response);
            JSONArray array = obj.getJSONArray("jsonResult");

            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                MediaItem item = new MediaItem();
                item.setCaption(jsonObject.getString("version"));
                item.setDescription(jsonObject.getString("description"));
                updateList.add(item);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (updateList.size() != 0) {
            showUpdateBanner(((MediaItem) updateList.get(0)).getCaption().equals(MyUtility.getPackageInfo(MainActivity.this).versionName) ? "no" : "yes", updateList);
        }

    }

    /**
     * The plain bell appears only when both flags are exactly 0; an unset flag counts as pending
     * and gives the filled bell. openNotifications sets both flags to 0.
     */
    public void updateNotificationIcon() {
        String quoteNotification = "" + MyUtility.getPrefs(MainActivity.this).getString("sp_fcm_quotes", "");
        String factNotification = "" + MyUtility.getPrefs(MainActivity.this).getString("sp_fcm_facts", "");

        if (quoteNotification.equals("0") && factNotification.equals("0")) {
            notificationsIcon.setImageResource(R.mipmap.notification);
        } else {
            notificationsIcon.setImageResource(R.mipmap.notification_filled);
        }

    }

    /**
     * sp_fcm_updates holds either 0 or a JSON payload with a jsonResult array. A payload is shown
     * once in the update dialog and then replaced by 0. If parsing fails, an unset empty value
     * included, the exception is printed and the value is kept, so the same attempt repeats on
     * every resume.
     */
    public void showFcmUpdates() {
        String updateNotification = "" + MyUtility.getPrefs(MainActivity.this).getString("sp_fcm_updates", "");

        if (!updateNotification.equals("0")) {
            ArrayList updates = new ArrayList();

            try {
                JSONObject obj = new JSONObject(MyUtility.getPrefs(MainActivity.this).getString("sp_fcm_updates", ""));
                JSONArray array = obj.getJSONArray("jsonResult");

                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    MediaItem item = new MediaItem();
                    item.setCaption(jsonObject.getString("version"));
                    item.setDescription(jsonObject.getString("description"));
                    updates.add(item);
                }

                MyUtility.showUpdateAvailableDialog(MainActivity.this, "0", updates);
                MyUtility.getPrefs(MainActivity.this).edit().putString("sp_fcm_updates", "0").apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Refreshes the drawer counts, the selected source and the path and not-installed banners from
     * the saved sp_whatsApp_path. From Android 11 each source's folder is its persisted tree URI,
     * or empty if there is none; earlier it is a file path built on MyUtility's media root. A
     * banner dismissed with 1 is hidden at the start and is not shown again by the checks below.
     */
    public void checkWhatsAppFolders() {
        int sdkVersion = Build.VERSION.SDK_INT;
        String whatsAppWhatsAppMediaPath = "";
        String whatsAppBusinessMediaPath = "";

        if (sdkVersion >= Build.VERSION_CODES.R) {
            whatsAppWhatsAppMediaPath = findPersistedStatusUri("whatsapp");
            whatsAppBusinessMediaPath = findPersistedStatusUri("business");

        } else {
            whatsAppWhatsAppMediaPath = MyUtility.getWhatsAppMediaPath("whatsapp").concat("WhatsApp/Media/.Statuses");
            whatsAppBusinessMediaPath = MyUtility.getWhatsAppMediaPath("whatsapp_business").concat("WhatsApp Business/Media/.Statuses");
        }

        String whatsAppWarningPopup = "" + MyUtility.getPrefs(MainActivity.this).getString("sp_whatsapp_message_close", "");
        String whatsAppPathWarningPopup = "" + MyUtility.getPrefs(MainActivity.this).getString("sp_whatsapp_message_path_close", "");

        if (whatsAppWarningPopup.equals("1")) {
            noWhatsAppLayout.setVisibility(View.GONE);
        }

        if (whatsAppPathWarningPopup.equals("1")) {
            noWhatsAppPathLayout.setVisibility(View.GONE);
        }

        // Counting needs the app installed and, from Android 11, a grant for its folder; otherwise
        // the count keeps its last value, which is 0 at start.
        if (MyUtility.isPackageInstalled(MainActivity.this, getString(R.string.whatsApp_package_name).toLowerCase())) {
            if (sdkVersion >= Build.VERSION_CODES.R) {
                if (findPersistedStatusUri("whatsapp") != null && !(findPersistedStatusUri("whatsapp").equals(""))) {
                    countStatuses(whatsAppWhatsAppMediaPath, 0);
                }
            } else {
                countStatuses(whatsAppWhatsAppMediaPath, 0);
            }
        }

        if (MyUtility.isPackageInstalled(MainActivity.this, getString(R.string.whatsApp_business_package_name).toLowerCase())) {
            if (sdkVersion >= Build.VERSION_CODES.R) {
                if (findPersistedStatusUri("business") != null && !(findPersistedStatusUri("business").equals(""))) {
                    countStatuses(whatsAppBusinessMediaPath, 1);
                }
            } else {
                countStatuses(whatsAppBusinessMediaPath, 1);
            }
        }

        // The drawer highlights the source whose folder path ends with the saved path. The
        // Business check runs after the standard one, so if both match, Business ends up selected.
        if (MyUtility.isPackageInstalled(MainActivity.this, getString(R.string.whatsApp_package_name).toLowerCase())) {
            if (sdkVersion >= Build.VERSION_CODES.R) {

                if (findPersistedStatusUri("whatsapp") != null && !(findPersistedStatusUri("whatsapp").equals(""))) {

                    if (whatsAppWhatsAppMediaPath.endsWith(MyUtility.getPrefs(MainActivity.this).getString("sp_whatsApp_path", ""))) {
                        modesAdapter.clearSelection();
                        modesAdapter.toggleSelection(0);
                    }
                }
            } else {

                if (whatsAppWhatsAppMediaPath.endsWith(MyUtility.getPrefs(MainActivity.this).getString("sp_whatsApp_path", ""))) {
                    modesAdapter.clearSelection();
                    modesAdapter.toggleSelection(0);
                }
            }
        }

        if (MyUtility.isPackageInstalled(MainActivity.this, getString(R.string.whatsApp_business_package_name).toLowerCase())) {
            if (sdkVersion >= Build.VERSION_CODES.R) {

                if (findPersistedStatusUri("business") != null && !(findPersistedStatusUri("business").equals(""))) {

                    if (whatsAppBusinessMediaPath.endsWith(MyUtility.getPrefs(MainActivity.this).getString("sp_whatsApp_path", ""))) {
                        modesAdapter.clearSelection();
                        modesAdapter.toggleSelection(1);
                    }
                }
            } else {

                if (whatsAppBusinessMediaPath.endsWith(MyUtility.getPrefs(MainActivity.this).getString("sp_whatsApp_path", ""))) {
                    modesAdapter.clearSelection();
                    modesAdapter.toggleSelection(1);
                }
            }
        }

        // The warnings use the same suffix match, but only the first matching source is checked;
        // Business is checked only when the standard path does not match.
        if (whatsAppWhatsAppMediaPath != null && whatsAppWhatsAppMediaPath.endsWith(MyUtility.getPrefs(MainActivity.this).getString("sp_whatsApp_path", ""))) {

            // The missing-folder check runs only when the path warning flag is exactly 0, as
            // selectWhatsAppSource sets it; an unset flag skips the check.
            if (whatsAppPathWarningPopup.equals("0")) {

                if (sdkVersion >= Build.VERSION_CODES.R) {

                    if (findPersistedStatusUri("whatsapp") != null && !(findPersistedStatusUri("whatsapp").equals(""))) {
                        Uri uri = Uri.parse(whatsAppWhatsAppMediaPath);
                        // From Android 11 existence is checked through the tree URI, and on older
                        // versions through java.io.File on the plain path.
                        DocumentFile directory = DocumentFile.fromTreeUri(MainActivity.this, uri);

                        if (directory.exists()) {
                            noWhatsAppPathLayout.setVisibility(View.GONE);
                        } else {
                            noWhatsAppPathText.setText(getString(R.string.WhatApp_path_not_found));
                            noWhatsAppPathLayout.setVisibility(View.VISIBLE);
                        }
                    }

                } else {

                    if (new File(whatsAppWhatsAppMediaPath).exists()) {
                        noWhatsAppPathLayout.setVisibility(View.GONE);
                    } else {
                        noWhatsAppPathText.setText(getString(R.string.WhatApp_path_not_found));
                        noWhatsAppPathLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The not-installed banner appears only while the app is missing and its banner has
            // not been dismissed; showing it hides the path banner, so only one of the two
            // warnings is visible.
            if (MyUtility.isPackageInstalled(MainActivity.this, getString(R.string.whatsApp_package_name).toLowerCase()) || !whatsAppWarningPopup.equals("0")) {
                noWhatsAppLayout.setVisibility(View.GONE);
            } else {
                noWhatsAppText.setText(getString(R.string.whatsapp_not_installed));
                noWhatsAppLayout.setVisibility(View.VISIBLE);
                noWhatsAppPathLayout.setVisibility(View.GONE);
            }
        } else if (whatsAppBusinessMediaPath != null && whatsAppBusinessMediaPath.endsWith(MyUtility.getPrefs(MainActivity.this).getString("sp_whatsApp_path", ""))) {

            if (whatsAppPathWarningPopup.equals("0")) {

                if (sdkVersion >= Build.VERSION_CODES.R) {

                    if (findPersistedStatusUri("business") != null && !(findPersistedStatusUri("business").equals(""))) {
                        Uri uri = Uri.parse(whatsAppBusinessMediaPath);
                        DocumentFile directory = DocumentFile.fromTreeUri(MainActivity.this, uri);

                        if (directory.exists()) {
                            noWhatsAppPathLayout.setVisibility(View.GONE);
                        } else {
                            noWhatsAppPathText.setText(getString(R.string.WhatApp_business_path_not_found));
                            noWhatsAppPathLayout.setVisibility(View.VISIBLE);
                        }
                    }

                } else {

                    if (new File(whatsAppBusinessMediaPath).exists()) {
                        noWhatsAppPathLayout.setVisibility(View.GONE);
                    } else {
                        noWhatsAppPathText.setText(getString(R.string.WhatApp_business_path_not_found));
                        noWhatsAppPathLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (MyUtility.isPackageInstalled(MainActivity.this, getString(R.string.whatsApp_business_package_name).toLowerCase()) || !whatsAppWarningPopup.equals("0")) {
                noWhatsAppLayout.setVisibility(View.GONE);
            } else {
                noWhatsAppText.setText(getString(R.string.whatsapp_business_not_installed));
                noWhatsAppLayout.setVisibility(View.VISIBLE);
                noWhatsAppPathLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Stores the list for the update button, then shows the banner with blinking text for yes and
     * hides it for any other value.
     */
    public void showUpdateBanner(String showBanner, ArrayList updateList) {
        this.updateList = updateList;

        if (showBanner.equals("yes")) {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
            updateLayout.setVisibility(View.VISIBLE);
            updateText.startAnimation(animation);
        } else {
            updateLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Posts the stored token, app version, language setting and OS release to the server. A
     * signed-in user also sends name and email as updateUser, and the reply fills the drawer
     * profile. Without a user the drawer switches to the logged-out state first, and an
     * updateToken post is sent whose reply and errors are ignored.
     */
    public void syncUser() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        StringRequest request;

        if (user != null) {

            request = new StringRequest(Request.Method.POST, "https://www.sample-app.example/fetchdata",
                    response -> {
                        bindUserProfile(user, response);
                    }, error -> {
                onUserSyncError(error);
            }) {
                @Override
                protected Map getParams() {
                    Map params = new HashMap();
                    params.put("type", "updateUser");
                    // Concatenating with an empty string turns a missing value into text, so the
                    // parameter map never holds null.
                    params.put("token", "" + MyUtility.getPrefs(MainActivity.this).getString("sp_firebase_token", ""));
                    params.put("version", "" + MyUtility.getPackageInfo(MainActivity.this).versionName);
                    params.put("name", "" + user.getDisplayName());
                    params.put("email", "" + user.getEmail());
                    params.put("language", "" + MyUtility.getPrefs(MainActivity.this).getString("sp_language", ""));
                    params.put("os", "" + Build.VERSION.RELEASE);
                    return params;
                }

                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    return headers;
                }
            };
        } else {
            setLoginState("logout");
            request = new StringRequest(Request.Method.POST, "https://www.sample-app.example/fetchdata",
                    response -> {
                        onLogoutResponse(response);
                    }, error -> {
                onLogoutError(error);
            }) {
                @Override
                protected Map getParams() {
                    Map params = new HashMap();
                    params.put("type", "updateToken");
                    params.put("token", "" + MyUtility.getPrefs(MainActivity.this).getString("sp_firebase_token", ""));
                    params.put("version", "" + MyUtility.getPackageInfo(MainActivity.this).versionName);
                    params.put("language", "" + MyUtility.getPrefs(MainActivity.this).getString("sp_language", ""));
                    params.put("os", "" + Build.VERSION.RELEASE);
                    return params;
                }

                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    return headers;
                }
            };
        }

        Volley.newRequestQueue(MainActivity.this).add(request);
    }

    /**
     * With no stored token, one is requested from Firebase Messaging and handleTokenTask saves it
     * before syncing; with a stored token the sync runs at once. A failed token task ends the
     * chain, so no sync is sent that time.
     */
    public void fetchFirebaseToken() {

        if (("" + MyUtility.getPrefs(MainActivity.this).getString("sp_firebase_token", "")).length() == 0) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> handleTokenTask(task));
        } else {
            syncUser();
        }

    }

    /**
     * Back first closes an open drawer; otherwise it sends the home intent, so the activity moves
     * to the background instead of finishing and keeps its state.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawerLayout);

        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 123 is handled; a successful result reruns the token and user sync so
        // the drawer shows the new login state.
        if (requestCode == 123) {

            if (resultCode == RESULT_OK) {
                fetchFirebaseToken();
            }

        }

    }

    /**
     * The action is chosen by the button label, so the label must stay in step with the sign-in
     * state through setLoginState.
     */
    private void onLoginLogoutClick(View view) {

        if (loginLogoutButton.getText().toString().equals(getString(R.string.login))) {
            onLoginClick();
        } else {
            onLogoutClick();
        }

    }

    /**
     * Both banner dismissals are reset to 0 so the warnings can show again for the new source.
     * From Android 11 the folder comes from a persisted grant through updateWhatsAppPath, which
     * runs only when that app is installed. Older versions build the file path from MyUtility's
     * media root plus appUriPath, save it and load statuses directly. The drawer highlight moves
     * to position in every case, even when the app is missing.
     */
    public void selectWhatsAppSource(String selectedApp, String appUriPath, int position) {
        MyUtility.getPrefs(MainActivity.this).edit().putString("sp_whatsapp_message_close", "0").apply();
        MyUtility.getPrefs(MainActivity.this).edit().putString("sp_whatsapp_message_path_close", "0").apply();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            // On Android 11 and later, a key other than these two changes nothing here except the
            // highlight below.
            if (selectedApp.equals("whatsapp")) {
                authWhatsAppLayout.setVisibility(View.GONE);

                if (MyUtility.isPackageInstalled(MainActivity.this, getString(R.string.whatsApp_package_name).toLowerCase())) {
                    noWhatsAppLayout.setVisibility(View.GONE);
                    updateWhatsAppPath(selectedApp);
                } else {
                    noWhatsAppText.setText(getString(R.string.whatsapp_not_installed));
                    noWhatsAppLayout.setVisibility(View.VISIBLE);
                    noWhatsAppPathLayout.setVisibility(View.GONE);
                }
            } else if (selectedApp.equals("whatsapp_business")) {
                authWhatsAppLayout.setVisibility(View.GONE);

                if (MyUtility.isPackageInstalled(MainActivity.this, getString(R.string.whatsApp_business_package_name).toLowerCase())) {
                    noWhatsAppLayout.setVisibility(View.GONE);
                    updateWhatsAppPath(selectedApp);
                } else {
                    noWhatsAppText.setText(getString(R.string.whatsapp_business_not_installed));
                    noWhatsAppLayout.setVisibility(View.VISIBLE);
                    noWhatsAppPathLayout.setVisibility(View.GONE);
                }
            }

        } else {
            String whatsAppMediaPath = MyUtility.getWhatsAppMediaPath(selectedApp).concat(appUriPath);
            MyUtility.getPrefs(MainActivity.this).edit().putString("sp_whatsApp_path", whatsAppMediaPath).apply();
            ((HomeFragment) HomeFragment.getInstance().get()).loadStatuses();
        }

        modesAdapter.clearSelection();
        modesAdapter.toggleSelection(position);
    }

    /**
     * Counts files whose name ends with jpg or mp4, with no dot and case-sensitive, stores the
     * number in the modeList entry at modesAdapterIndex (0 standard, 1 Business) and redraws the
     * drawer list. For example, a.jpg, b.mp4 and c.nomedia give 2, and d.JPG is not counted.
     */
    public void countStatuses(String whatsAppMediaPath, int modesAdapterIndex) {
        int sdkVersion = Build.VERSION.SDK_INT;
        int statusCount = 0;

        // From Android 11 the path is a tree URI read through DocumentFile. If it is not a
        // directory, the count written is 0.
        if (sdkVersion >= Build.VERSION_CODES.R) {
            Uri uri = Uri.parse(whatsAppMediaPath);
            DocumentFile directory = DocumentFile.fromTreeUri(MainActivity.this, uri);

            if (directory.isDirectory()) {
                DocumentFile[] allFiles = directory.listFiles();
                int count = 0;

                for (int j = 0; j < allFiles.length; j++) {
                    DocumentFile file = allFiles[j];

                    if (file.getUri().toString().endsWith("jpg") || file.getUri().toString().endsWith("mp4")) {
                        count = count + 1;
                    }
                }

                statusCount = count;
            }

            ((MediaItem) modeList.get(modesAdapterIndex)).setIndex(statusCount);
        } else {
            // Before Android 11 a path that is not a directory leaves the empty array and stores a
            // count of 0; a null from listFiles, which it returns on an I/O error, leaves the old
            // count in place.
            File statusDirectory = new File(whatsAppMediaPath);
            File[] allFiles = new File[0];

            if (statusDirectory.isDirectory()) {
                allFiles = statusDirectory.listFiles(new FileFilter() {
                    public boolean accept(File file) {
                        return isStatusFile(file);
                    }
                });
            }

            if (allFiles != null) {
                ((MediaItem) modeList.get(modesAdapterIndex)).setIndex(allFiles.length);
            }
        }

        modesAdapter.notifyDataSetChanged();
    }

    /**
     * Normalizes sp_language to 0 or 1: any value other than 0, an unset one included, is stored
     * as 1 and shown with the other icon. toggleLanguage flips the value.
     */
    public void updateLanguageIcon() {
        String language = "" + MyUtility.getPrefs(MainActivity.this).getString("sp_language", "");

        if (language.equals("0")) {
            MyUtility.getPrefs(MainActivity.this).edit().putString("sp_language", "0").apply();
            languageIcon.setImageResource(R.mipmap.english_language);
        } else {
            MyUtility.getPrefs(MainActivity.this).edit().putString("sp_language", "1").apply();
            languageIcon.setImageResource(R.mipmap.hindi_language);
        }

    }

    /**
     * Any count other than 0, an unset one included, is reset to 0; all of this app's
     * notifications are then cancelled and the screen returns to the home tab with its title.
     */
    public void clearNotificationCount() {
        String count = "" + MyUtility.getPrefs(MainActivity.this).getString("sp_notification_count", "");

        if (!count.equals("0")) {
            MyUtility.getPrefs(MainActivity.this).edit().putString("sp_notification_count", "0").apply();
            NotificationManagerCompat.from(MainActivity.this).cancelAll();

            bottomNavigation.setSelectedItemId(bottomNavigation.getMenu().getItem(0).getItemId());
            fragmentManager.beginTransaction().hide(currentFragment).show(homeFragment).commit();
            currentFragment = homeFragment;
            updateTitle(getString(com.firebase.ui.auth.R.string.app_name));
        }

    }

    /**
     * The drawer is closed first. Any state other than login shows the logo and the login label.
     */
    public void setLoginState(String state) {
        drawerLayout.closeDrawer(Gravity.START);

        if (state.equals("login")) {
            logoLayout.setVisibility(View.GONE);
            profileLayout.setVisibility(View.VISIBLE);
            loginLogoutButton.setText(getString(R.string.logout));
        } else {
            logoLayout.setVisibility(View.VISIBLE);
            profileLayout.setVisibility(View.GONE);
            loginLogoutButton.setText(getString(R.string.login));
        }

    }

    /**
     * Sign-in starts only with a network connection; otherwise a no-internet dialog is shown.
     * onLogoutClick follows the same pattern for sign-out.
     */
    public void onLoginClick() {

        if (MyUtility.isNetworkConnected(MainActivity.this)) {
            MyUtility.startFirebaseSignIn(MainActivity.this);
        } else {
            MyUtility.showIconMessageDialog(MainActivity.this, R.drawable.no_internet_large, getString(R.string.check_connections));
        }

    }

    public void onLogoutClick() {

        if (MyUtility.isNetworkConnected(MainActivity.this)) {
            MyUtility.signOut(MainActivity.this);
        } else {
            MyUtility.showIconMessageDialog(MainActivity.this, R.drawable.no_internet_large, getString(R.string.check_connections));
        }

    }

    /**
     * Re-syncs the user, then reloads home statuses and facts through the fragments' static
     * references, which must already be set when this runs.
     */
    public void refreshAll() {
        fetchFirebaseToken();
        ((HomeFragment) HomeFragment.getInstance().get()).clearAndReload();
        ((FactsFragment) FactsFragment.getFragmentRef().get()).loadFacts();
    }

    /**
     * Refreshable callback that reloads the photo and video status lists through their static
     * references.
     */
    @Override
    public void refresh() {
        ((PhotoFragment) PhotoFragment.getInstance().get()).reload();
        ((VideoFragment) VideoFragment.getFragmentRef().get()).refreshStatuses();
    }

    /**
     * While sp_fab is empty, the first scroll hides the FAB and stores 1 in sp_fab, so later calls
     * remove the FAB at once. A RecyclerView is used when given, and the NestedScrollView only
     * when the RecyclerView is null.
     */
    public void attachScrollListener(RecyclerView recyclerView, NestedScrollView scrollView) {

        if (("" + MyUtility.getPrefs(MainActivity.this).getString("sp_fab", "")).equals("")) {

            if (recyclerView != null) {
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            super.onScrollStateChanged(recyclerView, newState);
                        }

                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                        // Any vertical scroll leaves the button hidden: downward scrolls always
                        // hide it, and upward scrolls hide it while it is shown.
                        if (dy > 0 || dy < 0 && fab.isShown()) {
                            fab.hide();
                        }

                        // Stored on every scroll callback, including ones that do not hide the
                        // button.
                        MyUtility.getPrefs(MainActivity.this).edit().putString("sp_fab", "1").apply();
                    }
                });
            } else {

                scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (view, scrollX, scrollY, oldScrollX, oldScrollY) -> onNestedScroll(view, scrollX, scrollY, oldScrollX, oldScrollY));
            }

        } else {
            fab.setVisibility(View.GONE);
        }

    }

    /**
     * Hides the current tab and shows the chosen one in a single transaction, then sets the
     * toolbar title. An unknown id returns false, which leaves the selection, the visible tab and
     * the title unchanged.
     */
    private boolean onNavItemSelected(MenuItem item) {
        int stringResId = 0;

        if (item.getItemId() == R.id.navigation_home) {
            fragmentManager.beginTransaction().hide(currentFragment).show(homeFragment).commit();
            currentFragment = homeFragment;
            stringResId = com.firebase.ui.auth.R.string.app_name;
        } else if (item.getItemId() == R.id.navigation_quotes) {
            fragmentManager.beginTransaction().hide(currentFragment).show(quotesFragment).commit();
            currentFragment = quotesFragment;
            stringResId = R.string.quotes;
        } else if (item.getItemId() == R.id.navigation_facts) {
            fragmentManager.beginTransaction().hide(currentFragment).show(factsFragment).commit();
            currentFragment = factsFragment;
            stringResId = R.string.facts;
        } else if (item.getItemId() == R.id.navigation_downloads) {
            fragmentManager.beginTransaction().hide(currentFragment).show(downloadsFragment).commit();
            currentFragment = downloadsFragment;
            stringResId = R.string.downloads;
        } else {
            return false;
        }

        updateTitle(getString(stringResId));
        return true;
    }

    /**
     * A failed task is dropped without a message. On success the token is saved, so the next
     * fetchFirebaseToken skips the lookup, and the user is synced.
     */
    private void handleTokenTask(Task task) {

        if (!task.isSuccessful()) {
            return;
        }

        String newToken = (String) task.getResult();
        MyUtility.getPrefs(MainActivity.this).edit().putString("sp_firebase_token", "" + newToken).apply();
        syncUser();
    }

    /**
     * Positions follow menuTitles in initialize: share, rate, feedback, settings, help, exit. The
     * drawer is toggled afterwards, which closes it because the click came from inside it.
     */
    private void onMenuItemClick(AdapterView parent, View view, int position, long id) {

        if (position == 0) {
            MyUtility.showShareDialog(MainActivity.this);
        } else if (position == 1) {
            MyUtility.openContactOption(MainActivity.this, "rate");
        } else if (position == 2) {
            MyUtility.openContactOption(MainActivity.this, "feedback");
        } else if (position == 3) {
            Intent settings = new Intent(MainActivity.this, Settings.class);
            settings.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(settings);
        } else if (position == 4) {
            Intent help = new Intent(MainActivity.this, Help.class);
            help.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(help);
        } else if (position == 5) {
            MyUtility.showExitDialog(MainActivity.this);
        }

        toggleDrawer();
    }

    /**
     * Positions follow modesTitles: 0 is the standard source and 1 is Business. After any click
     * the app returns to the home tab and the drawer is toggled shut.
     */
    private void onModeItemClick(AdapterView parent, View view, int position, long id) {
        MyUtility.getPrefs(MainActivity.this).edit().putString("sp_whatsapp_message_close", "0").apply();

        if (position == 0) {
            selectWhatsAppSource("whatsapp", "WhatsApp/Media/.Statuses", 0);
        } else if (position == 1) {
            selectWhatsAppSource("whatsapp_business", "WhatsApp Business/Media/.Statuses", 1);
        }

        bottomNavigation.setSelectedItemId(bottomNavigation.getMenu().getItem(0).getItemId());
        fragmentManager.beginTransaction().hide(currentFragment).show(homeFragment).commit();
        currentFragment = homeFragment;
        updateTitle(getString(com.firebase.ui.auth.R.string.app_name));
        toggleDrawer();
    }

    /**
     * Only downward scrolling, where scrollY grows, hides the FAB and stores 1 in sp_fab;
     * scrolling up does nothing.
     */
    private void onNestedScroll(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

        if (scrollY > oldScrollY) {
            fab.hide();
            MyUtility.getPrefs(MainActivity.this).edit().putString("sp_fab", "1").apply();
        }

    }

    private void onHomeClick(View view) {
        toggleDrawer();
    }

    /**
     * Shows the list from the last update check, passing mode 1 where showFcmUpdates passes 0.
     */
    private void showUpdateList(View view) {
        MyUtility.showUpdateAvailableDialog(MainActivity.this, "1", updateList);
    }

    /**
     * The Business package is chosen only when the not-installed banner currently shows the
     * Business text; otherwise the standard package opens in the store. If no app handles the
     * store link, a toast reports it.
     */
    private void openPlayStore(View view) {
        String packageName = getString(R.string.whatsApp_package_name).toLowerCase();

        if (noWhatsAppText.getText().toString().equals(getString(R.string.whatsapp_business_not_installed))) {
            packageName = getString(R.string.whatsApp_business_package_name).toLowerCase();
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);

        try {
            intent.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            MyUtility.showToast(MainActivity.this, "Google Play Store is not available");
        }

    }

    /**
     * The stored 1 keeps checkWhatsAppFolders from showing this banner again until
     * selectWhatsAppSource or onModeItemClick resets it to 0; the same flag also keeps
     * updateWhatsAppPath from showing the auth banner.
     */
    private void hideNoWhatsApp(View view) {
        MyUtility.getPrefs(MainActivity.this).edit().putString("sp_whatsapp_message_close", "1").apply();
        noWhatsAppLayout.setVisibility(View.GONE);
    }

    /**
     * The stored 1 skips the missing-folder check in checkWhatsAppFolders until
     * selectWhatsAppSource resets it to 0.
     */
    private void hideWhatsAppPathWarning(View view) {
        MyUtility.getPrefs(MainActivity.this).edit().putString("sp_whatsapp_message_path_close", "1").apply();
        noWhatsAppPathLayout.setVisibility(View.GONE);
    }

    private void openProfile(View view) {
        drawerLayout.closeDrawer(Gravity.START);
        Intent myProfile = new Intent(MainActivity.this, MyProfile.class);
        myProfile.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(myProfile);
    }

    /**
     * Both flags are cleared after the screen is started, so the plain bell shows when onResume
     * next runs updateNotificationIcon.
     */
    private void openNotifications(View view) {
        Intent notifications = new Intent(MainActivity.this, Notifications.class);
        notifications.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(notifications);

        MyUtility.getPrefs(MainActivity.this).edit().putString("sp_fcm_quotes", "0").apply();
        MyUtility.getPrefs(MainActivity.this).edit().putString("sp_fcm_facts", "0").apply();
    }

    /**
     * Flips sp_language between 0 and 1, with any value other than 0 becoming 0, then restarts the
     * activity with its own intent so the new instance reads the setting.
     */
    private void toggleLanguage(View view) {
        String language = "" + MyUtility.getPrefs(MainActivity.this).getString("sp_language", "");

        if (language.equals("0")) {
            MyUtility.getPrefs(MainActivity.this).edit().putString("sp_language", "1").apply();
            languageIcon.setImageResource(R.mipmap.hindi_language);
        } else {
            MyUtility.getPrefs(MainActivity.this).edit().putString("sp_language", "0").apply();
            languageIcon.setImageResource(R.mipmap.english_language);
        }

        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        startActivity(intent);
    }

    /**
     * Works only on Android 13 and later. After a recorded grant (0) the system prompt is
     * requested again. Otherwise, never-asked included, the prompt is used only when the system
     * says a rationale should be shown; if not, a sheet offers a link to the app's notification
     * settings instead.
     */
    private void requestNotificationPermission(View view) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String firstTime = "" + MyUtility.getPrefs(MainActivity.this).getString("sp_first_time", "");

            if (firstTime.equals("0")) {
                ActivityCompat.requestPermissions(
                        MainActivity.this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        1);
            } else {

                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS))
                    ActivityCompat.requestPermissions(
                            MainActivity.this,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            1);

                else {
                    BottomSheetDialog dialog = new BottomSheetDialog(MainActivity.this, R.style.MyBottomSheetDialog);
                    @SuppressLint("InflateParams") View dialogView = View.inflate(MainActivity.this, R.layout.dialog_permission_notification, null);
                    dialog.setContentView(dialogView);
                    // The sheet opens fully expanded; the parent of the inflated view is the
                    // bottom sheet container that setContentView created.
                    BottomSheetBehavior.from((View) dialogView.getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
                    dialog.show();

                    ImageView downArrow = dialogView.findViewById(R.id.imageViewDownArrow);
                    ImageView closeButton = dialogView.findViewById(R.id.imageViewClose);
                    Button grantButton = dialogView.findViewById(R.id.buttonGrant);

                    Glide.with(MainActivity.this).load(R.drawable.down_arrow_animated).into(downArrow);

                    closeButton.setOnClickListener(v -> dismissNotificationSheet(dialog, v));
                    grantButton.setOnClickListener(v -> openNotificationSettings(dialog, v));
                }

            }
        }

    }

    /**
     * The dismissal is not saved, so the next resume shows the banner again while the permission
     * is still missing.
     */
    private void hideAllowNotifications(View view) {
        allowNotificationsLayout.setVisibility(View.GONE);
    }

    private static void onAdsInitialized(InitializationStatus initializationStatus) {
    }

    /**
     * Suffix test on the full path, with no dot and case-sensitive, matching the URI test
     * countStatuses uses from Android 11.
     */
    private static boolean isStatusFile(File file) {

        if (file.getAbsolutePath().endsWith("jpg") || file.getAbsolutePath().endsWith("mp4")) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Update check failures are ignored, so the banner stays as it was.
     */
    private static void onUpdateCheckError(VolleyError error) {
    }

    private static void onUserSyncError(VolleyError error) {
    }

    private static void onLogoutResponse(String response) {
    }

    private static void onLogoutError(VolleyError error) {
    }

    private static void dismissNotificationSheet(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Opens this app's page in the system notification settings, then closes the sheet.
     */
    private void openNotificationSettings(BottomSheetDialog dialog, View view) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);

        dialog.dismiss();
    }

    /**
     * Explains folder access before asking for it: the grant button opens the tree picker and
     * closes the sheet, while the close button only closes it.
     */
    private void showPermissionSheet(View view) {
        BottomSheetDialog dialog = new BottomSheetDialog(MainActivity.this, R.style.MyBottomSheetDialog);
        @SuppressLint("InflateParams") View dialogView = View.inflate(MainActivity.this, R.layout.dialog_permission, null);
        dialog.setContentView(dialogView);
        BottomSheetBehavior.from((View) dialogView.getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
        dialog.show();

        ImageView downArrow = dialogView.findViewById(R.id.imageViewDownArrow);
        ImageView closeButton = dialogView.findViewById(R.id.imageViewClose);
        Button grantButton = dialogView.findViewById(R.id.buttonGrant);

        Glide.with(MainActivity.this).load(R.drawable.down_arrow_animated).into(downArrow);

        closeButton.setOnClickListener(v -> dismissDialog(dialog, v));
        grantButton.setOnClickListener(v -> grantAndDismiss(dialog, v));
    }

    private static void dismissDialog(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
    }

    private void grantAndDismiss(BottomSheetDialog dialog, View view) {
        launchFolderPicker();
        dialog.dismiss();
    }

    private void hideAuthWhatsApp(View view) {
        MyUtility.getPrefs(MainActivity.this).edit().putString("sp_whatsapp_message_close", "1").apply();
        authWhatsAppLayout.setVisibility(View.GONE);
    }

    /**
     * Scans persisted grants that have both read and write access and returns the last one
     * matching type, or an empty string, never null. An empty type matches any .Statuses folder, a
     * type containing whatsapp matches the standard folder suffix, and one containing business
     * matches the Business suffix. With grants for both, whatsapp returns the standard URI and
     * business the Business one; a type with both words can match either, and the later grant in
     * the list wins.
     */
    private String findPersistedStatusUri(String type) {
        String statusUri = "";

        List<UriPermission> uriPermissions = getContentResolver().getPersistedUriPermissions();

        for (int i = 0; i < uriPermissions.size(); i++) {

            if (type.equals("") && uriPermissions.get(i).getUri().toString().endsWith(".Statuses") && uriPermissions.get(i).isReadPermission() && uriPermissions.get(i).isWritePermission()) {
                statusUri = "" + uriPermissions.get(i).getUri().toString();
            }

            if (type.toLowerCase().contains("whatsapp") && uriPermissions.get(i).getUri().toString().endsWith("WhatsApp%2FMedia%2F.Statuses") && uriPermissions.get(i).isReadPermission() && uriPermissions.get(i).isWritePermission()) {
                statusUri = "" + uriPermissions.get(i).getUri().toString();
            }

            if (type.toLowerCase().contains("business") && uriPermissions.get(i).getUri().toString().endsWith("WhatsApp%20Business%2FMedia%2F.Statuses") && uriPermissions.get(i).isReadPermission() && uriPermissions.get(i).isWritePermission()) {
                statusUri = "" + uriPermissions.get(i).getUri().toString();
            }

        }

        return statusUri;
    }
}
