/*
 * Builds the preference list from R.xml.pref_settings, fills each summary from values stored
 * through Util, and wires click and change handlers. The write-access item opens the system folder
 * picker with request 1000; onActivityResult keeps the grant and stores its URI under key_treeuri
 * only when the picked folder resolves to Util.getSdPath(). The backup-path item opens
 * PathSelectActivity with request 1001, and onResume re-reads key_backuppath and key_treeuri so
 * both summaries are current after returning. Picking a language stores it and offers a restart,
 * which schedules SplashActivity through an alarm and then exits the process.
 */
package com.zensarix.manager.fragment.SettingsFragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.zensarix.manager.R;
import com.zensarix.manager.activity.PathSelectActivity;
import com.zensarix.manager.activity.SplashActivity;
import com.zensarix.manager.dialog.ConfirmDialog;
import com.zensarix.manager.dialog.EmailDialog;
import com.zensarix.manager.listener.ConfirmDialogListener;
import com.zensarix.manager.util.AdsUtil;
import com.zensarix.manager.util.Util;

public class SettingsListFragment extends PreferenceFragmentCompat {

    private Preference backupPath;
    private ListPreference language;
    private Preference donation;
    private Preference suggestion;
    private Preference inapp;
    private Preference version;
    private Preference policy;

    private Preference write_settings;

    /**
     * Summary text for backupPath: Util.neuronPath when no key_backuppath is stored, otherwise the
     * stored value.
     */
    private String path;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are loaded here instead of in onCreatePreferences, so every findPreference
        // call below depends on this line having run first; a key that is missing from the XML
        // yields null.
        addPreferencesFromResource(R.xml.pref_settings);

        CheckBoxPreference showhide = (CheckBoxPreference) findPreference("key_showhide");
        backupPath = findPreference("key_backuppath");
        language = (ListPreference) findPreference("key_language");
        suggestion = findPreference("key_suggestions");
        inapp = findPreference("key_upgrade");
        donation = findPreference("key_donation");
        version = findPreference("key_version");
        policy = findPreference("key_policy");
        write_settings = findPreference("key_write");

        //Write Settings
        if(Util.getStringPreferences(getContext(), "key_treeuri").isEmpty()) {
            write_settings.setSummary(R.string.writeexternal_off);
        }else{
            write_settings.setSummary(R.string.writeexternal_on);
        }

