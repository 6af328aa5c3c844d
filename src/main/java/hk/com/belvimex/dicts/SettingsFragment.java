/*
 * Builds the settings screens from one preference XML; the root key in the arguments picks which
 * sub-screen this instance shows, and tapping a nested PreferenceScreen pushes a new
 * SettingsFragment with that key onto the back stack. Preference taps open dialogs for bookmark
 * and history import or export through the document picker, the support email, the usage guide, a
 * token copy on the version row, and per-dictionary position or disabling. The import/export
 * dialog sets selectedDataType, and onActivityResult reads it, so a picker result is acted on only
 * after that dialog. Dictionary order and disabled flags live in SharedPreferences keys prefixed
 * dict_sort_order_ and dict_disabled_, and refreshDictionaryPrefs mirrors them onto the list.
 */
package hk.com.belvimex.dicts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    /**
     * Index chosen in the import/export dialog: 0 bookmarks, 1 history, 2 both. The value -1 means
     * nothing was chosen, and onActivityResult ignores picker results while it is negative.
     */
    private int selectedDataType = -1;
    /**
     * Counts taps on the version row. The fifth tap requests the messaging token, and the count
     * returns to zero only after a successful copy.
     */
    private int versionTapCount;
    /**
     * Set when openMyViewWhenResumed is called while the fragment is not resumed; onResume clears
     * it and performs the navigation.
     */
    private boolean navigateOnResume;

    /**
     * Pushes a SettingsFragment rooted at the "myview" screen, using the same root-key argument
     * that PreferenceFragmentCompat reads. It returns early when this instance already shows that
     * screen, so repeated calls do not stack copies of it.
     */
    private void openMyViewSettings() {
        String rootKey = null;
        if (getArguments() != null)
            rootKey = getArguments().getString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT");
        if (rootKey != null && rootKey.equals("myview"))
            return;
        Fragment f = new SettingsFragment();
        f.setArguments(new Bundle());
        f.getArguments().putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", "myview");
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.content, f);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * The cast to MainActivity means the passed activity must be one. The body starts with blank
     * lines and a separator so the user types above it, followed by the app version, the device
     * fingerprint and, only when it is non-null, the subscription key.
     */
    public static void sendSupportEmail(Activity context) {
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        String body = "";
        body += "\n\n" + context.getString(R.string.settings_donotchange) + "\n------------\n";
        body += "App Version: OECD 2.1.4\n";
        body += "Device Fingerprint: " + Build.FINGERPRINT + "\n";
        DictionaryManager dictManager = ((MainActivity) context).getSettings();
        if (dictManager.getRegKey() !=  null)
            body += "Subscription Key: " + dictManager.getRegKey() + "\n";
        // The body is URI-encoded into a mailto URI, and ACTION_SENDTO with mailto data is
        // answered by email apps.
        sendIntent.setData(Uri.parse("mailto:" + Uri.encode("helpdesk@mail.example") + "?subject=" + context.getString(R.string.settings_supportstring) + "&body=" + Uri.encode(body)));
        // If no app handles the intent, startActivity throws and the exception is swallowed, so
        // the tap simply does nothing.
        try {
            context.startActivity(sendIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Asks the dictionary manager for all ids in their new order, passing the moved id and the
     * caller's flag, then stores each id's array index as its dict_sort_order_ value. For example,
     * a result of [a, b, c] stores a=0, b=1, c=2, which overwrites the raw position the caller
     * saved just before.
     */
    private void saveSortOrder(final String initiator, final boolean up) {
        String[] sort = ((MainActivity) getActivity()).getSettings().getSortedDicts(initiator, up);
        SharedPreferences.Editor edit = getPreferenceManager().getSharedPreferences().edit();
        for (int i = 0; i < sort.length; ++i)
            edit.putInt("dict_sort_order_" + sort[i], i);
        edit.apply();
    }

    /**
     * Reorders the dictionary rows on the current screen to match the manager's sort and labels
     * disabled ones through their summary. Ids with no matching preference on this screen are
     * skipped, and nothing changes while the manager is not yet available.
     */
    private void refreshDictionaryPrefs() {
        DictionaryManager dictManager = ((MainActivity) getActivity()).getSettings();
        if (dictManager == null)
            return;
        String[] sort = dictManager.getSortedDicts(null, false);
        for (int i = 0; i < sort.length; i++) {
            Preference pref = findPreference(sort[i]);
            if (pref == null) continue;
            // The order is the array index, so the first id of the sorted result is shown at the
            // top.
            pref.setOrder(i);
            if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("dict_disabled_" + sort[i], false))
                pref.setSummary(getString(R.string.settings_dict_disabled));
            else
                pref.setSummary(null);
        }
    }

    @Override
    public void onCreatePreferences(Bundle pSavedInstanceState, String pRootKey) {
        setupPreferences(pRootKey);
    }

    /**
     * Loads the requested sub-screen of R.xml.prefs, or the whole root when the key is null, then
     * attaches behaviour that depends on which screen it is. The shared steps at the end look
     * preferences up by key and skip any the loaded screen lacks.
     */
    void setupPreferences(String pRootKey) {

        setPreferencesFromResource(R.xml.prefs, pRootKey);

        Preference version = findPreference("version");
        if (version != null) version.setTitle("2.1.4");

        // A null or empty key means the top-level screen, where the dictionary rows and the
        // interface language row are set up.
        if (pRootKey == null || pRootKey.length() == 0) {
            refreshDictionaryPrefs();
            Preference pref = findPreference("interfaceLanguage");
            if (pref != null)
                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pPreference, Object pNewValue) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(getString(R.string.settings_intlang));
                        builder.setMessage(getString(R.string.settings_intlang_restart));
                        builder.setPositiveButton(R.string.dict_verifycode_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Runtime.getRuntime().exit(0);
                            }
                        });
                        builder.setNegativeButton(R.string.dict_verifycode_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                        return true;
                    }
                });
        } else if (pRootKey.equals("myview")) {
            // Prefix the first category's title with an icon
            PreferenceCategory pref = (PreferenceCategory)getPreferenceScreen().getPreference(0);
            // The ImageSpan covers only the first of the two leading spaces with the icon; the
            // second space keeps a gap between the icon and the title text.
            SpannableString title = new SpannableString("  " + pref.getTitle());
            title.setSpan(new ImageSpan(getContext(), R.drawable.ic_brightness_3_gray_24dp), 0, 1, 0);
            pref.setTitle(title);
        } else  if (pRootKey.equals("hidelang")) {
            // All four boxes must exist on this screen, or the listeners below throw. When a box
            // becomes true, the other box of its pair (perm or skel) gets setChecked(false). Turning a
            // box off leaves its partner unchanged.
            final CheckBoxPreference permHideEnglish = getPreferenceScreen().findPreference("permHideEnglish");
            final CheckBoxPreference permHideChinese = getPreferenceScreen().findPreference("permHideChinese");
            final CheckBoxPreference skelHideEnglish = getPreferenceScreen().findPreference("skelHideEnglish");
            final CheckBoxPreference skelHideChinese = getPreferenceScreen().findPreference("skelHideChinese");

            permHideEnglish.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pPreference, Object pNewValue) {
                    if ((Boolean) pNewValue)
                        permHideChinese.setChecked(false);
                    return true;
                }
            });
            permHideChinese.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pPreference, Object pNewValue) {
                    if ((Boolean) pNewValue)
                        permHideEnglish.setChecked(false);
                    return true;
                }
            });

            skelHideEnglish.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pPreference, Object pNewValue) {
                    if ((Boolean) pNewValue)
                        skelHideChinese.setChecked(false);
                    return true;
                }
            });
            skelHideChinese.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pPreference, Object pNewValue) {
                    if ((Boolean) pNewValue)
                        skelHideEnglish.setChecked(false);
                    return true;
                }
            });
        }

        // The background colour row reports to this fragment's own onPreferenceChange, which
        // rebuilds the screen.
        Preference pref = findPreference("backgroundColor");
        if (pref != null)
            pref.setOnPreferenceChangeListener(this);

        Preference slow = findPreference("slowerExampleAudio");
        if (slow != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.M && slow.getParent() != null) // not offered below API 23
            slow.getParent().removePreference(slow);
    }

    /**
     * Navigation is either done now or remembered in navigateOnResume for onResume, so a caller
     * can request it at any point of the lifecycle.
     */
    public void openMyViewWhenResumed() {
        if (isResumed())
            openMyViewSettings();
        else
            navigateOnResume = true;
    }

    @Override
    public boolean onPreferenceChange(Preference pPreference, Object pNewValue) {
        // Re-attach this fragment so it is redrawn with the new background color
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Detaching and attaching in one transaction destroys and recreates the view, which runs
        // onCreateView again and re-reads the colour.
        ft.detach(this);
        ft.attach(this);
        // commitAllowingStateLoss lets the transaction go through even after the activity has
        // saved its state.
        ft.commitAllowingStateLoss();
        ((MainActivity) getActivity()).updateNavBackground();
        return false;
    }

    /**
     * Handles taps in order: nested screens open as a new fragment, then keyed actions run. After
     * support, guide or version, the dictionary check below still runs for the same key. The
     * method returns true only for a nested screen, a null key or the import/export dialog.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference pPreference) {
        if (pPreference instanceof PreferenceScreen) {
            Fragment f = new SettingsFragment();
            f.setArguments(new Bundle());
            f.getArguments().putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", pPreference.getKey());
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content, f);
            ft.addToBackStack(null);
            ft.commit();
            return true;
        }
        // A preference without a key has nothing to match on, so it is consumed here.
        final String key = pPreference.getKey();
        if (key == null)
            return true;
        if (key.equals("import") || key.equals("export")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(pPreference.getTitle());
            String[] dataTypes = new String[] { getString(R.string.title_bookmarks), getString(R.string.title_history), getString(R.string.settings_bookhistimpex), getString(R.string.settings_cancel) };
            // Reset before the dialog, so a dismissed dialog leaves no stale choice for
            // onActivityResult.
            selectedDataType = -1;
            builder.setItems(dataTypes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Index 3 is the Cancel entry; it closes without starting a picker and leaves
                    // selectedDataType at -1.
                    if (which > 2) return;
                    selectedDataType = which;
                    if (key.equals("import")) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.setType("*/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        // The request codes 1230 for import and 1231 for export are what
                        // onActivityResult branches on.
                        startActivityForResult(intent, 1230);
                    } else {
                        String filename;
                        if (selectedDataType == 0)
                            filename = "oecd_bookmarks";
                        else if (selectedDataType == 1)
                            filename = "oecd_history";
                        else if (selectedDataType == 2)
                            filename = "oecd_bookmarks-history";
                        else
                            filename = "oecd_";
                        // The pattern yyMMddHHmm yields ten digits, two each for year, month, day,
                        // hour and minute, so choosing history suggests a name of the form
                        // oecd_history_ followed by those digits and .json.
                        filename += "_" + new SimpleDateFormat("yyMMddHHmm").format(System.currentTimeMillis()) + ".json";
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.setType("application/json");
                        intent.putExtra(Intent.EXTRA_TITLE, filename);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        startActivityForResult(intent, 1231);
                    }
                }
            });
            builder.show();
            return true;
        } else if (key.equals("support")) {
            sendSupportEmail(getActivity());
        } else if (key.equals("guide")) {
            // If the bundled guide does not parse, obj stays null and the tap does nothing.
            String guide = DictionaryManager.readStream(((MainActivity)getActivity()).getSettings().openResource("guidetousing.json"));
            JSONObject obj = null;
            try {
                obj = new JSONObject(guide);
            } catch (Exception e) {
            }
            if (obj != null) {
                Fragment f = new ItemListFragment();
                f.setArguments(new Bundle());
                f.getArguments().putString("data", obj.toString());
                f.getArguments().putBoolean("first_item_title", true);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.content, f);
                ft.addToBackStack(null);
                ft.commit();
            }
        } else if (key.equals("version")) {
            // The pre-increment means the request fires on exactly the fifth tap.
            if (++versionTapCount == 5) {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // A failed token request leaves the clipboard and the count untouched.
                        if (task.isSuccessful()) {
                            String token = task.getResult();
                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("message", token);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(getActivity(), "Copied Firebase token to clipboard", Toast.LENGTH_LONG).show();
                            versionTapCount = 0;
                        }
                    }
                });
            }
        }

        // Every key, including the ones handled above, is compared with the dictionary ids. A
        // match opens a list of positions 1 to count followed by a Disable entry. With three
        // dictionaries the items are "1", "2", "3" and Disable, and Disable has index 3, equal to
        // count.
        final DictionaryManager dictManager = ((MainActivity)getActivity()).getSettings();
        for (int i = 0; i < dictManager.getDictionaryIds().length; ++i)
            if (dictManager.getDictionaryIds()[i].equals(key)) {
                final int count = dictManager.getDictionaryIds().length;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.addons_sort_position);
                String[] positions = new String[count + 1];
                for (int n = 0; n < count; ++n) positions[n] = Integer.toString(n + 1);
                positions[count] = getString(R.string.settings_dict_disable);
                builder.setItems(positions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int pos) {
                        if (pos == count) {
                            // commit writes synchronously, so the disabled flag is stored before
                            // reloadDictionaries and the summary refresh run.
                            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("dict_disabled_" + key, true).commit();
                            dictManager.reloadDictionaries(null, false);
                            refreshDictionaryPrefs();
                        } else {
                            // oldPos falls back to -1 when no position is stored, so pos > oldPos
                            // holds for any pick. Moving from stored 2 to item "1" (pos 0) passes
                            // false, while moving from 0 to pos 2 passes true.
                            int oldPos = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("dict_sort_order_" + key, -1);
                            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("dict_sort_order_" + key, pos).commit();
                            // Picking a position also re-enables a disabled dictionary;
                            // saveSortOrder then renumbers every id from the manager's sorted
                            // result.
                            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("dict_disabled_" + key, false).commit();
                            saveSortOrder(key, pos > oldPos);
                            refreshDictionaryPrefs();
                            dictManager.reloadDictionaries(null, false);
                        }
                    }
                });
                builder.show();
            }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Type 0 sets only includeFavs, 1 only includeHistory, and 2 both. includeFavs fills both
        // the first and third arguments of importUserData and buildBackupJson.
        final boolean includeFavs = selectedDataType == 0 || selectedDataType == 2;
        final boolean includeHistory = selectedDataType == 1 || selectedDataType == 2;
        // Import waits for the user to confirm in a dialog, while export writes at once.
        if (requestCode == 1230) {
            if (selectedDataType < 0) return;
            if (resultCode == Activity.RESULT_OK) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(getString(R.string.settings_import_confirm));
                builder.setPositiveButton(R.string.dict_verifycode_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BufferedReader in = null;
                        try {
                            // readLine drops line breaks, so the lines are joined without them;
                            // JSON keeps no raw line breaks inside strings, so the joined text
                            // parses the same.
                            InputStream inputStream = getActivity().getContentResolver().openInputStream(data.getData());
                            in = new BufferedReader(new InputStreamReader(inputStream));
                            String line;
                            StringBuilder sb = new StringBuilder();
                            while ((line = in.readLine()) != null)
                                sb.append(line);
                            ((MainActivity)getActivity()).getSettings().importUserData(sb.toString(), includeFavs, includeHistory, includeFavs);
                            Toast.makeText(getActivity(), R.string.settings_imported, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            // Any failure, including a null intent, an unreadable document or
                            // content importUserData rejects, shows the same error toast.
                            Toast.makeText(getActivity(), R.string.addons_error, Toast.LENGTH_SHORT).show();
                        } finally {
                            try {
                                // The reader is closed in finally whether or not the import
                                // succeeded, and close errors are ignored.
                                if (in != null) in.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                });
                builder.setNegativeButton(R.string.dict_verifycode_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        } else if (requestCode == 1231) {
            if (selectedDataType < 0) return;
            ParcelFileDescriptor pfd = null;
            try {
                // Mode "w" opens the chosen document for writing. The JSON is written as bytes in
                // the platform default charset through getBytes.
                pfd = getActivity().getContentResolver().openFileDescriptor(data.getData(), "w");
                FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                byte[] filebytes = ((MainActivity)getActivity()).getSettings().buildBackupJson(includeFavs, includeHistory, includeFavs).getBytes();
                fileOutputStream.write(filebytes);
                fileOutputStream.close();
                pfd.close();
                Toast.makeText(getActivity(), R.string.settings_exported, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // No descriptor: the picker was cancelled (no data) or the document did not open.
                if (pfd != null) {
                    Toast.makeText(getActivity(), R.string.addons_error, Toast.LENGTH_SHORT).show();
                    try {
                        pfd.close();
                    } catch (Exception x) {
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The sepia background is applied each time the view is created, which is why
        // onPreferenceChange recreates the view rather than repainting it.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        DictionaryManager dictManager = ((MainActivity) getActivity()).getSettings();
        if (dictManager != null && dictManager.getIntPref("backgroundColor") == 1 )
            view.setBackgroundColor(getResources().getColor(R.color.sepia));
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        if (navigateOnResume) {
            // The flag is cleared before navigating, so one deferred request leads to exactly one
            // navigation.
            navigateOnResume = false;
            openMyViewSettings();
        }
    }
}
