/*
 * Fills the settings list from XML and keeps the theme, widget style and week-start summaries in
 * step with their stored values. Clicks open dialogs, links, system notification settings, the
 * About screen, or a document picker for backup and restore. The picker's result comes back
 * through onActivityResult, which stores the chosen document in backupUri and then copies the
 * database file to it or from it. A restored file replaces the database only if its SQLite version
 * is 1 or lower. While the fragment is resumed, it listens to shared preferences and refreshes
 * widgets or restarts the activity when the dialogs change a value.
 */
package app.periodically.settings;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.periodically.R;
import app.periodically.database.EventsDatabaseHelper;
import app.periodically.widget.WidgetProvider;

import app.periodically.reminder.ReminderManagerKt;
import app.periodically.util.FeedbackDialog;
import app.periodically.util.AppUtils;
import app.periodically.settings2.ThemeDialog;
import app.periodically.settings2.WeekStartDialog;
import app.periodically.settings2.WidgetStyleDialog;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SettingsMainFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * These request codes tell the two picker results apart in onActivityResult.
     */
    private static int requestBackup = 1;
    private static int requestRestore = 2;
    /**
     * Error codes are shown as numbers after the error label; a failed restore copy, for example,
     * shows ": 4".
     */
    private static int errorBackupStart = 1;
    private static int errorBackupCopy = 2;
    private static int errorRestoreStart = 3;
    private static int errorRestoreCopy = 4;

    private Calendar calendar;
    private FragmentActivity activity;
    private SimpleDateFormat dateFormat;
    private SharedPreferences preferences;

    /**
     * Document picked in the latest backup or restore result; both flows share this field.
     */
    private Uri backupUri;
    /**
     * Snackbar anchor, found in the host activity's layout, which is already set when this
     * fragment is created.
     */
    private View coordinatorLayout;

    /**
     * Each values array lines up by index with its descriptions array, so value i is described by
     * description i.
     */
    private int[] themeValues;
    private int[] widgetStyleValues;
    private int[] weekStartValues;

    private String[] themeDescriptions;
    private String[] widgetStyleDescriptions;
    private String[] weekStartDescriptions;

    private void applyWidgetStyleChange() {
        WidgetProvider.Companion.refreshWidgets(activity);
    }

    private void applyThemeChange() {
        WidgetProvider.Companion.refreshWidgets(activity);
        restartWithThemeChange();
    }

    /**
     * Asks the user where to create the backup; the copy itself runs later, in backupDatabase,
     * after onActivityResult returns requestBackup.
     */
    private void startBackup() {

        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/x-sqlite3");

            String fileName = buildBackupFileName();
            intent.putExtra(Intent.EXTRA_TITLE, fileName);

            startActivityForResult(intent, requestBackup);
        }
        catch (Exception e) {
            // An exception here, for example when no app can handle ACTION_CREATE_DOCUMENT, shows
            // code 1.
            showErrorCode(errorBackupStart);
        }

    }

    private void restoreDatabase() {

        try {

            // Closes the shared helper so the database file is not held open while it is read or
            // replaced.
            EventsDatabaseHelper.Companion.getInstance(activity).close();

            ContentResolver contentResolver = activity.getContentResolver();
            // A null descriptor is turned into an exception, so it is reported as code 4 like any
            // other failure.
            ParcelFileDescriptor fileDescriptor = contentResolver.openFileDescriptor(backupUri, "r");

            if (fileDescriptor == null) {
                throw new Exception();
            }

            FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
            File file = activity.getDatabasePath("periodically.db");
            // The copy goes to a file beside the database, which it replaces only once its
            // version is checked.
            File restored = new File(file.getPath() + ".restore");
            FileOutputStream outputStream = new FileOutputStream(restored);

            FileChannel inChannel = inputStream.getChannel();
            FileChannel outChannel = outputStream.getChannel();
            // Copies inChannel.size() bytes into the .restore file, starting at position 0.
            outChannel.transferFrom(inChannel, 0, inChannel.size());

            inChannel.close();
            inputStream.close();
            outChannel.close();
            outputStream.close();
            fileDescriptor.close();

            // An incompatible backup is deleted and leaves the database as it was.
            if (isCompatibleDatabase(restored)) {
                Files.move(restored.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                showMessage(R.string.restore_successful);
            }
            else {
                restored.delete();
                showErrorMessage(R.string.update_app_message);
            }

            // Runs after either outcome, accepted or rejected, passing action 1 to the reminder
            // handler before the widgets refresh.
            ReminderManagerKt.handleReminderAction(activity, 1);

            WidgetProvider.Companion.refreshWidgets(activity);
        }
        catch (Exception e) {
            // Any I/O or SQLite error on this path, including a picked file that SQLite cannot
            // open, shows code 4.
            showErrorCode(errorRestoreCopy);
        }

    }

    private void backupDatabase() {

        try {

            EventsDatabaseHelper.Companion.getInstance(activity).close();

            File file = activity.getDatabasePath("periodically.db");
            FileInputStream inputStream = new FileInputStream(file);

            ContentResolver contentResolver = activity.getContentResolver();
            // Opens the chosen document for writing with mode "w".
            ParcelFileDescriptor fileDescriptor = contentResolver.openFileDescriptor(backupUri, "w");

            if (fileDescriptor == null) {
                throw new Exception();
            }

            FileOutputStream outputStream = new FileOutputStream(fileDescriptor.getFileDescriptor());

            FileChannel inChannel = inputStream.getChannel();
            FileChannel outChannel = outputStream.getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());

            inChannel.close();
            inputStream.close();
            outChannel.close();
            outputStream.close();
            fileDescriptor.close();
        }
        catch (Exception e) {
            // Only failures give feedback; a successful backup shows no message.
            showErrorCode(errorBackupCopy);
        }

    }

    private void ensureActivity() {
        // Must run before initFields, which reads resources and views through the activity.
        activity = getActivity();

        if (activity == null) {
            throw new IllegalStateException("Activity context not found");
        }
    }

    private String buildBackupFileName() {
        // The name is the app name, " Backup (", the current time as yyyy-MM-dd HHmmss, ") (", the
        // device model and ")".
        calendar.setTimeInMillis(System.currentTimeMillis());

        StringBuilder result = new StringBuilder();
        result.append(getString(R.string.app_name));
        result.append(" Backup (");
        result.append(dateFormat.format(calendar.getTime()));
        result.append(") (");
        result.append(Build.MODEL);
        result.append(")");

        return result.toString();
    }

    private void initFields() {
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        calendar = Calendar.getInstance();
        // Locale.ENGLISH keeps the date digits the same whatever the device locale is.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HHmmss", Locale.ENGLISH);
        coordinatorLayout = activity.findViewById(R.id.coordinator_layout);

        themeValues = getResources().getIntArray(R.array.pref_theme_values);
        themeDescriptions = getResources().getStringArray(R.array.pref_theme_descriptions);

        widgetStyleValues = getResources().getIntArray(R.array.pref_list_style_values);
        widgetStyleDescriptions = getResources().getStringArray(R.array.pref_list_style_descriptions);

        weekStartValues = getResources().getIntArray(R.array.pref_week_start_values);

        String[] dayNames = AppUtils.INSTANCE.getWeekdayNames(activity);
        // The options are the day names at indexes 5, 6 and 0 of getWeekdayNames, in that order;
        // they must follow the order of pref_week_start_values.
        weekStartDescriptions = new String[] {dayNames[5], dayNames[6], dayNames[0]};
    }

    private void restartWithThemeChange() {

        // After 140 ms the activity relaunches itself with CLEAR_TOP so it is rebuilt under the
        // new theme. The THEME_CHANGED extra makes its back handling return to MainActivity.
        new Handler().postDelayed(() -> {

            Intent intent = new Intent(activity, SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("THEME_CHANGED", true);
            startActivity(intent);
            activity.overridePendingTransition(R.anim.activity_in, R.anim.activity_out);

        }, 140);

    }

    private void startRestore() {

        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Accepts any MIME type; compatibility is judged later by isCompatibleDatabase.
            intent.setType("*/*");
            startActivityForResult(intent, requestRestore);
        }
        catch (Exception e) {
            showErrorCode(errorRestoreStart);
        }

    }

    private void updateThemeSummary() {
        Preference preference = findPreference("PREF_THEME");
        if (preference == null) return;

        // The first index whose value equals the stored one picks the summary, with 0 used when
        // the key is unset. If nothing matches, the previous summary is left as it was.
        int value = preferences.getInt("PREF_THEME", 0);
        int length = themeValues.length;

        for (int i = 0; i < length; i++) {

            if (themeValues[i] == value) {
                preference.setSummary(themeDescriptions[i]);
                break;
            }

        }

    }

    private void updateWeekStartSummary() {
        Preference preference = findPreference("PREF_WEEK_START");
        if (preference == null) return;

        int value = preferences.getInt("PREF_WEEK_START", 0);
        int length = weekStartValues.length;

        for (int i = 0; i < length; i++) {

            if (weekStartValues[i] == value) {
                preference.setSummary(weekStartDescriptions[i]);
                break;
            }

        }

    }

    private void updateWidgetStyleSummary() {
        Preference preference = findPreference("PREF_WIDGET_STYLE");
        if (preference == null) return;

        int value = preferences.getInt("PREF_WIDGET_STYLE", 0);
        int length = widgetStyleValues.length;

        for (int i = 0; i < length; i++) {

            if (widgetStyleValues[i] == value) {
                preference.setSummary(widgetStyleDescriptions[i]);
                break;
            }

        }

    }

    private void openNotificationSettings() {
        // Below API 26 this does nothing; the preference is also removed from the screen in
        // onCreatePreferences.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        Intent intent = new Intent();

        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());

        startActivity(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // SettingsActivity's toolbar is this screen's; the list layout's own app bar (filled by the
        // newer screens, About too) stays hidden.
        getView().findViewById(R.id.appbar_layout).setVisibility(View.GONE);

        // Every entry icon below is tinted with the theme's accent colour.
        int color = AppUtils.INSTANCE.getThemeColor(activity, R.attr.colorAccent);
        setPreferenceIcon("PREF_THEME", R.drawable.action_palette, color);
        setPreferenceIcon("PREF_WIDGET_STYLE", R.drawable.action_list_style, color);
        setPreferenceIcon("PREF_WEEK_START", R.drawable.action_calendar, color);

        setPreferenceIcon("PREF_BACKUP_DATABASE", R.drawable.action_cloud_upload, color);
        setPreferenceIcon("PREF_RESTORE_DATABASE", R.drawable.action_cloud_download, color);

        setPreferenceIcon("PREF_NOTIFICATION_SETTINGS", R.drawable.action_notification, color);
        setPreferenceIcon("PREF_PRIVACY_POLICY", R.drawable.action_lock, color);
        setPreferenceIcon("PREF_ADS_CONSENT", R.drawable.ic_action_agreement, color);
        setPreferenceIcon("PREF_SEND_FEEDBACK", R.drawable.action_feedback, color);
        setPreferenceIcon("PREF_ABOUT", R.drawable.action_info, color);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // A cancelled picker or a result without data does nothing.
        if (resultCode != Activity.RESULT_OK) return;
        if (resultData == null) return;

        if (requestCode == requestBackup) {
            backupUri = resultData.getData();
            backupDatabase();
        }

        if (requestCode == requestRestore) {
            backupUri = resultData.getData();
            restoreDatabase();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both calls must come before super.onCreate, because PreferenceFragmentCompat.onCreate
        // calls onCreatePreferences, which reads preferences.
        ensureActivity();
        initFields();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_main_fragment, rootKey);

        Preference aboutPreference = findPreference("PREF_ABOUT");
        if (aboutPreference != null) {
            // The about_app string is used as a format pattern, with the app name filled in.
            String title = String.format(getResources().getString(R.string.about_app), getString(R.string.app_name));
            aboutPreference.setTitle(title);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Preference preference = findPreference("PREF_NOTIFICATION_SETTINGS");

            if (preference != null) {
                getPreferenceScreen().removePreference(preference);
            }
        }

        // The consent entry stays only for users without PREF_PREMIUM_INAPP who have a stored
        // PREF_CONSENT_DATE.
        boolean consentGiven = preferences.getString("PREF_CONSENT_DATE", null) != null;

        if (preferences.getBoolean("PREF_PREMIUM_INAPP", false) || !consentGiven) {
            Preference preference = findPreference("PREF_ADS_CONSENT");

            if (preference != null) {
                getPreferenceScreen().removePreference(preference);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Changes made while paused are not delivered; onResume refreshes the summaries instead.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceTreeClick(@NonNull Preference preference) {

        switch (preference.getKey()) {

            case "PREF_THEME":
                new ThemeDialog().show(activity.getSupportFragmentManager(), null);
                break;

            case "PREF_WIDGET_STYLE":
                new WidgetStyleDialog().show(activity.getSupportFragmentManager(), null);
                break;

            case "PREF_WEEK_START":
                new WeekStartDialog().show(activity.getSupportFragmentManager(), null);
                break;

            case "PREF_NOTIFICATION_SETTINGS":
                openNotificationSettings();
                break;

            case "PREF_BACKUP_DATABASE":
                startBackup();
                break;

            case "PREF_RESTORE_DATABASE":
                startRestore();
                break;

            case "PREF_PRIVACY_POLICY":
                AppUtils.INSTANCE.openLink(activity, getString(R.string.link_privacy_policy));
                break;

            case "PREF_ADS_CONSENT":
                new AdsConsentDialog().show(activity.getSupportFragmentManager(), null);
                break;

            case "PREF_SEND_FEEDBACK":
                new FeedbackDialog().show(activity.getSupportFragmentManager(), null);
                break;

            case "PREF_ABOUT":
                // Replaces this fragment with About and adds a back stack entry, so back returns
                // to this list.
                activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsAboutFragment()).addToBackStack(null).commit();
                break;

        }

        // Reports every click as handled, including keys not listed above.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        preferences.registerOnSharedPreferenceChangeListener(this);

        // Catches values that changed while the listener was unregistered.
        updateThemeSummary();
        updateWidgetStyleSummary();
        updateWeekStartSummary();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        switch (key) {

            case "PREF_THEME":
                // No summary update is needed here, because the restart builds a new fragment
                // whose onResume sets the summary.
                applyThemeChange();
                break;

            case "PREF_WIDGET_STYLE":
                updateWidgetStyleSummary();
                applyWidgetStyleChange();
                break;

            case "PREF_WEEK_START":
                updateWeekStartSummary();
                break;

        }

    }

    private void setPreferenceIcon(String key, int resId, int color) {
        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // users of the same resource.
        Drawable wrappedDrawable = DrawableCompat.wrap(getResources().getDrawable(resId, null));
        wrappedDrawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        Preference preference = findPreference(key);

        if (preference != null) {
            preference.setIcon(wrappedDrawable);
        }

    }

    /**
     * Reads the file's SQLite user version in read-only mode and accepts 0 or 1; a file at version
     * 2, for example, is rejected.
     */
    private boolean isCompatibleDatabase(File file) {

        SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null,
            SQLiteDatabase.OPEN_READONLY);
        int version;
        try {
            version = database.getVersion();
        }
        finally {
            // The database is closed even if getVersion throws.
            database.close();
        }

        return version <= 1;
    }

    private void showErrorMessage(int resId) {
        // Joins the error label, ": " and the given message text.
        String text = getString(R.string.error) + ": " + getString(resId);
        Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_SHORT).show();
    }

    private void showErrorCode(int code) {
        String text = getString(R.string.error) + ": " + code;
        Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_SHORT).show();
    }

    private void showMessage(int resId) {
        Snackbar.make(coordinatorLayout, resId, Snackbar.LENGTH_SHORT).show();
    }

}