        write_settings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // ACTION_OPEN_DOCUMENT_TREE lets the user pick a directory, and the result comes
                // back to onActivityResult under request code 1000. startActivityForResult throws
                // ActivityNotFoundException when no app handles the intent, which is why the call
                // is wrapped.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                try {
                    startActivityForResult(intent, 1000);
                } catch (ActivityNotFoundException e) {
                    //alert user that no file manager is available
                    Toast.makeText(getContext(), "Please install a File Manager.",
                            Toast.LENGTH_SHORT).show();
                }

                // Returning true marks the click as handled, so the preference does no default
                // handling of its own.
                return true;
            }
        });
        // --------------------------------------------------------------------------------

        //Policy
        policy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent browserIntent = new Intent();
                browserIntent.setAction(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://app-policy.example/raw/privacy_policy.html"));
                startActivity(browserIntent);
                return true;
            }
        });

        //Upgrade
        if(AdsUtil.isPurchased){
            // A disabled preference receives no clicks, and the click handler below also checks
            // isPurchased before buying.
            inapp.setSummary(R.string.thanks);
            inapp.setEnabled(false);
        }

        //Version
        PackageInfo packageInfo = null;
        try {
            // Flag 0 requests only the basic package info; if NameNotFoundException is thrown, the
            // version summary stays as the XML defines it.
            packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String version_name = packageInfo.versionName;
            version.setSummary(version_name);
        } catch (PackageManager.NameNotFoundException e) {
        }

        donation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return true;
            }
        });

        inapp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(!AdsUtil.isPurchased) {
                    // initBp receives the application context, while purchase receives the
                    // activity.
                    AdsUtil.initBp(getActivity().getApplicationContext()).purchase(getActivity(), "123456789abc");
                }

                return true;
            }
        });

        //Language
        String selected_language = Util.getStringPreferences(getContext(), "key_language");
        // The checks use contains and run in a fixed order: ko, en, rcn, rtw; the first match
        // wins. For example, a stored "zh-rtw" fails the first three and maps to the "zh-rtw"
        // entry value. findIndexOfValue gives that value's position, and getEntries() at the same
        // position gives the label to display. A value matching none of the four leaves the
        // summary unchanged.
        if (selected_language.contains("ko")) {
            int valueindex = language.findIndexOfValue("ko");
            language.setSummary(language.getEntries()[valueindex]);
        } else if (selected_language.contains("en")) {
            int valueindex = language.findIndexOfValue("en");
            language.setSummary(language.getEntries()[valueindex]);
        } else if (selected_language.contains("rcn")) {
            int valueindex = language.findIndexOfValue("zh-rcn");
            language.setSummary(language.getEntries()[valueindex]);
        } else if (selected_language.contains("rtw")) {
            int valueindex = language.findIndexOfValue("zh-rtw");
            language.setSummary(language.getEntries()[valueindex]);
        }

        language.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Before the choice dialog opens, the checked item is synced to the language
                // stored through Util, so the dialog reflects that saved value.
                String selected_language = Util.getStringPreferences(getContext(), "key_language");
                if (selected_language.contains("ko")) {
                    int valueindex = language.findIndexOfValue("ko");
                    language.setValueIndex(valueindex);
                } else if (selected_language.contains("en")) {
                    int valueindex = language.findIndexOfValue("en");
                    language.setValueIndex(valueindex);
                } else if (selected_language.contains("rcn")) {
                    int valueindex = language.findIndexOfValue("zh-rcn");
                    language.setValueIndex(valueindex);
                } else if (selected_language.contains("rtw")) {
                    int valueindex = language.findIndexOfValue("zh-rtw");
                    language.setValueIndex(valueindex);
                }
                return true;
            }
        });

        // Change listeners run before the ListPreference saves the new value; returning true lets
        // that save go ahead. The value is also written explicitly through Util, which is where
        // the matching code above reads it from.
        language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue comes from the list's entry values, so the cast to String holds.
                String newLang = (String) newValue;
                if (newLang.contains("ko")) {
                    int valueindex = language.findIndexOfValue("ko");
                    language.setSummary(language.getEntries()[valueindex]);
                } else if (newLang.contains("en")) {
                    int valueindex = language.findIndexOfValue("en");
                    language.setSummary(language.getEntries()[valueindex]);
                } else if (newLang.contains("rcn")) {
                    int valueindex = language.findIndexOfValue("zh-rcn");
                    language.setSummary(language.getEntries()[valueindex]);
                } else if (newLang.contains("rtw")) {
                    int valueindex = language.findIndexOfValue("zh-rtw");
                    language.setSummary(language.getEntries()[valueindex]);
                }
                Util.setStringPreferences(getContext(), "key_language", (String) newValue);

                // Ask before restarting the app so the new language takes effect
                ConfirmDialog layoutDialog = new ConfirmDialog(getContext(), R.string.data_clear_title, R.string.apprestart);
                layoutDialog.setDialogLisitener(new ConfirmDialogListener() {
                    @Override
                    public void onPositiveClick() {
                        Intent intent = new Intent(getContext(), SplashActivity.class);
                        // Request code 123456 identifies this PendingIntent. FLAG_CANCEL_CURRENT
                        // replaces any earlier one with the same code, and FLAG_IMMUTABLE is
                        // required for apps targeting Android 12 and later.
                        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        AlarmManager alarmManager = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
                        // The alarm must be set before System.exit. About 100 ms later, the RTC
                        // alarm, which does not wake the device, launches SplashActivity in a
                        // fresh process that starts with the stored language.
                        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                        System.exit(0);
                    }

                    @Override
                    public void onNegativeClick() {
                        // Declining only closes the dialog; the new language stays stored through
                        // Util.
                        layoutDialog.dismiss();
                    }
                });
                layoutDialog.show();

                return true;
            }
        });

        //Backup Path
        if(Util.getStringPreferences(getContext(), "key_backuppath").isEmpty()){
            path = Util.neuronPath;
        }else{
            path = Util.getStringPreferences(getContext(), "key_backuppath");
        }

        backupPath.setSummary(path);
        backupPath.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getContext(), PathSelectActivity.class);
                // The GET_TREEURI action tells PathSelectActivity what to return, and its result
                // arrives with request code 1001.
                intent.putExtra("action", PathSelectActivity.GET_TREEURI);
                startActivityForResult(intent, 1001);
                return true;
            }
        });

        //Send Suggestions
        suggestion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                EmailDialog emailDialog = new EmailDialog(getContext(), R.string.sendsuggestions);
                emailDialog.show();
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs after returning from PathSelectActivity or the folder picker, so both
        // summaries are refreshed here from stored values rather than from the activity results.
        // The null checks cover the case where onCreate did not assign the fields. initBackupPath
        // is called only when a custom path is stored.
        if(backupPath != null){
            if(Util.getStringPreferences(getContext(), "key_backuppath").isEmpty()){
                path = Util.neuronPath;
            }else{
                path = Util.getStringPreferences(getContext(), "key_backuppath");
                Util.initBackupPath(getContext());
            }

            backupPath.setSummary(path);
        }

        // 외부쓰기 설정
        if(write_settings != null) {
            if (Util.getStringPreferences(getContext(), "key_treeuri").isEmpty()) {
                write_settings.setSummary(R.string.writeexternal_off);
            } else {
                write_settings.setSummary(R.string.writeexternal_on);
            }
        }
        // --------------------------------------------------------------------------------
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for both request codes.
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case 1000:
                    if(data != null){
                        // The tree URI is turned into a filesystem path so it can be compared with
                        // the SD card root. Only an exact match is accepted: picking a subfolder
                        // gives a longer path, which is not equal, so an error toast is shown.
                        // When getSdPath() is null, nothing happens.
                        String inputPath = Util.getFullPathFromTreeUri(data.getData(), getContext());

                        if(Util.getSdPath() != null) {
                            if (Util.getSdPath().equals(inputPath)) {
                                // Persisting the read and write grant keeps access to the URI
                                // after a restart; storing its string under key_treeuri switches
                                // the summary to on at the next onResume.
                                getContext().getContentResolver().takePersistableUriPermission(data.getData(),
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                Util.setStringPreferences(getContext(), "key_treeuri", data.getData().toString());
                            } else {
                                Util.showToast(getContext(), getResources().getString(R.string.writeexternal_error));
                            }
                        }
                    }

                    break;
                case 1001:
                    // A successful result from PathSelectActivity only shows the
                    // writeexternal_error_allow toast; the new backup path summary is picked up in
                    // onResume.
                    Util.showToast(getContext(), getString(R.string.writeexternal_error_allow));
                    break;
            }
        }
    }
}
