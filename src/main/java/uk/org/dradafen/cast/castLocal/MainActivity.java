/*
 * Runs the app's main screen: it hosts the tabbed fragment, hands out floating action buttons,
 * keeps the list of search filters, tracks the current Cast session and runs the UPnP controller
 * while the activity is started. Fragments reach it through the host interfaces it implements,
 * asking it for FABs, the pager, filters, permission callbacks and device listeners. Search
 * filters come from addFilter or from searches delivered to onNewIntent, survive recreation
 * through the saved-state bundle, and each change is announced to the application's listeners
 * under "SEARCH". Cast state comes in through the session listener, which updates castSession and
 * rebuilds the menu so the queue item follows the connection. Choosing a video, through the system
 * picker or FileChooserActivity, returns to onActivityResult, which opens LocalPlayerActivity on
 * the chosen URI.
 */
package uk.org.dradafen.cast.castLocal;

import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.dalratec.data.AppRater;
import app.dalratec.data.DalratecDatabase;
import app.dalratec.data.FabHost;
import app.dalratec.data.NoThanksClickListener;
import app.dalratec.data.PagerHost;
import app.dalratec.data.RateNowClickListener;
import app.dalratec.data.RemindLaterClickListener;
import app.dalratec.data.SearchIndexTask;
import app.dalratec.data.PermissionCallbackHost;

import billing.MenuController;

import cast.bridge.FilterHost;
import cast.bridge.SearchFilter;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import host.ActivityCastHost;

import java.util.ArrayList;

import tabs.TabbedMainFragment;

import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;
import uk.org.dradafen.cast.castLocal.ptc.R;
import uk.org.dradafen.cast.castLocal.queue.ui.QueueListViewActivity;
import uk.org.dradafen.cast.castLocal.settings.CastPreference;
import uk.org.dradafen.cast.castLocal.upnp.ControlPointListener;
import uk.org.dradafen.cast.castLocal.upnp.UpnpController;

/**
 * Cast setup is optional: castContext and castStateListener stay null unless setUpCast runs, and
 * the cast button, listener registration and intro overlay all depend on that.
 */
