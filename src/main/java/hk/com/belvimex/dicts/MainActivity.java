/*
 * Makes sure the main and patch expansion files are present and current, then hosts five
 * bottom-navigation tabs. onCreate builds a DictionaryManager and the layout, asks for storage
 * permission on API 23+, then runs checkObbFiles. That method either shows the downloader screen
 * and waits for the service callbacks, whose completion and service-death callbacks run it again,
 * or opens the databases, builds the tab fragments and shows startup dialogs. Tab changes go
 * through showFragment, which detaches the current fragment and attaches or adds the next, tracked
 * in currentFragment. Intents carrying a push message, an activation link or shared text become
 * actions in onResume or searches.
 */
package hk.com.belvimex.dicts;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class MainActivity extends AppCompatActivity implements IDownloaderClient {
    private Fragment currentFragment;
    private ViewGroup rootContainer;
    /**
     * Set in onCreate or onNewIntent when the intent carries a push message id; consumed and
     * cleared on the next onResume.
     */
    private boolean hasPushMessage;
    /**
     * Scheme-specific part of an activation link with slashes removed; passed to syncPurchases on
     * the next onResume, then set back to null.
     */
    private String activationCode;
    private DictionaryManager settings;
    private BottomNavigationView navigationView;
    private Handler handler = new Handler();
    private IDownloaderService downloaderService;
    /**
     * Client-side stub for the download service, non-null only after checkObbFiles has started a
     * download; onResume connects it and onPause disconnects it.
     */
    private IStub stub;
    /**
     * Keeps the announcement dialog from opening twice when checkObbFiles runs more than once in
     * one activity instance.
     */
    private boolean alertShown;
    /**
     * Set at the end of onResume; lets checkObbFiles connect a stub created later, for example
     * after a permission result, without waiting for another resume.
     */
    private boolean resumed;
    /**
     * Once true, checkObbFiles no longer starts the downloader and goes straight to opening
     * whatever files it found.
     */
    private boolean serviceDied;
    private ProgressBar progressBar;
    private TextView statusText;
    private TextView progressFraction;
    private TextView progressPercentage;
    private TextView speedText;
    private TextView timeRemainingText;
    private View dashboardView;
    private View cellularApprovalView;
    private Button pauseButton;
    private Button wifiSettingsButton;
    private boolean paused;
    /**
     * Last state shown in statusText; starts at 0, so the first callback with a different state
     * updates the label.
     */
    private int downloadState;
    /**
     * Registered through setBackHandler; gets the first chance to consume a back press.
     */
    private BackHandler backHandler;

    /**
     * Tab fragments stay null until checkObbFiles gets past the downloader; searchWord and
     * showWordList return early while their fragment is null.
     */
    SearchFragment searchFragment;
    FolderFragment bookmarksFragment;
    DictFragment wordListFragment;
    AddonsFragment addonsFragment;
    DictHostFragment settingsFragment;

    /**
     * Maps each navigation item to its tab fragment. It returns true even while the fragment is
     * still null, so the item is shown as selected; the setSelectedItemId calls elsewhere rely on
     * this listener to switch the fragment.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mNavListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {

            Fragment selectedFragment = null;

            switch (item.getItemId()) {
                case R.id.navigation_search:
                    selectedFragment = searchFragment;
                    break;
                case R.id.navigation_bookmarks:
                    selectedFragment = bookmarksFragment;
                    break;
                case R.id.navigation_wordlists:
                    selectedFragment = wordListFragment;
                    break;
                case R.id.navigation_addons:
                    selectedFragment = addonsFragment;
                    break;
                case R.id.navigation_settings:
                    selectedFragment = settingsFragment;
                    break;
            }

            if (selectedFragment != null) {
                showFragment(selectedFragment);
            }

            return true;
        }
    };

    // hides the bottom navigation while the soft keyboard takes up the screen
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The bar stays visible only while the height the container loses is at most three
            // times the content view's top offset. Example: with contentTop 80 px, a difference of
            // 900 px exceeds 240 and hides the bar, while 150 px keeps it shown.
            int heightDiff = rootContainer.getRootView().getHeight() - rootContainer.getHeight();
            int contentTop = getWindow().findViewById(android.R.id.content).getTop();
            if (heightDiff <= contentTop * 3) {
                navigationView.setVisibility(View.VISIBLE);
            } else {
                navigationView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Scans every OBB directory for names containing main or patch. A later match replaces an
     * earlier one, so with several candidates the last one listed wins, and a name containing both
     * words counts as patch.
     */
    private void checkObbFiles() {
        File mainFile = null;
        File patchFile = null;
        boolean shouldUpdate = false;
        boolean shouldReboot = false;
        File[] obbDirs = getObbDirs();
        if (obbDirs != null) {
            for (int i = 0; i < obbDirs.length; i++) {
                if (obbDirs[i] != null) {
                    File[] files = obbDirs[i].listFiles();
                    if (files != null) {
                        for (int j = 0; j < files.length; j++) {
                            if (files[j].getName().contains("main") || files[j].getName().contains("patch")) {
                                boolean isPatch = files[j].getName().contains("patch");
                                // On API 21–22 the file is opened first. A readable file is taken
                                // and the scan goes on to the next file. An EACCES failure asks
                                // for a reboot and ends the scan, and any other open failure ends
                                // it without taking the file.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                    try {
                                        FileReader reader = new FileReader(files[j]);
                                        reader.close();
                                        if (isPatch) {
                                            patchFile = files[j];
                                        } else {
                                            mainFile = files[j];
                                        }
                                        continue;

                                    } catch (IOException e) {
                                        if (e.toString().contains("EACCES")) {
                                            showErrorDialog(getString(R.string.file_reboot_header), getString(R.string.file_reboot_message));
                                            shouldReboot = true;
                                        }
                                        break;
                                    }
                                }
                                if (isPatch) {
                                    patchFile = files[j];
                                } else {
                                    mainFile = files[j];
                                }
                            }
                        }
                    }
                }
            }
        }
        // Stays 0 if the package lookup throws.
        int APKVersion = 0;
        try {
            APKVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        if (mainFile != null && patchFile != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            int lastApkVersion = prefs.getInt("last_apk_version", 0);
            long lastMainSize = prefs.getLong("last_main_size", 0);
            long lastPatchSize = prefs.getLong("last_patch_size", 0);
            long lastMainDate = prefs.getLong("last_main_date", 0);
            long lastPatchDate = prefs.getLong("last_patch_date", 0);
            // A new check is needed when either file's size or modification time differs from what
            // was stored after the last successful open, or when the version code's hundreds group
            // changes: 1203 and 1250 both give 12 and match, while 1299 to 1300 gives 12 then 13.
            // On a first run the stored values are 0, so real files always trigger it.
            if (lastMainSize != mainFile.length()
                    || lastPatchSize != patchFile.length()
                    || lastMainDate != mainFile.lastModified()
                    || lastPatchDate != patchFile.lastModified()
                    || lastApkVersion / 100 != APKVersion / 100) {
                shouldUpdate = true;
            }
        }
        // Missing or changed files start the download service unless it has died before. The
        // PendingIntent lets the service's notification bring this activity back with CLEAR_TOP.
        if ((mainFile == null || patchFile == null || shouldUpdate) && !serviceDied) {
            Intent notifierIntent = new Intent(this, MainActivity.class);
            notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            int startResult = 0;

            try {
                // A NameNotFoundException leaves startResult at 0, which is treated like nothing
                // to download.
                startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, MyOBBDownloadingService.class);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Non-zero means the service has work to do: the main layout is replaced by the
            // downloader screen and the method returns without building any tab fragment. The code
            // below then runs only on a later call from onDownloadStateChanged or onServiceDied.
            if (startResult != 0) {
                stub = DownloaderClientMarshaller.CreateStub(this, MyOBBDownloadingService.class);
                setContentView(R.layout.downloader);

                progressBar = findViewById(R.id.progressBar);
                statusText = findViewById(R.id.statusText);
                progressFraction = findViewById(R.id.progressAsFraction);
                progressPercentage = findViewById(R.id.progressAsPercentage);
                speedText = findViewById(R.id.progressAverageSpeed);
                timeRemainingText = findViewById(R.id.progressTimeRemaining);
                dashboardView = findViewById(R.id.downloaderDashboard);
                cellularApprovalView = findViewById(R.id.approveCellular);
                pauseButton = findViewById(R.id.pauseButton);
                wifiSettingsButton = findViewById(R.id.wifiSettingsButton);

                // These buttons use downloaderService, which is only set in onServiceConnected;
                // until then a tap does nothing.
                pauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (downloaderService == null) return;
                        if (paused) {
                            downloaderService.requestContinueDownload();
                        } else {
                            downloaderService.requestPauseDownload();
                        }
                        setPaused(!paused);
                    }
                });

                wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                });

                Button resumeOnCellular = findViewById(R.id.resumeOverCellular);
                resumeOnCellular.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (downloaderService == null) return;
                        downloaderService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                        downloaderService.requestContinueDownload();
                        cellularApprovalView.setVisibility(View.GONE);
                    }
                });

                // If onResume has already run, the stub is connected now; otherwise onResume
                // connects it.
                if (resumed) {
                    stub.connect(this);
                }
                return;
            }
        }

        // Databases are opened only when both files were found. A failed open skips recording the
        // file metadata, so the next start compares against the old values again.
        boolean databasesOpened = false;
        if (mainFile != null && patchFile != null) {
            if (settings.openDatabases(mainFile, patchFile)) {
                databasesOpened = true;
            }
        }
        if (databasesOpened) {
            // Stores the values compared at the top of the next check, so an unchanged pair in the
            // same version group skips the download service.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("last_main_size", mainFile.length()).putLong("last_patch_size", patchFile.length()).putLong("last_main_date", mainFile.lastModified()).putLong("last_patch_date", patchFile.lastModified()).putInt("last_apk_version", APKVersion).apply();
        }
        // The fragments are created on every pass that reaches here, even when the databases
        // failed to open, so the tabs exist and the error dialog is shown over them.
        searchFragment = new SearchFragment();
        bookmarksFragment = FolderFragment.newInstance("root");

        wordListFragment = DictFragment.newInstance(this,"oalecd8","allref.json",R.string.dict_reference);
        addonsFragment = new AddonsFragment();
        settingsFragment = new DictHostFragment();
        // Retained instances survive configuration changes along with their state.
        searchFragment.setRetainInstance(true);
        bookmarksFragment.setRetainInstance(true);
        wordListFragment.setRetainInstance(true);
        addonsFragment.setRetainInstance(true);
        settingsFragment.setRetainInstance(true);

        updateNavBackground();
        if (settings.getBoolPref("lastHist")) {
            updateHistoryMenu(true);
        }
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Errors from the first tab transaction are swallowed so the dialogs below are still
        // shown.
        try {showFragment(searchFragment); } catch (Exception e) {}
        // A reboot request already showed its own dialog during the scan, so the generic file
        // error is left out in that case.
        if (!databasesOpened && !shouldReboot) {
            showErrorDialog(getString(R.string.file_error_header), getString(R.string.file_error_message));
        } else {
            // The announcement returns on each start until its button is pressed once, which
            // stores the preference; alertShown covers repeated calls before that.
            if (!settings.getBoolPref("oa9_alert_shown_12")
                    && !alertShown) {
                alertShown = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.oa9ann_title);
                builder.setMessage(R.string.oa9ann_text);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.oa9ann_catalogue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.setBoolPref("oa9_alert_shown_12", true);
                        showAddons();
                    }
                });
                builder.show();
            } else if (settings.activeDicts.length == 0) { // no active dictionary
                // A positive earliest expiry means a held dictionary has lapsed: the expiry dialog
                // is shown at once if the server has answered, otherwise DictionaryManager is
                // flagged to show it later. With no expiry, a welcome dialog points to the addons
                // catalogue.
                if (settings.earliestExpiry() > 0) {
                    if (settings.serverResponded) {
                        settings.showExpiredDialog();
                    } else {
                        settings.pendingExpiredDialog = true;
                    }
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.welcome_title);

                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.welcome_catalogue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showAddons();
                        }
                    });
                    builder.show();
                }

            }
        }
        // Shared text from the launching intent is handled last, after the search tab exists.
        handleSendIntent(getIntent());
    }

    /**
     * Only ACTION_SEND with type text/plain and a non-null EXTRA_TEXT leads to a search; any other
     * intent is ignored.
     */
    private void handleSendIntent(Intent receivedIntent) {
        if (receivedIntent == null) return;
        String receivedAction = receivedIntent.getAction();
        String receivedType = receivedIntent.getType();

        if (Intent.ACTION_SEND.equals(receivedAction) &&  receivedType != null) {
            if ("text/plain".equals(receivedType)) {
                String word = receivedIntent.getStringExtra(Intent.EXTRA_TEXT);
                if (word != null) {

                    String query = word;
                    try {
                        // strip links from the shared text
                        query = word.replaceAll(" http.*? ","");
                        query = query.replaceAll("^http.*? ","");
                        query = query.replaceAll(" http.*?$","");
                        query = query.replaceAll("^http.*$","");

                        query = query.trim();
                    } catch (Throwable ex) {
                        query = word;
                    }
                    // An empty result, as from a link-only share, falls back to the raw shared
                    // text.
                    if (query == null || query.length() == 0) {
                        query = word;
                    }
                    final String finalQuery = query;
                    // Posted 500 ms later on the main thread, so the search runs after the current
                    // call, including any tab transaction, has returned.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            searchWord(finalQuery,true);
                        }
                    },500);
                }
            }
        }
    }

    /**
     * Keeps the field and the button label in step: paused shows the resume text, otherwise the
     * pause text.
     */
    private void setPaused(boolean paused) {
        this.paused = paused;
        int stringResourceID = paused ? R.string.text_button_resume : R.string.text_button_pause;
        pauseButton.setText(stringResourceID);
    }

    /**
     * Changes the status label only when the state differs from the last one shown.
     */
    private void setDownloadState(int newState) {
        if (downloadState != newState) {
            downloadState = newState;
            statusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
        }
    }

    /**
     * Re-selecting the current tab resets it: the bookmarks tab pops its child back stack to the
     * root, and the word list tab pops everything and re-adds its content fragment. Other tabs are
     * left as they are.
     */
    private void showFragment(final Fragment fragment) {
        if (fragment == currentFragment) {
            if (currentFragment == bookmarksFragment) {
                while (bookmarksFragment.getChildFragmentManager().popBackStackImmediate()) {
                }
            } else if (currentFragment == wordListFragment) {
                while (wordListFragment.getChildFragmentManager().popBackStackImmediate()) {
                }
                wordListFragment.addContentFragment();
            }
            return;
        }
        // Fragments are detached rather than removed, so their state and child stacks are kept. A
        // fragment already held by this activity's manager is reattached; a new one is added to
        // R.id.content.
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (currentFragment != null) ft.detach(currentFragment);
        if (fragment.getFragmentManager() == getSupportFragmentManager()) {
            ft.attach(fragment);
        } else {
            ft.add(R.id.content, fragment);
        }
        ft.commit();
        // currentFragment changes at once although the commit runs later, so a quick second call
        // compares against the new tab.
        invalidateOptionsMenu();
        currentFragment = fragment;
    }
    /**
     * Used at startup and again when leaving the downloader screen; each call attaches the
     * keyboard and navigation listeners to the freshly inflated views.
     */
    protected void setupLayout() {
        setContentView(R.layout.activity_main);
        rootContainer = findViewById(R.id.container);
        rootContainer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        navigationView = findViewById(R.id.navigation);
        navigationView.setOnNavigationItemSelectedListener(mNavListener);
    }
    public DictionaryManager getSettings() {
        return settings;
    }
    /**
     * settings may be null; then the fixed default colour is used. A backgroundColor preference of
     * 1 selects sepia.
     */
    void updateNavBackground() {
        if (settings != null && settings.getIntPref("backgroundColor") == 1) {
            navigationView.setBackgroundColor(getResources().getColor(R.color.sepia));
        } else {
            navigationView.setBackgroundColor(0xfffafafa);
        }
    }

    /**
     * Returns true when the extras contain the google.message_id key; a null intent or missing
     * extras give false.
     */
    boolean hasMessageExtra(Intent intent) {
        if (intent == null) {
            return false;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return false;
        }
        for (String key : extras.keySet()) {
            if (key.equals("google.message_id")) {
                return true;
            }
        }
        return false;
    }
    public void showAddons() {
        showFragment(addonsFragment);
        navigationView.setSelectedItemId(R.id.navigation_addons);
    }

    /**
     * If the search tab is already selected the search runs now. Otherwise the tab is switched
     * first and the search is posted 500 ms later, after the switch. Before the fragments exist,
     * such as on the downloader screen, the call does nothing.
     */
    public void searchWord(String word,boolean useExternalDict) {
        if (searchFragment == null) return;
        if (navigationView.getSelectedItemId() == R.id.navigation_search) {
            searchFragment.clearSearchFocus();
            searchFragment.search(word,useExternalDict);
        } else {
            showFragment(searchFragment);
            navigationView.setSelectedItemId(R.id.navigation_search);
            final String query = word;
            handler.postDelayed(new Runnable() {
                public void run() {
                    searchFragment.search(query,useExternalDict);
                }
            }, 500);
        }
    }

    /**
     * Selecting the tab runs the navigation listener, which switches to the word list fragment
     * before showMlt is called.
     */
    public void showWordList(String word) {
        if (wordListFragment == null) return;
        navigationView.setSelectedItemId(R.id.navigation_wordlists);
        wordListFragment.showMlt(word);
    }

    /**
     * The refresh is posted 500 ms later, after the tab switch.
     */
    public void showSettings() {
        showFragment(settingsFragment);
        navigationView.setSelectedItemId(R.id.navigation_settings);
        handler.postDelayed(new Runnable() {
            public void run() {
                settingsFragment.refresh();
            }
        }, 500);
    }

    public void reloadAddons() {
        if (addonsFragment != null) addonsFragment.reload();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped by LocaleHelper.createLocalizedContext before the activity
        // uses it.
        super.attachBaseContext(LocaleHelper.createLocalizedContext(newBase));
    }

    /**
     * Swaps the bookmarks tab's icon and title between history and bookmarks; checkObbFiles passes
     * true when the lastHist preference is set.
     */
    public void updateHistoryMenu(boolean showHistory) {
        navigationView.getMenu().findItem(R.id.navigation_bookmarks).setIcon(

              showHistory ? R.drawable.ic_history_black_24dp :  R.drawable.ic_bookmark_black_24dp);
        navigationView.getMenu().findItem(R.id.navigation_bookmarks).setTitle(
                showHistory ? R.string.title_history : R.string.title_bookmarks );
    }

    /**
     * handleBack returns true when it consumed the back press.
     */
    public interface BackHandler {
        public boolean handleBack();

    }


    public void setBackHandler(BackHandler handler) {
        backHandler = handler;
    }

    public void showErrorDialog(String title, CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
    @Override
    public void onBackPressed() {
        // The handler is asked only while it is a visible fragment, so one left over from a hidden
        // tab is skipped.
        if (backHandler != null && backHandler instanceof Fragment && ((Fragment)backHandler).isVisible()) {
            if (backHandler.handleBack()) {
                return;
            }
        }
        try {
            // The word list's root is an entry of its own ("root", DictFragment), kept on the tab.
            if (currentFragment.getChildFragmentManager().getBackStackEntryCount() > (currentFragment == wordListFragment ? 1 : 0)) {
                currentFragment.getChildFragmentManager().popBackStack();
                return;
            } else if (currentFragment instanceof SearchFragment && ((SearchFragment) currentFragment).entryFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                ((SearchFragment) currentFragment).entryFragment.getChildFragmentManager().popBackStack();
                return;
            }
        } catch (NullPointerException e) {
            // A null currentFragment, as on the downloader screen, or a SearchFragment without an
            // entryFragment ends here: the press is consumed and nothing happens.
            return;
        }
        // With no child stack left, back from any other tab returns to the search tab. On the
        // search tab, hidden suggestions first give requestSearchFocus a chance to consume the
        // press; otherwise, or when suggestions are showing, the activity handles back as usual.
        if (currentFragment != searchFragment) {
            navigationView.setSelectedItemId(R.id.navigation_search);
        } else {
            if (!searchFragment.isSuggestionVisible()) {
                if (!searchFragment.requestSearchFocus()) {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A push-message intent sets hasPushMessage; otherwise a URI with the activation scheme
        // yields a code. Missing data or scheme throws and is ignored.
        if (hasMessageExtra(getIntent())) {
            hasPushMessage = true;
        } else {
            try {
                if (getIntent().getData().getScheme().equals("hk-com-oupc-activate-oecd")) {
                    activationCode = getIntent().getData().getSchemeSpecificPart().replace("/","");
                }
            } catch (Exception e) {

            }
        }
        // Created before the permission check can return early, so onPause can always save
        // bookmarks.
        settings = new DictionaryManager(this);
        setupLayout();
        // Without storage permission on API 23+, the scan waits: the dialog's button requests the
        // permission, and onRequestPermissionsResult runs checkObbFiles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.apk_expansion);
                builder.setCancelable(false);

                builder.setPositiveButton(R.string.dict_verifycode_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                    }
                });
                builder.show();
                return;
            }
        }
        checkObbFiles();

    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        speedText.setText(getString(R.string.kilobytes_per_second, Helpers.getSpeedString(progress.mCurrentSpeed)));
        timeRemainingText.setText(getString(R.string.time_remaining, Helpers.getTimeRemaining(progress.mTimeRemaining)));

        // Byte counts are shifted right by 8, which divides them by 256 so they fit the int
        // progress range: a total of 1073741824 bytes becomes 4194304. The percentage uses the
        // full long values, e.g. 536870912 * 100 / 1073741824 = 50.
        progressBar.setMax((int) (progress.mOverallTotal >> 8));
        progressBar.setProgress((int) (progress.mOverallProgress >> 8));
        progressPercentage.setText(Long.toString(progress.mOverallProgress
                * 100 / progress.mOverallTotal)
                + "%");
        progressFraction.setText(Helpers.getDownloadProgressString
                (progress.mOverallProgress,
                        progress.mOverallTotal));
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // Each state chooses whether the dashboard, the cellular prompt and a determinate bar are
        // shown, and whether the button reads resume. The local paused hides the field; setPaused
        // stores it at the end.
        setDownloadState(newState);
        boolean showDashboard = true;
        boolean showCellularPrompt = false;
        boolean paused = false;
        boolean indeterminate = true;
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                paused = false;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                paused = true;
                showDashboard = false;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                showDashboard = false;
                paused = true;
                indeterminate = false;
                showCellularPrompt = true;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                paused = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
            case IDownloaderClient.STATE_FAILED:
                paused = true;
                indeterminate = false;
                break;

            // Completion swaps back to the main layout and scans again, returning before the
            // downloader views are touched.
            case IDownloaderClient.STATE_COMPLETED:
                setupLayout();
                checkObbFiles();
                return;

            default:
                paused = true;
                break;
        }
        // Visibility is changed only when it differs.
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        if (dashboardView.getVisibility() != newDashboardVisibility) {
            dashboardView.setVisibility(newDashboardVisibility);
        }
        int cellularApprovalVisibility = showCellularPrompt ? View.VISIBLE : View.GONE;
        if (cellularApprovalView.getVisibility() != cellularApprovalVisibility) {
            cellularApprovalView.setVisibility(cellularApprovalVisibility);
        }

        progressBar.setIndeterminate(indeterminate);
        setPaused(paused);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same intent parsing as onCreate, plus a shared-text search when no push message is
        // present; exceptions from either step are swallowed.
        if (hasMessageExtra(intent)) {
            hasPushMessage = true;
        } else { try {
            if (intent.getData().getScheme().equals("hk-com-oupc-activate-oecd")) {
                activationCode = intent.getData().getSchemeSpecificPart().replace("/","");
            }
        } catch (Exception e) {

        }
            try {
                handleSendIntent(intent);
            } catch (Exception e) {

            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disconnects the download stub while in the background, then saves bookmarks.
        if (stub != null) stub.disconnect(this);
        settings.saveBookmarks();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // On API 23+ the scan runs whatever the grant result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkObbFiles();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reconnects a stub created by an earlier checkObbFiles.
        if (stub != null) stub.connect(this);

        // Pending items from intents are handled once and cleared.
        if (hasPushMessage) {
            CatalogFragment.openFacebook(this);
            hasPushMessage = false;
        }
        if (activationCode != null) {
            settings.syncPurchases(null,null,activationCode);
            activationCode = null;
        }
        resumed = true;
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // drop oversized saved state
        Parcel parcel = Parcel.obtain();
        outState.writeToParcel(parcel, 0);
        if (parcel.dataSize() > 400000) {
            outState.clear();
        }
        parcel.recycle();
    }
    @Override
    public void onServiceConnected(Messenger messenger) {
        // Wraps the service messenger and sends it the stub's messenger so progress and state
        // callbacks reach this activity.
        downloaderService = DownloaderServiceMarshaller.CreateProxy(messenger);
        downloaderService.onClientUpdated(stub.getMessenger());
    }

    @Override
    public void onServiceDied(Messenger messenger) {
        // With serviceDied set, the new scan skips the downloader and tries to open the files
        // already present.
        serviceDied = true;
        setupLayout();
        checkObbFiles();

    }

}
