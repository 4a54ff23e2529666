/*
 * Builds a plain-text technical report about the device, system settings, text-to-speech engine,
 * installed package, app preferences and notification channels, then hands it to an email app.
 * generateReport shows a progress dialog and creates a TextToSpeech engine. All report building
 * waits for that engine's init callback, which posts to the main looper so that the tts field is
 * assigned before any section reads it. Each append method writes into the shared stringBuilder in
 * a fixed section order, and several reuse the shared calendar and date formats, all of which are
 * reset on each call to generateReport. When the text is complete, the engine is shut down, the
 * text is written to a private file exposed through a FileProvider URI, and an email intent is
 * started with that file attached, or without it if writing failed.
 */
package app.periodically.util

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.ProgressDialog
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.PackageManager.NameNotFoundException
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.telephony.TelephonyManager
import android.text.format.DateFormat

import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager

import app.billing.BillingManager
import app.periodically.R
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.content.ContextCompat

import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Holds the state for one report run; every lateinit field is set in initializeReport, so no
 * private method may run before generateReport.
 */
class TechnicalDataReporter (activityContext: FragmentActivity) {
    /**
     * Used as the Context for system services, preferences and package queries, as the host for
     * the progress and message dialogs, and to start the email activity.
     */
    private val activity: FragmentActivity = activityContext
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var notificationManager: NotificationManager
    private lateinit var stringBuilder: StringBuilder
    /**
     * Shared scratch calendar: appendPackageInfo sets its time directly, and it is also passed to
     * AppUtils for every displayed date.
     */
    private lateinit var calendar: Calendar
    /**
     * A fixed English locale keeps month names in the report the same whatever the device
     * language: a short month name, the day, and a four-digit year.
     */
    private lateinit var formatDateDisplay: SimpleDateFormat
    /**
     * Parses the stored backup and correlation timestamps, which are twelve digits: year, month,
     * day, hour and minute with no separators.
     */
    private lateinit var formatYmdHm: SimpleDateFormat
    private lateinit var progressDialog: ProgressDialog
    /**
     * Written by the TextToSpeech init callback and read only by appendTtsInitStatus; the default
     * 0 equals TextToSpeech.SUCCESS but is always overwritten before any section is appended.
     */
    private var ttsInitStatus: Int = 0