public class MainActivity extends AppCompatActivity
        implements FabHost, PagerHost, ActivityCastHost, PermissionCallbackHost, FilterHost {


    public CastContext castContext;
    public Handler uiHandler;

    /**
     * Request code used for both video pickers; onActivityResult matches on it and also requires
     * RESULT_OK.
     */
    public static final int CHOOSE_FILE_REQUEST = 0;
    /**
     * Session taken to be current, filled from the session manager or by CastSessionListener; null
     * when there is none, which hides the queue menu item.
     */
    public CastSession castSession;
    public Toolbar toolbar;
    public LinearLayout fabSlots;
    public ViewPager viewPager;
    public CastApplication castApplication;
    public String pendingAction;
    /**
     * Filters in the order they were added; written to and read back from the "searchterms" bundle
     * entry and returned by getFilters.
     */
    public ArrayList<SearchFilter> searchTerms = new ArrayList<>();
    public final CastSessionListener sessionListener = new CastSessionListener();
    public MenuItem queueMenuItem;
    public MenuItem castMenuItem;
    public CastStateListener castStateListener;
    public UpnpController upnpManager;
    /**
     * FABs requested before fabSlots exists; onCreate adds each of them to the slots once the
     * layout is set.
     */
    public ArrayList<FloatingActionButton> pendingFabs = new ArrayList<>();
    public SearchView searchView;
    /**
     * Counter returned by getMode. It only grows, so it can differ from searchTerms.size(); for
     * example, restoring two saved filters in onCreate sets it to 3.
     */
    public int searchTermCount = 0;
    public SharedPreferences preferences;
    /**
     * Callbacks keyed by permission request code, looked up by onRequestPermissionsResult.
     */
    public ArrayMap<Integer, PermissionCallbacks> permissionCallbacks = new ArrayMap<>();
    /**
     * Cast intro overlay currently built, or null when none has been built or the last one was
     * dismissed.
     */
    public IntroductoryOverlay introHighlight;


    /**
     * Initial Cast related setup
     */
    public final void setUpCast() {
        // Add the mini controller to the app for casting
        ((ViewStub) findViewById(R.id.cast_mini_controller)).inflate();
        // onResume and onPause check that castStateListener is non-null before adding or removing
        // Cast listeners, so setting it here is what enables that registration even though its
        // callback body is empty.
        castStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int newState) {
            }
        };
        castContext = CastContext.getSharedInstance(this);
        // Keep a session already known from the listener; otherwise take whatever session the
        // session manager holds now.
        if (castSession == null) {
            castSession = castContext.getSessionManager().getCurrentCastSession();
        }
        // queueMenuItem is null until onCreateOptionsMenu runs, so this only updates a menu that
        // already exists.
        if (queueMenuItem != null) {
            queueMenuItem.setVisible(castSession != null && castSession.isConnected());
        }
    }

    /**
     * Appends the filter, bumps the counter reported by getMode, then notifies application
     * listeners registered for "SEARCH"; if CastApplication.instance is null nobody is notified.
     */
    @Override
    public final void addFilter(SearchFilter filter) {
        searchTermCount++;
        searchTerms.add(filter);
        CastApplication app = CastApplication.instance;
        if (app != null) {
            app.notifyListeners("SEARCH");
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        MenuController billingProvider =
                (MenuController) ((CastApplication) getApplication()).getIabProvider();
        // setUpCast runs only when handleCastCheckResult accepts the result code for request 123.
        if (requestCode == 123) {
            if (castApplication.handleCastCheckResult(this, resultCode)) {
                setUpCast();
                // The menu was made without cast: make it again so that the cast button is set up.
                invalidateOptionsMenu();
            }
        } else if (requestCode == MainActivity.CHOOSE_FILE_REQUEST && resultCode == RESULT_OK) {
            // Save the path in the preferences so that next time we are in the same path
            if (!preferences.getBoolean("file_browser", true)) {
                // Saved only when the custom chooser is in use (file_browser false); the browse
                // action reads "ChooseFile" and "ChooseFileRoot" back as its start and root
                // directories.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("ChooseFileRoot", ((android.net.Uri) data.getParcelableExtra("root")).toString());
                editor.putString("ChooseFile", ((android.net.Uri) data.getParcelableExtra("current")).toString());
                editor.apply();
            }

            startControllersAct(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Opens LocalPlayerActivity on the picked URI. For content URIs it first asks for a
     * persistable read grant; if the provider refuses, the SecurityException is only logged and
     * playback still starts. Other schemes go straight to the player.
     */
    private void startControllersAct(Intent data) {


        Uri uri = data.getData();
        if (uri.getScheme().equals("content")) {
            grantUriPermission(this.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ContentResolver resolver = getContentResolver();
            try {
                resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException e) {
                Log.d("MainActivity", "Security Exception @ " + e.getMessage());
            }
        }
        Intent intent = new Intent(this, LocalPlayerActivity.class);
        intent.setData(uri);
        // The "media" extra is put as a null Bundle, so the data URI set above is the only media
        // information passed.
        intent.putExtra("media", (Bundle) null);
        ContextCompat.startActivity(this, intent, null);
    }


    @Override
    public final void onCreate(Bundle bundle) {
        upnpManager = new UpnpController(this);

        // Rating-prompt bookkeeping runs before super.onCreate. Once "dontshowagain" is true
        // nothing is written, so the launch count stops growing; otherwise each launch adds one,
        // and the first launch time is stored only while it is still 0.
        final SharedPreferences prefs = this.getSharedPreferences("apprater", MODE_PRIVATE);
        boolean dontshow = prefs.getBoolean("dontshowagain", false);
        long launch_count = prefs.getLong("launch_count", 0);
        launch_count += 1;
        Long date_firstLaunch;
        date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        Log.d("AppRater", " current state = " + String.valueOf(launch_count) + " launches dont show = " + String.valueOf(dontshow) + " first launch " + String.valueOf(date_firstLaunch));
        if (!dontshow) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("launch_count", launch_count);
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch", date_firstLaunch);
            }
            editor.apply();

            // Show the dialog from the tenth launch on, once a week (604,800,000 ms, which still
            // fits in an int) has passed since the first launch; launch 10 eight days after the
            // first shows it, launch 10 on day three does not.
            if (launch_count >= 10 && (System.currentTimeMillis() >= date_firstLaunch + (60 * 60 * 24 * 7 * 1000))) {
                final Dialog dialog = new Dialog(this);
                LinearLayout linear = new LinearLayout(this);

                linear.setOrientation(LinearLayout.VERTICAL);
                final String applicationName = getString(R.string.app_name);
                TextView tv = new TextView(this);
                tv.setText(getString(R.string.apprater_request_text, applicationName));
                tv.setWidth(240);
                tv.setPadding(4, 0, 4, 10);
                linear.addView(tv);

                // Strip a ".debug" suffix so the rate button gets the package name without it,
                // e.g. "a.b.debug" becomes "a.b".
                String packageName = getPackageName();
                if (packageName.endsWith(".debug")) {
                    packageName = packageName.substring(0, packageName.length() - ".debug".length());
                }

                Button rateButton = new Button(this);

                String title = getString(R.string.apprater_title_text, applicationName);

                dialog.setTitle(title);
                rateButton.setText(title);
                rateButton.setOnClickListener(new RateNowClickListener(this, packageName, dialog)
                );
                linear.addView(rateButton);

                Button laterButton = new Button(this);
                laterButton.setText(R.string.apprater_remind_me_later);
                laterButton.setOnClickListener(new RemindLaterClickListener(this, dialog));
                linear.addView(laterButton);

                Button noThanksButton = new Button(this);
                noThanksButton.setText(R.string.apprater_nothanks);
                noThanksButton.setOnClickListener(new NoThanksClickListener(this, dialog));
                linear.addView(noThanksButton);

                dialog.setContentView(linear);
                dialog.show();

            }

        }
        super.onCreate(bundle);

        uiHandler = new Handler(Looper.getMainLooper());
        Intent intentFrom = getIntent();
        Uri data = intentFrom.getData();
        String dataURI = (data != null) ? data.toString() : "unknown";
        Log.d("MainActivity", "Intent = " + intentFrom.getAction() + " " + dataURI);

        setContentView(R.layout.activity_main);

        castApplication = (CastApplication) getApplication();
        // Cast is set up here only when the application reports it available; otherwise
        // onActivityResult runs setUpCast if a result for request 123 is accepted.
        if (castApplication.checkCastAvailable(this)) {
            setUpCast();
        }


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.app_name);

        fabSlots = (LinearLayout) findViewById(R.id.fab_slots);

        ViewPager pager = (ViewPager) findViewById(R.id.container);

        // FABs requested before the layout existed were queued in pendingFabs; place them now, in
        // request order.
        if (fabSlots != null) {
            for (final FloatingActionButton fab : pendingFabs) {
                addFabToSlots(fab);
            }
        }


        // Add the tabbed fragment only on a fresh start; after recreation the fragment manager
        // restores it, and adding it again would give two.
        if (bundle == null) {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
            beginTransaction.add(R.id.tabbed_layout_main, new TabbedMainFragment());
            beginTransaction.commit();
        }


        if (bundle != null) {

            // Rebuild the filters saved by onSaveInstanceState. The counter takes one extra step
            // before the loop, so n restored filters leave getMode at n + 1.
            ArrayList<SearchFilter.ParcelableFilter> filters = bundle.getParcelableArrayList("searchterms");
            if (filters != null) {
                searchTermCount++;
                searchTerms.clear();
                for (int i = 0; i < filters.size(); i++) {
                    SearchFilter.ParcelableFilter parcelableFilter = filters.get(i);
                    SearchFilter filter = new SearchFilter(parcelableFilter);
                    searchTermCount++;
                    searchTerms.add(filter);
                }
                CastApplication app = CastApplication.instance;
                if (app != null) {
                    app.notifyListeners("SEARCH");
                }
            }
        }

        // preferences is first set here, so onActivityResult and the browse action rely on
        // onCreate having finished.
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        this.setSupportActionBar(toolbar);


    }

    /**
     * Handles intents delivered to the running activity, such as those from the search UI. The
     * search view is collapsed first, whichever branch runs afterwards.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        if (searchView != null) {
            searchView.onActionViewCollapsed();
            searchView.clearFocus();
            searchView.setIconified(true);
        }
        SearchFilter filter;
        Uri data = intent.getData();
        // "query" and "intent_extra_data_key" are the values of SearchManager.QUERY and
        // SearchManager.EXTRA_DATA_KEY; both fall back to empty strings when absent.
        String searchQuery = intent.getStringExtra("query");
        if (searchQuery == null) searchQuery = "";
        String dataURI = (data != null) ? data.toString() : "unknown";

        String extraData = intent.getStringExtra("intent_extra_data_key");
        if (extraData == null) extraData = "";
        String action = intent.getAction();
        // For a view intent the data string is parsed as a numeric id; the index task runs only
        // for a nonzero id with extra data present.
        if (action.equals(Intent.ACTION_VIEW) && data != null) {
            long id = Long.parseLong(dataURI);
            if (id != 0 && !extraData.isEmpty()) {
                SearchIndexTask task = new SearchIndexTask(this, id);
                task.execute();
            }
        } else if (intent.getAction().equals(Intent.ACTION_SEARCH) && !searchQuery.isEmpty()) {
            filter = new SearchFilter(searchQuery);
            searchTermCount++;
            searchTerms.add(filter);
            viewPager.setCurrentItem(1);
            CastApplication app = CastApplication.instance;
            if (app != null) {
                app.notifyListeners("SEARCH");
            }
        }
        Log.d("MainActivity", "new Intent = " + intent.getAction() + " " + dataURI + " " + searchQuery + "  " + extraData);
    }

    /**
     * Removes the listeners added in onResume; both methods use the same null checks so adds and
     * removes stay paired.
     */
    @Override
    public final void onPause() {
        super.onPause();
        if (castContext != null && castStateListener != null) {
            // Unregister the cast state listener and the session listener
            castContext.removeCastStateListener(castStateListener);
            castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
        }
    }

    /**
     * A result counts as granted only if at least one permission was granted and none denied. An
     * empty grantResults array sets neither flag and so runs onDenied. A request code with no
     * registered callbacks does nothing.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean granted = false;
        boolean denied = false;

        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                granted = true;
            } else {
                denied = true;
            }
        }

        final PermissionCallbacks callbacks = this.permissionCallbacks.getOrDefault(requestCode, null);

        if (granted && !denied) {
            if (callbacks != null && callbacks.onGranted != null) {
                callbacks.onGranted.run();
            }
        } else if (callbacks != null && callbacks.onDenied != null) {
            callbacks.onDenied.run();
        }
    }

    /**
     * Registers Cast listeners before super.onResume and re-reads the current session, since one
     * may have started or ended while paused, when no listener was registered.
     */
    @Override
    public final void onResume() {

        if (castContext != null && castStateListener != null) {
            // Register the cast state listener and the session listener
            castContext.addCastStateListener(castStateListener);
            castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
            if (castSession == null) {
                CastContext sharedContext = CastContext.getSharedInstance(this);
                castSession = sharedContext.getSessionManager().getCurrentCastSession();
            }
            if (queueMenuItem != null) {
                queueMenuItem.setVisible(castSession != null && castSession.isConnected());
            }
        }
        super.onResume();
    }

    /**
     * Needs fabSlots to be set; onCreate and getFab check it for null before calling.
     */
    public final void addFabToSlots(FloatingActionButton fab) {
        // Add the FABs in order from left to right, each with the fab_margin on its left.
        ViewGroup.MarginLayoutParams lparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // getDimension returns pixels as a float, truncated here to whole pixels.
        lparams.setMargins((int) getResources().getDimension(R.dimen.fab_margin), 0, 0, 0);
        fabSlots.addView(fab, lparams);
    }

    /**
     * Removes any overlay still shown, then, if the cast button exists and is visible, builds a
     * new overlay anchored on it. castMenuItem is null unless Cast was set up when the menu was
     * created, in which case nothing is shown.
     */
    public final void showCastIntroOverlay() {
        if (introHighlight != null) {
            introHighlight.remove();
        }
        if (castMenuItem != null) {
            if (castMenuItem.isVisible()) {
                // Building is posted to a handler on the calling thread's looper instead of done
                // inline, so it runs after onCreateOptionsMenu has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public final void run() {
                        IntroductoryOverlay.Builder builder = new IntroductoryOverlay.Builder(MainActivity.this, castMenuItem);

                        builder.setTitleText(MainActivity.this.getString(R.string.introducing_cast));
                        builder.setOverlayColor(R.color.primary);
                        builder.setSingleTime();
                        builder.setOnOverlayDismissedListener(new IntroductoryOverlay.OnOverlayDismissedListener() {

                            // Clearing the field means the next call has no overlay to remove.
                            public final void onOverlayDismissed() {
                                MainActivity.this.introHighlight = null;
                            }
                        });

                        introHighlight = builder.build();

                        // Show the overlay unless it is already showing or was shown before
                        introHighlight.show();
                    }
                });
            }
        }
    }

    /**
     * Removes the given FAB from the slots, or from the pending queue when fabSlots is not yet
     * set.
     */
    @Override
    public final void setFab(FloatingActionButton fab) {
        if (fabSlots != null) {
            fabSlots.removeView(fab);
        } else {
            pendingFabs.remove(fab);
        }
    }

    /**
     * Forwards to the UPnP controller, which is started in onStart and stopped in onStop.
     */
    @Override
    public final void registerListener(ControlPointListener device) {
        upnpManager.addListener(device);
    }

    /**
     * Copies the filters into an array sized to the list, so callers get the current filters
     * without holding the list itself.
     */
    @Override
    public final SearchFilter[] getFilters() {
        SearchFilter[] filters = new SearchFilter[searchTerms.size()];
        return searchTerms.toArray(filters);
    }

    /**
     * Both runnables are stored under the storage request code only, so a new registration
     * replaces the previous one.
     */
    @Override
    public final void registerPermissionCallbacks(Runnable runnable, Runnable permissionDenied) {

        PermissionCallbacks callbacks = new PermissionCallbacks(runnable, permissionDenied);
        permissionCallbacks.put(LocalPlayerActivity.PERMISSIONS_REQUEST_STORAGE, callbacks);

    }

    /**
     * Creates a hidden FAB with the ic_menu_archive image and returns it for the caller to
     * configure and show; it goes into the slots now or is queued until onCreate finds fabSlots.
     */
    @Override
    public final FloatingActionButton getFab() {
        FloatingActionButton fab = new FloatingActionButton(this);
        fab.hide();
        fab.setImageResource(R.drawable.ic_menu_archive);
        if (fabSlots != null) {
            addFabToSlots(fab);
        } else {
            pendingFabs.add(fab);
        }
        return fab;
    }

    /**
     * Stores the pager that onNewIntent later switches, and starts it on the first page.
     */
    @Override
    public final void setPager(ViewPager pager) {
        viewPager = pager;
        viewPager.setCurrentItem(0);
    }


    /**
     * Wires the search item to the activity's searchable info, so a submitted search is sent to
     * this activity as ACTION_SEARCH.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.browse, menu);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchItem.getActionView();
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
        searchView.setSearchableInfo(searchableInfo);
        // The cast button is added only when setUpCast has run.
        if (castContext != null) {
            castMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        }
        // Kept so setUpCast and onResume can update its visibility outside onPrepareOptionsMenu.
        queueMenuItem = menu.findItem(R.id.action_show_queue);
        showCastIntroOverlay();
        return true;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    /**
     * Every path returns true, including unknown ids, so super is never consulted.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Same ".debug" stripping as the rating dialog, before calling AppRater.launchStore.
            case R.id.action_rate_app:
                String packageName = getPackageName();
                if (packageName.endsWith(".debug")) {
                    packageName = packageName.substring(0, packageName.length() - ".debug".length());
                }
                AppRater.launchStore(this, packageName);

                return true;
            case R.id.action_settings:
                Intent prefint = new Intent(this, CastPreference.class);
                this.startActivity(prefint);
                break;
            // Deletes every row of HiddenFiles under the database's write lock, released in
            // finally even if the delete throws, then notifies listeners registered for "Movie".
            case R.id.action_unhide:
                DalratecDatabase dalratecDatabase = DalratecDatabase.getInstance(castApplication);
                SQLiteDatabase db = dalratecDatabase.getWritableDatabase();
                dalratecDatabase.writeLock().lock();
                try {
                    db.delete("HiddenFiles", null, null);
                } finally {
                    dalratecDatabase.writeLock().unlock();
                }
                castApplication.notifyListeners("Movie");
                break;
            // The Runnable is run at once; it picks the system document picker when file_browser
            // is true (the default) or FileChooserActivity otherwise.
            case R.id.action_browse_for_video:
                Runnable runnable = new Runnable() {
                    @Override
                    public final void run() {

                        Intent browseIntent;

                        if (preferences.getBoolean("file_browser", true)) {
                            browseIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            browseIntent.setType("video/*");
                            browseIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        } else {
                            // The custom chooser starts at the saved "ChooseFile" URI, or at
                            // external storage when none was saved; the root defaults to that
                            // start when "ChooseFileRoot" is missing.
                            browseIntent = new Intent(getBaseContext(), FileChooserActivity.class);
                            Uri defaultStartUri = android.net.Uri.fromFile(Environment.getExternalStorageDirectory());
                            String startDirUri = defaultStartUri.toString();
                            Uri  startDir = Uri.parse(preferences.getString("ChooseFile", startDirUri));
                            String rootDir = preferences.getString("ChooseFileRoot", startDir.toString());
                            browseIntent.setData(startDir);
                            browseIntent.putExtra("root", android.net.Uri.parse(rootDir));
                            browseIntent.putExtra("fileChoose", true);
                            browseIntent.putExtra("mimeType", "video/");
                        }
                        MainActivity.this.startActivityForResult(browseIntent, CHOOSE_FILE_REQUEST);
                    }
                };

                runnable.run();
                break;
            // Opens the queue screen; the item is visible only while castSession is connected.
            case R.id.action_show_queue:
                Intent intent = new Intent(this, QueueListViewActivity.class);
                this.startActivity(intent);
                break;
        }

        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem queueItem = menu.findItem(R.id.action_show_queue);
        // The queue item shows only with a session for which castSession.isConnected() is true. The session
        // listener calls invalidateOptionsMenu to re-run this.
        queueItem.setVisible(castSession != null && castSession.isConnected());
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the filters as parcelable copies under "searchterms", the key onCreate reads back; the
     * counter itself is not saved.
     */
    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        ArrayList<SearchFilter.ParcelableFilter> parcelableFilters = new ArrayList<>();
        for (int i = 0; i < searchTerms.size(); i++) {
            SearchFilter filter = searchTerms.get(i);
            SearchFilter.ParcelableFilter parcelableFilter = new SearchFilter.ParcelableFilter(filter);
            parcelableFilters.add(parcelableFilter);
        }
        bundle.putParcelableArrayList("searchterms", parcelableFilters);
        Log.d("MainActivity", "OnSaveInstanceState");
    }

    /**
     * The UPnP controller runs only while the activity is started; onStop stops it.
     */
    @Override
    public final void onStart() {

        super.onStart();
        upnpManager.start();
    }

    @Override
    public final void onStop() {

        super.onStop();
        upnpManager.stop();
    }

    /**
     * Reports the filter counter, not the list size.
     */
    @Override
    public final int getMode() {
        return searchTermCount;
    }

    @Override
    public final void unregisterListener(ControlPointListener device) {
        upnpManager.removeListener(device);
    }


    /**
     * Pair of actions for one permission request; either may be null, and
     * onRequestPermissionsResult then skips it.
     */
    public final class PermissionCallbacks {
        public PermissionCallbacks(Runnable granted, Runnable denied) {
            onGranted = granted;
            onDenied = denied;
        }

        public Runnable onGranted;
        public Runnable onDenied;
    }

    /**
     * Keeps castSession in step with the session manager and rebuilds the menu so the queue item
     * follows it; callbacks with empty bodies change nothing.
     */
    public final class CastSessionListener implements SessionManagerListener<CastSession> {
        @Override
        public final void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public final void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public final void onSessionSuspended(CastSession session, int reason) {
        }

        @Override
        public final void onSessionEnded(CastSession session, int error) {
            // Only clear the field if the ending session is the one held; the end of another
            // session leaves it, but the menu is still rebuilt.
            if (session == castSession) {
                castSession = null;
            }
            invalidateOptionsMenu();
        }

        @Override
        public final void onSessionStarting(CastSession session) {
        }

        @Override
        public final void onSessionEnding(CastSession session) {
        }

        @Override
        public final void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public final void onSessionStarted(CastSession session, String sessionId) {
            // Store the new session and rebuild the menu, which runs onPrepareOptionsMenu and
            // shows the queue item if the session is connected.
            castSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public final void onSessionResumed(CastSession session, boolean wasSuspended) {
            // A resumed session is handled the same way as a newly started one.
            castSession = session;
            invalidateOptionsMenu();
        }
    }
}