    /**
     * Engine created only to query the default engine and voice; shutdownTts stops it after the
     * sections are appended and before the file is written.
     */
    private lateinit var tts: TextToSpeech
    /**
     * Returns at once; the report is built and the email sent later on the main thread, after the
     * engine callback. optionString becomes the start of the email subject.
     */
    fun generateReport (optionString: String) {
        initializeReport(optionString)
    }
    /**
     * Order matters: the dialog is shown and every shared field is set before the TextToSpeech
     * constructor, because its callback may fire at any time after that and uses all of them.
     */
    private fun initializeReport(subjectInput: String) {
        showProgressDialog()

        sharedPrefs =
            PreferenceManager.getDefaultSharedPreferences(activity)
        notificationManager =
            activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        stringBuilder = StringBuilder()
        calendar = Calendar.getInstance()
        formatDateDisplay = SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH)
        formatYmdHm = SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH)

        tts = TextToSpeech(activity) { status ->
            // An engine that fails at once calls back inside the constructor, before tts is
            // assigned, so the report is built once the main thread is free.
            Handler(Looper.getMainLooper()).post {
                // Stored first so that the TTS section reports the status the engine actually
                // returned.
                ttsInitStatus = status

                // The TTS section inside this call reads tts, so all sections must be appended
                // before shutdownTts below.
                appendAllSections()

                // Shutdown comes before file I/O, so the engine is released even when writing
                // fails; the tts field still refers to the stopped instance.
                shutdownTts()
                // A null URI means the file could not be written or exposed; the email then goes
                // without an attachment instead of the report being lost.
                val uri = writeReportFile()
                if (uri == null) {
                    sendEmailWithoutAttachment(subjectInput)
                } else {
                    sendEmailWithAttachment(subjectInput, uri)
                }
                // Runs after the email step, so the dialog stays visible for the whole build.
                dismissProgressDialog()
            }
        }
    }
    /**
     * Every date shown in the report goes through this helper or the same AppUtils call, so they
     * all share one English display format.
     */
    private fun formatDisplayDate(date: Date): String {
        return AppUtils.formatDateAndTime(date, formatDateDisplay, calendar)
    }
    /**
     * Every section banner except the device banner begins with a newline, so the report opens
     * with the device banner and a blank line separates later sections.
     */
    private fun appendAllSections() {
        appendDeviceInfo()
        appendSystemInfo()
        appendTextToSpeechSection()
        appendPackageInfo()
        appendPeriodicallyInfo()
        appendNotificationSettings()
    }

    private fun appendDeviceInfo() {
        stringBuilder.append("---DEVICE---\n\n")
        stringBuilder.append("Brand: " + Build.BRAND + "\n")
        stringBuilder.append("Manufacturer: " + Build.MANUFACTURER + "\n")
        stringBuilder.append("Model: " + Build.MODEL + "\n")
    }

    /**
     * Each helper appends one or more 'label: value' lines that end in a newline, so the call
     * order here is the line order in the report.
     */
    private fun appendSystemInfo() {
        stringBuilder.append("\n---SYSTEM---\n\n")
        appendAndroidVersion()
        appendBuildNumber()
        appendSecurityPatch()
        appendPlayStoreInfo()
        appendPlayServicesInfo()
        appendDeveloperOptions()
        appendTelephonyInfo()
        appendTimeFormat()
        appendTimeZone()
        appendAudioInfo()
        appendRingtoneInfo()
        appendVibratorInfo()
        appendInterruptionFilter()
    }

    /**
     * Writes the user-visible release string followed by the numeric API level in parentheses, as
     * in 'Android version: <release> (API <level>)'.
     */
    private fun appendAndroidVersion() {
        stringBuilder.append("Android version: " + VERSION.RELEASE)
        stringBuilder.append(" (API " + VERSION.SDK_INT + ")\n")
    }

    private fun appendBuildNumber() {
        stringBuilder.append("Build number: " + Build.DISPLAY + "\n")
    }
    private fun appendSecurityPatch() {
        stringBuilder.append("Security patch: " + Build.VERSION.SECURITY_PATCH + "\n")
    }

    /**
     * Only NameNotFoundException is handled; a missing store package prints 'Not found' instead of
     * stopping the report. The version code is printed in parentheses after the version name.
     */
    private fun appendPlayStoreInfo() {
        stringBuilder.append("Play Store: ")
        try {
            val packageInfo =
                activity.packageManager.getPackageInfo(
                    "com.android.vending", 0)
            stringBuilder.append(packageInfo.versionName)
            stringBuilder.append(
                " (" + PackageInfoCompat.getLongVersionCode(packageInfo).toInt() + ")\n")
        }
        catch (e: PackageManager.NameNotFoundException) {
            stringBuilder.append("Not found\n")
        }
    }

    /**
     * Follows the same pattern as appendPlayStoreInfo, but for the services package.
     */
    private fun appendPlayServicesInfo() {
        stringBuilder.append("Play Services: ")
        try {
            val packageInfo =
                activity.packageManager.getPackageInfo(
                    "com.google.android.gms", 0)
            stringBuilder.append(packageInfo.versionName)
            stringBuilder.append(
                " (" + PackageInfoCompat.getLongVersionCode(packageInfo).toInt() + ")\n")
        }
        catch (e: PackageManager.NameNotFoundException) {
            stringBuilder.append("Not found\n")
        }
    }
    /**
     * Both settings are read with a default of 0, so a missing key is reported as Disabled and any
     * non-zero value counts as Enabled.
     */
    private fun appendDeveloperOptions() {
        // Developer options
        val developerOptionSetting =
            Settings.Secure.getInt(
                activity.contentResolver,
                Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0)
        stringBuilder.append("Developer options: ")
        if (developerOptionSetting == 0) {
            stringBuilder.append("Disabled")
        }
        else {
            stringBuilder.append("Enabled")
        }
        stringBuilder.append("\n")
        // Don't keep activities
        val alwaysFinishSetting =
            Settings.System.getInt(
                activity.contentResolver,
                Settings.System.ALWAYS_FINISH_ACTIVITIES, 0)
        stringBuilder.append("Don't keep activities: ")
        if (alwaysFinishSetting == 0) {
            stringBuilder.append("Disabled")
        }
        else {
            stringBuilder.append("Enabled")
        }
        stringBuilder.append("\n")
    }

    /**
     * The service lookup and the two country reads each have their own try block, so one failing
     * read still lets the other line print; a failing service lookup writes one exception line and
     * skips both reads.
     */
    private fun appendTelephonyInfo() {
        val telephonyManager: TelephonyManager
        try {
            telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE)
                    as TelephonyManager
        }
        catch (_: Exception) {
            stringBuilder.append("Telephony Manager: exception\n")
            return
        }

        try {
                stringBuilder.append("SIM country: ")
                // Null and empty country codes both print the word null, so the report cannot tell
                // them apart.
                if (!telephonyManager.simCountryIso.isNullOrEmpty()) {
                        stringBuilder.append(telephonyManager.simCountryIso)
                    } else {
                    stringBuilder.append("null")
                }
                stringBuilder.append("\n")

        } catch (_: Exception) {
                stringBuilder.append("exception\n")
        }

        try {

                stringBuilder.append("Network country: ")
                if (!telephonyManager.networkCountryIso.isNullOrEmpty()) {
                        stringBuilder.append(telephonyManager.networkCountryIso)
                    } else {
                    stringBuilder.append("null")
                }
                stringBuilder.append("\n")

        } catch (_: Exception) {
                stringBuilder.append("exception\n")
            }
    }

    /**
     * Prints true or false according to the device's 24-hour clock setting.
     */
    private fun appendTimeFormat() {
        stringBuilder.append("24 hour format: " +
                DateFormat.is24HourFormat(activity) + "\n")
    }

    /**
     * The offset is taken for the current instant, so it includes daylight saving when that is
     * active. The display name is the standard-time long name because the daylight argument is
     * false.
     */
    private fun appendTimeZone() {
        val timeZone = TimeZone.getDefault()
        stringBuilder.append("Time zone: GMT")
        stringBuilder.append(
            AppUtils.formatUtcOffset(
                timeZone.getOffset(System.currentTimeMillis()),true, Locale.ENGLISH))
        stringBuilder.append(" ")
        stringBuilder.append(
            timeZone.getDisplayName(
                false,
                TimeZone.LONG,
                Locale.ENGLISH))
        stringBuilder.append("\n")
    }

    /**
     * Volumes are raw stream index values, not percentages; their range depends on the device's
     * maximum for each stream.
     */
    private fun appendAudioInfo() {
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        stringBuilder.append("Ringer mode: ")
        // Any ringer mode other than the three known constants prints '(undefined)'.
        when (audioManager.ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> {
                stringBuilder.append("silent")
            }
            AudioManager.RINGER_MODE_VIBRATE -> {
                stringBuilder.append("vibrate")
            }
            AudioManager.RINGER_MODE_NORMAL -> {
                stringBuilder.append("normal")
            }
            else -> {
                stringBuilder.append("(undefined)")
            }
        }
        stringBuilder.append("\n")

        stringBuilder.append("Ring volume: ")
        stringBuilder.append(audioManager.getStreamVolume(AudioManager.STREAM_RING))
        stringBuilder.append("\n")
        stringBuilder.append("Media volume: ")
        stringBuilder.append(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
        stringBuilder.append("\n")
        stringBuilder.append("Alarm volume: ")
        stringBuilder.append(audioManager.getStreamVolume(AudioManager.STREAM_ALARM))
        stringBuilder.append("\n")
        stringBuilder.append("Notification volume: ")
        stringBuilder.append(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION))
        stringBuilder.append("\n")
    }

    /**
     * Reads the default notification sound (TYPE_NOTIFICATION); StringBuilder appends a null URI
     * as the text null.
     */
    private fun appendRingtoneInfo() {
        stringBuilder
            .append("getActualDefaultRingtoneUri: ")
        try {
            stringBuilder
                .append(
                    RingtoneManager.getActualDefaultRingtoneUri(
                        activity, RingtoneManager.TYPE_NOTIFICATION))
            stringBuilder.append("\n")
        }
        catch ( _: Exception) {
            stringBuilder.append("exception\n")
        }
    }

    /**
     * On API 31 and later the default vibrator comes from VibratorManager; older versions use the
     * deprecated direct vibrator service.
     */
    private fun appendVibratorInfo() {
        val vibrator: Vibrator
        if (VERSION.SDK_INT >= VERSION_CODES.S) {
            val vibratorManager = activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                    as VibratorManager
            vibrator = vibratorManager.defaultVibrator
        }
        else {
            @Suppress("DEPRECATION") vibrator =
                activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        stringBuilder.append("hasVibrator: ")
        stringBuilder.append(vibrator.hasVibrator())
        stringBuilder.append("\n")
    }

    /**
     * Maps the current Do Not Disturb filter to a fixed name; any value outside the five constants
     * prints '(not found)'.
     */
    private fun appendInterruptionFilter() {
        val intFilter = notificationManager.currentInterruptionFilter
        val filterName = when (intFilter) {
            NotificationManager.INTERRUPTION_FILTER_UNKNOWN -> "interruption_filter_unknown"
            NotificationManager.INTERRUPTION_FILTER_NONE -> "interruption_filter_none"
            NotificationManager.INTERRUPTION_FILTER_ALARMS -> "interruption_filter_alarms"
            NotificationManager.INTERRUPTION_FILTER_PRIORITY -> "interruption_filter_priority"
            NotificationManager.INTERRUPTION_FILTER_ALL -> "interruption_filter_all"
            else -> "(not found)"
        }
        stringBuilder.append("Interruption filter: $filterName\n")
    }

    /**
     * The runtime permission check from AppUtils and the app-level switch from NotificationManager
     * are reported side by side, since either one can block notifications.
     */
    private fun appendNotificationSettings() {
        stringBuilder.append("\n")
        stringBuilder.append("---NOTIFICATION SYSTEM SETTINGS---\n\n")

        // Notifications allowed?
        stringBuilder.append("Notifications permission: ")
        if (AppUtils.canPostNotifications(activity)) {
            stringBuilder.append("Yes")
        }
        else {
            stringBuilder.append("No")
        }
        stringBuilder.append("\n")
        val areNotificationsEnabled = notificationManager.areNotificationsEnabled()
        stringBuilder.append("Notifications: ")
            if (areNotificationsEnabled) {
                stringBuilder.append("Enabled")
            } else {
                stringBuilder.append("Disabled")
            }
        stringBuilder.append("\n")

        // Written here only on API 31 and 32; appendPeriodicallyInfo writes the same line on API
        // 31 and later.
        if (VERSION.SDK_INT >= VERSION_CODES.S && VERSION.SDK_INT < VERSION_CODES.TIRAMISU) {
            val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            stringBuilder.append("Can schedule exact alarms: ")
            if (alarmManager.canScheduleExactAlarms()) {
                stringBuilder.append("Yes")
            }
            else {
                stringBuilder.append("No")
            }
            stringBuilder.append("\n")
        }

        // Number of notification channels
        val notificationChannels = notificationManager.notificationChannels
        stringBuilder.append("Notification channels: ")
        // A null channel list prints the text null through the elvis fallback; otherwise the count
        // is printed.
        stringBuilder.append(notificationChannels?.size ?: "null")
        stringBuilder.append("\n")

        // Prediction notification channel
        appendNotificationChannel("00001000", "Prediction reminders")
        // Lateness notification channel
        appendNotificationChannel("00002000", "Lateness reminders")
        // Interval reminders notification channel
        appendNotificationChannel("00003000", "Interval reminders")
    }

    /**
     * Writes four lines for one channel, each prefixed with the label in parentheses, after a
     * blank line that separates channels.
     */
    private fun appendNotificationChannel(channelId: String, label: String) {

        val notificationChannel = notificationManager.getNotificationChannel(channelId)
        stringBuilder.append("\n")

        // Importance
        stringBuilder.append("($label) ")
        // The importance line has no label text after the parentheses, for example '(Prediction
        // reminders) importance_default (High)'.
        stringBuilder.append(importanceName(notificationChannel.importance))
        stringBuilder.append("\n")

        // Sound
        stringBuilder.append("($label) sound: ")
        // The sound URI is appended through its string form; a channel without a sound prints
        // null.
        stringBuilder.append(notificationChannel.sound)
        stringBuilder.append("\n")

        // Lockscreen visibility
        stringBuilder.append("($label) lock screen: ")
        stringBuilder.append(visibilityName((notificationChannel.lockscreenVisibility)))
        stringBuilder.append("\n")

        // Bypass dnd
        stringBuilder.append("($label) can bypass dnd: ")
        if (notificationChannel.canBypassDnd()) {
            stringBuilder.append("yes")
        }
        else {
            stringBuilder.append("no")
        }
        stringBuilder.append("\n")
    }
    /**
     * The text in parentheses gives the level name that goes with each constant; any other value
     * prints with its number, for example 'importance unknown: 7'.
     */
    private fun importanceName(importance: Int): String {
        return when (importance) {
            NotificationManager.IMPORTANCE_UNSPECIFIED -> "importance_unspecified"
            NotificationManager.IMPORTANCE_NONE -> "importance_none (Channel disabled)"
            NotificationManager.IMPORTANCE_MIN -> "importance_min (Low)"
            NotificationManager.IMPORTANCE_LOW -> "importance_low (Medium)"
            NotificationManager.IMPORTANCE_DEFAULT -> "importance_default (High)"
            NotificationManager.IMPORTANCE_HIGH -> "importance_high (Urgent)"
            NotificationManager.IMPORTANCE_MAX -> "importance_max"
            else -> "importance unknown: $importance"
        }
    }
    /**
     * VISIBILITY_NO_OVERRIDE means the channel leaves lock screen visibility to each notification;
     * any other unmatched value prints 'visibility unknown'.
     */
    private fun visibilityName(visibility: Int) : String {
        return when (visibility) {
            Notification.VISIBILITY_PRIVATE -> "visibility_private"
            Notification.VISIBILITY_PUBLIC -> "visibility_public"
            Notification.VISIBILITY_SECRET -> "visibility_secret"
            // Unspecified visibility
            NotificationManager.VISIBILITY_NO_OVERRIDE -> "visibility unspecified"
            else -> {
                "visibility unknown"
            }
        }
    }

    /**
     * The install and update times are each copied into the shared calendar just before
     * formatting, which is why calendar is set twice in a row.
     */
    private fun appendPackageInfo() {
        stringBuilder.append("\n---PACKAGE---\n\n")
        try {
            val packageInfo =
                activity.packageManager.getPackageInfo(activity.packageName, 0)
            stringBuilder.append("Periodically version: ")
            stringBuilder.append(packageInfo.versionName)
            stringBuilder.append(" (")
            stringBuilder.append(
                PackageInfoCompat.getLongVersionCode(packageInfo).toInt())
            stringBuilder.append(")\n")

            calendar.timeInMillis = packageInfo.firstInstallTime
            stringBuilder.append(
                "Install date: " + formatDisplayDate(calendar.time) + "\n")

            calendar.timeInMillis = packageInfo.lastUpdateTime
            stringBuilder.append(
                "Last update: " + formatDisplayDate(calendar.time) + "\n")

            // Install location
            stringBuilder.append("Install location: ")
            // The app counts as external only when the FLAG_EXTERNAL_STORAGE bit is set in the
            // flags mask.
            @Suppress("DEPRECATION")
            if (packageInfo.applicationInfo!!.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE == ApplicationInfo.FLAG_EXTERNAL_STORAGE
            ) {
                stringBuilder.append("External (SD)")
            }
            else {
                stringBuilder.append("Internal")
            }
            stringBuilder.append("\n")
        }
        catch (_: NameNotFoundException) {
            // If the app's own package cannot be found, one 'Unknown' line replaces all the
            // version, date and location lines.
            stringBuilder.append("Unknown\n")
        }

        // API 30 added getInstallSourceInfo, which gives three separate package names; earlier
        // versions report only the single installer name, which prints as null when there is none.
        if (VERSION.SDK_INT >= VERSION_CODES.R) {
            try {
                val sourceInfo =
                    activity.packageManager.getInstallSourceInfo("app.periodically")
                stringBuilder.append(
                    "Originating package name: " + sourceInfo.originatingPackageName + "\n")
                stringBuilder.append(
                    "Initiating package name: " + sourceInfo.initiatingPackageName + "\n")
                stringBuilder.append(
                    "Installing package name: " + sourceInfo.installingPackageName + "\n")
            }
            catch (_: NameNotFoundException) {
                stringBuilder.append("Installer: Exception\n")
            }
        } else {
            stringBuilder.append("Installer: ")
            @Suppress("DEPRECATION") val installer =
                activity.packageManager.getInstallerPackageName("app.periodically")
            stringBuilder.append(installer)
            stringBuilder.append("\n")
        }
    }

    /**
     * Reports app-specific state: premium flag, stored preferences, exact-alarm and storage
     * permissions, backup and correlation timestamps, and standby bucket.
     */
    private fun appendPeriodicallyInfo() {
        stringBuilder.append("\n---PERIODICALLY---\n\n")

        stringBuilder.append("Version: ")
        // Premium state is read from BillingManager at the moment the report is built.
        stringBuilder.append(if (BillingManager.isPremium(activity)) "Premium" else "Free")
        stringBuilder.append("\n")

        stringBuilder.append("Language (preference): ")
        // 'default' is written when the language preference has never been set.
        stringBuilder.append(
            sharedPrefs.getString("PREF_LANGUAGE", "default"))
        stringBuilder.append("\n")

        stringBuilder.append("Language (device): ")
        stringBuilder.append(AppUtils.getSystemLocale().toString())
        stringBuilder.append("\n")

        stringBuilder.append("Week starts on: ")
        // Stored values 0, 5 and 6 map to Monday, Saturday and Sunday; a missing key defaults to
        // 0, and any other value also prints Monday.
        when (sharedPrefs
            .getInt("PREF_WEEK_START", 0)) {
            0 -> {
                stringBuilder.append("Monday")
            }
            5 -> {
                stringBuilder.append("Saturday")
            }
            6 -> {
                stringBuilder.append("Sunday")
            }
            else -> {
                stringBuilder.append("Monday")
            }
        }
        stringBuilder.append("\n")

        // Can schedule exact alarms
        if (VERSION.SDK_INT >= VERSION_CODES.S) {
            val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            stringBuilder.append("Can schedule exact alarms: ")
            if (alarmManager.canScheduleExactAlarms()) {
                stringBuilder.append("Yes")
            }
            else {
                stringBuilder.append("No")
            }
            stringBuilder.append("\n")
        }

        // Read external storage permission
        val hasReadStoragePermission = ContextCompat.checkSelfPermission(activity,
            Manifest.permission.READ_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
        // Reflects only the READ_EXTERNAL_STORAGE grant as checked through ContextCompat.
        stringBuilder.append("Storage permission: ")
        if (hasReadStoragePermission) {
            stringBuilder.append("Yes")
        }
        else {
            stringBuilder.append("No")
        }
        stringBuilder.append("\n")

        // Last manual backup timestamp
        stringBuilder.append("Last manual backup: ")
        // A missing key and an unparsable value both print null; a parsed value goes through the
        // display format.
        val lastManualBackupString =
            sharedPrefs.getString("PREF_BACKUP_MANUAL_LAST", null)
        if (lastManualBackupString == null) {
            stringBuilder.append("null")
        }
        else {
            val lastManualBackupDate =
                AppUtils.parseDate(lastManualBackupString, formatYmdHm)
            if (lastManualBackupDate == null) {
                stringBuilder.append("null")
            }
            else {
                stringBuilder.append(formatDisplayDate(lastManualBackupDate))
            }
        }
        stringBuilder.append("\n")

        // Last auto backup timestamp
        stringBuilder.append("Last auto backup: ")
        // Same steps as the manual backup line, using the auto backup key.
        val lastAutoBackupString =
            sharedPrefs.getString("PREF_BACKUP_AUTO_LAST", null)
        if (lastAutoBackupString == null) {
            stringBuilder.append("null")
        }
        else {
            val lastAutoBackupDate =
                AppUtils.parseDate(lastAutoBackupString, formatYmdHm)
            if (lastAutoBackupDate == null) {
                stringBuilder.append("null")
            }
            else {
                stringBuilder.append(formatDisplayDate(lastAutoBackupDate))
            }
        }
        stringBuilder.append("\n")

        // Last correlation calculation timestamp
        stringBuilder.append("Last correlation calculation: ")
        // Same steps again, but it calls AppUtils.formatDateAndTime directly with the shared
        // format and calendar, which is what formatDisplayDate does.
        val correlationString =
            sharedPrefs.getString("PREF_CORRELATION_LAST", null)
        if (correlationString == null) {
            stringBuilder.append("null")
        }
        else {
            val correlationDate = AppUtils.parseDate(correlationString, formatYmdHm)
            if (correlationDate == null) {
                stringBuilder.append("null")
            }
            else {
                stringBuilder.append(
                    AppUtils.formatDateAndTime(
                        correlationDate, formatDateDisplay, calendar))
            }
        }
        stringBuilder.append("\n")

        // App standby bucket
        if (VERSION.SDK_INT >= VERSION_CODES.P) {
            // The standby bucket API exists from API 28, so this line is missing on older devices.
            stringBuilder.append("Standby bucket: ")
            val usageStatsManager = activity.getSystemService(Context.USAGE_STATS_SERVICE)
                    as UsageStatsManager
            val standbyBucket = usageStatsManager.appStandbyBucket
            stringBuilder.append(standbyBucketName(standbyBucket))
            stringBuilder.append("\n")
        }
    }

    /**
     * Matches the public bucket constants plus two raw values; anything else prints 'not defined'.
     */
    private fun standbyBucketName(bucket: Int) : String {
        return when (bucket) {
            UsageStatsManager.STANDBY_BUCKET_ACTIVE -> "active"
            // Exempted bucket (not public API)
            5 -> "exempted"
            UsageStatsManager.STANDBY_BUCKET_FREQUENT -> "frequent"
            // Never bucket (not public API)
            50 -> "never"
            UsageStatsManager.STANDBY_BUCKET_RARE -> "rare"
            UsageStatsManager.STANDBY_BUCKET_RESTRICTED -> "restricted"
            UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> "working set"
            else -> "not defined"
        }
    }
    /**
     * Runs inside the engine callback, so tts is assigned; the init status is written first, and
     * the engine queries still run when init failed.
     */
    private fun appendTextToSpeechSection() {
        stringBuilder.append("\n---TEXT-TO-SPEECH---\n\n")
        appendTtsInitStatus()
        appendTtsEngineInfo()
        appendTtsVoiceInfo()
        appendDefaultEngineVersion()
    }

    /**
     * Called asynchronously from a method invoked from [generateReport].
     */
    private fun appendTtsInitStatus() {
        // A failure prints the raw status code, for example 'error (-1)' for TextToSpeech.ERROR.
        stringBuilder.append("Init status: ")
        if (ttsInitStatus == TextToSpeech.SUCCESS) {
            stringBuilder.append("success")
        }
        else {
            stringBuilder
                .append("error (")
                .append(ttsInitStatus)
                .append(")")
        }
        stringBuilder.append("\n")
    }

    /**
     * Called asynchronously from a method invoked from [generateReport].
     */
    private fun appendDefaultEngineVersion() {
        // Uses the default engine's package name to look up its installed version; an engine
        // package that cannot be found prints 'Not found'.
        stringBuilder.append("Default engine version: ")
        try {
            val packageInfo =
                activity.packageManager.getPackageInfo(tts.defaultEngine, 0)
            stringBuilder.append(packageInfo.versionName)
            stringBuilder.append(
                " (" + PackageInfoCompat.getLongVersionCode(packageInfo).toInt() + ")\n")
        }
        catch (_: NameNotFoundException) {
            stringBuilder.append("Not found\n")
        }
    }

    /**
     * Called asynchronously from a method invoked from [generateReport].
     */
    private fun appendTtsEngineInfo() {
        stringBuilder.append("Default engine: ")
        stringBuilder.append(tts.defaultEngine)
        stringBuilder.append("\n")
    }

    /**
     * Called asynchronously from a method invoked from [generateReport].
     */
    private fun appendTtsVoiceInfo() {
        stringBuilder.append("Default voice: ")
        // defaultVoice can be null, for example when init failed; in that case 'voice null' is
        // written, otherwise the voice's Locale is printed.
        val voice = tts.defaultVoice
        if (voice == null) {
            stringBuilder.append("voice null")
        }
        else {
            stringBuilder.append(voice.locale)
        }
        stringBuilder.append("\n")
    }

    /**
     * Called asynchronously from a method invoked from [generateReport].
     */
    private fun shutdownTts() {
        // Exceptions from shutdown are swallowed so that the report is still written and sent.
        try {
            tts.shutdown()
        }
        catch (_: Exception) {
        }
    }

    /**
     * Called asynchronously from a method invoked from [generateReport].
     *
     * @return Uri of the text file, or null if there is any exception.
     */
    private fun writeReportFile(): Uri? {
        // Calls clearFiles first, then writes the text to technical_data.txt in internal storage.
        // The returned content URI lets the email app read the file; the authority must match a
        // FileProvider declared for the app. Any exception makes the method return null.
        try {
            AppUtils.clearFiles(activity)
            val file = File(activity.filesDir, "technical_data.txt")
            val fileOutputStream = FileOutputStream(file)
            val printStream = PrintStream(fileOutputStream)
            printStream.print(stringBuilder.toString())
            printStream.close()
            fileOutputStream.close()
            return FileProvider.getUriForFile(
                activity, "app.periodically.fileprovider", file)
        }
        catch (_: Exception) {
        }
        return null
    }

    /**
     * Called asynchronously from a method invoked from [generateReport].
     */
    private fun sendEmailWithoutAttachment(subjectText: String) {
        // ACTION_SENDTO with a bare mailto: URI limits matches to email handlers. The recipient
        // comes from a string resource, and the subject adds the app display name, as in
        // '<subject> (Periodically <name>)'.
        val emailIntent =
            Intent(Intent.ACTION_SENDTO)
        emailIntent.data = "mailto:".toUri()
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(activity.getString(R.string.email_address)))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectText + " (Periodically " +
                AppUtils.getAppDisplayName(activity) + ")")
        startEmailIntent(emailIntent)
    }

    /**
     * Called asynchronously from a method invoked from [generateReport].
     */
    private fun sendEmailWithAttachment(subjectText: String, uri: Uri) {
        // ACTION_SEND can carry the attachment but matches any sharing app, so the mailto: SENDTO
        // selector narrows the matches to email apps while EXTRA_STREAM carries the file.
        val selectorIntent =
            Intent(Intent.ACTION_SENDTO)
        selectorIntent
            .data = "mailto:".toUri()
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(activity.getString(R.string.email_address)))
        emailIntent
            .putExtra(Intent.EXTRA_SUBJECT,
                subjectText + " (Periodically " + AppUtils.getAppDisplayName(activity) + ")")
        emailIntent
            .putExtra(Intent.EXTRA_STREAM, uri)
        // Gives the receiving app temporary read access to the FileProvider URI.
        emailIntent
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        emailIntent
            .selector = selectorIntent
        startEmailIntent(emailIntent)
    }

    /**
     * Called asynchronously from a method invoked from [generateReport].
     */
    private fun startEmailIntent(emailIntent: Intent) {
        // When no activity resolves the intent, a message dialog is shown instead of calling
        // startActivity, which would throw ActivityNotFoundException.
        val resolveInfoList =
            activity
                .packageManager
                .queryIntentActivities(emailIntent, 0)
        if (resolveInfoList.isEmpty()) {
            MessageDialogFragment.newInstance(
                android.R.string.dialog_alert_title, R.string.email_app_not_found, 0).show(
                    activity.supportFragmentManager,
                null)
        } else {
            activity.startActivity(emailIntent)
        }
    }

    /**
     * A new dialog is created for each report run and shown before the engine is created.
     */
    private fun showProgressDialog() {
        progressDialog = ProgressDialog(activity)
        progressDialog.setMessage(activity.getString(R.string.processing_gerund))
        progressDialog.show()
    }
    /**
     * Exceptions from dismiss are swallowed, for example when the dialog's window is already gone.
     */
    private fun dismissProgressDialog() {
        try {
            progressDialog.dismiss()
        } catch (_: Exception) {
        }
    }
}
