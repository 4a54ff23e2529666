/*
 * Collects stateless helpers used across the app: permission and connectivity checks, date
 * parsing, formatting and day counting, localized month and weekday names, theme colors and tinted
 * icons, night mode and status-bar appearance, locale selection, app version info and clearing of
 * private files. The only shared state is the default shared preferences, read under "PREF_THEME"
 * and "PREF_LANGUAGE", and the JVM default Locale, which applyLanguagePreference overwrites.
 * createLocalizedContext and handleConfigurationChange both go through applyLanguagePreference, so
 * the default Locale and the localized resources end up agreeing. The month and weekday generators
 * share small formatters that move a caller-supplied Calendar.
 */
package app.periodically.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Browser
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Menu
import android.view.View
import android.view.WindowInsetsController
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.billing.BillingManager
import app.periodically.R
import app.periodically.events2.EventData
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

// Callers reach these as AppUtils.x; the body keeps its top-level indentation.
object AppUtils {

/**
 * Below Android 13 (TIRAMISU), posting notifications needs no runtime permission, so the method
 * returns true. From 13 on, it reports whether POST_NOTIFICATIONS is granted.
 */
fun canPostNotifications(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
    return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
}

/**
 * True only when a version name exists and contains the exact, case-sensitive text "BETA". A
 * missing version name gives false.
 */
fun isBetaVersion(context: Context): Boolean {
    return getAppVersionName(context)?.contains("BETA") == true
}

/**
 * Before Q this uses activeNetworkInfo. From Q on it reads the active network's capabilities and
 * counts only cellular, Wi-Fi or Ethernet transports as online. No active network, or no
 * capabilities for it, yields false.
 */
fun isOnline(context: Context): Boolean {
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    } else {
        val networkCapabilities =
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                ?: return false
        return when {
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    }
}

/**
 * Parses with DateFormats.instance.compactDate and throws on text that doesn't match. Today itself
 * is not in the past, because isBefore is strict and LocalDate.now() uses the default time zone.
 */
fun isDateInPast(date: String): Boolean {
    val date1 = LocalDate.parse(date, DateFormats.instance.compactDate)
    val today = LocalDate.now()
    return date1.isBefore(today)
}

/**
 * The mask keeps only the night bits. Only UI_MODE_NIGHT_NO counts as light, so
 * UI_MODE_NIGHT_UNDEFINED makes isNightModeOn return true.
 */
fun isLightMode(context: Context): Boolean {
    val nightModeFlags =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    return nightModeFlags == Configuration.UI_MODE_NIGHT_NO
}

fun isNightModeOn(context: Context): Boolean = !isLightMode(context)

/**
 * FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context. EXTRA_APPLICATION_ID tags
 * the request with this package. Both a failed resolve and an exception from startActivity end in
 * the same browser_not_found toast.
 */
fun openLink(context: Context, link: String) {
    val uri = Uri.parse(link)
    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        putExtra(Browser.EXTRA_APPLICATION_ID, context.packageName)
    }

    if (intent.resolveActivity(context.packageManager) == null) {
        Toast.makeText(context, R.string.browser_not_found, Toast.LENGTH_SHORT).show()
        return
    }

    try {
        context.startActivity(intent)
    } catch (_: Exception) {
        Toast.makeText(context, R.string.browser_not_found, Toast.LENGTH_SHORT).show()
    }
}

/**
 * A null string or any parse exception gives null rather than throwing.
 */
fun parseDate(dateString: String?, dateFormat: SimpleDateFormat): Date? {
    return try {
        dateString?.let { dateFormat.parse(it) }
    } catch (_: Exception) {
        null
    }
}

/**
 * LocalDateTime.parse throws on null or malformed text. Both cases are caught and turned into
 * null.
 */
fun parseDateTime(dateTimeString: String?): LocalDateTime? {
    return try {
        LocalDateTime.parse(dateTimeString, DateFormats.instance.compactDateTime)
    } catch (_: Exception) {
        null
    }
}

/**
 * The day is set to 1 before the month so the month cannot overflow. For example, with the
 * calendar on 31 January, setting MONTH to FEBRUARY alone would be normalized by the lenient
 * Calendar to 3 March (non-leap year), and the result would read "March". The passed calendar is
 * left moved.
 */
private fun formatMonthName(monthIndex: Int, calendar: Calendar, format: SimpleDateFormat): String {
    calendar[Calendar.DAY_OF_MONTH] = 1
    calendar[Calendar.MONTH] = monthIndex
    return format.format(calendar.time)
}

/**
 * "LLLL" is the stand-alone full month name, the form used without a day in languages that inflect
 * months. Index 0 is January. The name comes from the context configuration's primary locale, not
 * from Locale.getDefault().
 */
fun getMonthNames(context: Context): Array<String> {
    return Array(12) { "" }.apply {
        val calendar = Calendar.getInstance()
        val simpleDateFormat =
            SimpleDateFormat("LLLL", getPrimaryLocale(context))
        this[0] = formatMonthName(Calendar.JANUARY, calendar, simpleDateFormat)
        this[1] = formatMonthName(Calendar.FEBRUARY, calendar, simpleDateFormat)
        this[2] = formatMonthName(Calendar.MARCH, calendar, simpleDateFormat)
        this[3] = formatMonthName(Calendar.APRIL, calendar, simpleDateFormat)
        this[4] = formatMonthName(Calendar.MAY, calendar, simpleDateFormat)
        this[5] = formatMonthName(Calendar.JUNE, calendar, simpleDateFormat)
        this[6] = formatMonthName(Calendar.JULY, calendar, simpleDateFormat)
        this[7] = formatMonthName(Calendar.AUGUST, calendar, simpleDateFormat)
        this[8] = formatMonthName(Calendar.SEPTEMBER, calendar, simpleDateFormat)
        this[9] = formatMonthName(Calendar.OCTOBER, calendar, simpleDateFormat)
        this[10] = formatMonthName(Calendar.NOVEMBER, calendar, simpleDateFormat)
        this[11] = formatMonthName(Calendar.DECEMBER, calendar, simpleDateFormat)
    }
}

/**
 * getBestDateTimePattern turns the "MMM" skeleton into the locale's own pattern for an abbreviated
 * month. The array is filled the same way as in getMonthNames.
 */
fun getShortMonthNames(context: Context): Array<String> {
    return Array(12) { "" }.apply {
        val calendar = Calendar.getInstance()
        val simpleDateFormat =
            SimpleDateFormat(
                DateFormat.getBestDateTimePattern(getPrimaryLocale(context), "MMM"),
                getPrimaryLocale(context)
            )
        this[0] = formatMonthName(Calendar.JANUARY, calendar, simpleDateFormat)
        this[1] = formatMonthName(Calendar.FEBRUARY, calendar, simpleDateFormat)
        this[2] = formatMonthName(Calendar.MARCH, calendar, simpleDateFormat)
        this[3] = formatMonthName(Calendar.APRIL, calendar, simpleDateFormat)
        this[4] = formatMonthName(Calendar.MAY, calendar, simpleDateFormat)
        this[5] = formatMonthName(Calendar.JUNE, calendar, simpleDateFormat)
        this[6] = formatMonthName(Calendar.JULY, calendar, simpleDateFormat)
        this[7] = formatMonthName(Calendar.AUGUST, calendar, simpleDateFormat)
        this[8] = formatMonthName(Calendar.SEPTEMBER, calendar, simpleDateFormat)
        this[9] = formatMonthName(Calendar.OCTOBER, calendar, simpleDateFormat)
        this[10] = formatMonthName(Calendar.NOVEMBER, calendar, simpleDateFormat)
        this[11] = formatMonthName(Calendar.DECEMBER, calendar, simpleDateFormat)
    }
}

/**
 * Setting DAY_OF_WEEK moves the calendar to that weekday within its current week and leaves it
 * there.
 */
private fun formatWeekdayName(dayOfWeek: Int, format: SimpleDateFormat, calendar: Calendar): String {
    calendar[Calendar.DAY_OF_WEEK] = dayOfWeek
    return format.format(calendar.time)
}

/**
 * The array always runs from Monday (index 0) to Sunday (index 6), whatever the locale's first day
 * of the week.
 */
private fun formatWeekdays(context: Context, pattern: String): Array<String> {
    return Array(7) { "" }.apply {
        val calendar = Calendar.getInstance()
        val simpleDateFormat = SimpleDateFormat(pattern, getPrimaryLocale(context))
        this[0] = formatWeekdayName(Calendar.MONDAY, simpleDateFormat, calendar)
        this[1] = formatWeekdayName(Calendar.TUESDAY, simpleDateFormat, calendar)
        this[2] = formatWeekdayName(Calendar.WEDNESDAY, simpleDateFormat, calendar)
        this[3] = formatWeekdayName(Calendar.THURSDAY, simpleDateFormat, calendar)
        this[4] = formatWeekdayName(Calendar.FRIDAY, simpleDateFormat, calendar)
        this[5] = formatWeekdayName(Calendar.SATURDAY, simpleDateFormat, calendar)
        this[6] = formatWeekdayName(Calendar.SUNDAY, simpleDateFormat, calendar)
    }
}

fun getWeekdayNames(context: Context): Array<String> {
    return formatWeekdays(context, "EEEE")
}

/**
 * Real metrics include the system bars. In portrait the padding is basic_padding_sides in pixels.
 * Otherwise the extra width is split between the two sides, for example 2400×1080 with 32 px basic
 * padding gives (2400 − 1080 − 64) / 2 = 628.
 */
fun getSidePadding(activity: FragmentActivity): Int {
    val defaultDisplay = activity.windowManager.defaultDisplay
    val outMetrics = DisplayMetrics()
    defaultDisplay.getRealMetrics(outMetrics)
    val basicPadding =
        activity.resources.getDimension(R.dimen.basic_padding_sides).toInt()
    val height = outMetrics.heightPixels
    val width = outMetrics.widthPixels
    return if (height > width) basicPadding else (width - height - 2 * basicPadding) / 2
}

/**
 * Reads a single attribute from the context's theme and falls back to Color.GRAY if it isn't set.
 * The TypedArray is recycled before returning.
 */
fun getThemeColor(context: Context, resource: Int): Int {
    val typedArray = context.obtainStyledAttributes(intArrayOf(resource))
    val color = typedArray.getColor(0, Color.GRAY)
    typedArray.recycle()
    return color
}

/**
 * resolveRefs = true follows references to the final value. The raw data field is returned, or -1
 * when the attribute is missing, which as a color int is opaque white (0xFFFFFFFF).
 */
fun resolveAttributeData(context: Context, attr: Int): Int {
    val typedValue = TypedValue()
    if (context.theme.resolveAttribute(attr, typedValue, true)) {
        return typedValue.data
    } else {
        return -1
    }
}

/**
 * mutate() gives the drawable its own state, so the tint does not spread to other drawables loaded
 * from the same resource. Returns null when the resource yields no drawable.
 */
fun getTintedDrawable(context: Context, drawableRes: Int, colorInt: Int): Drawable? {
    val drawable = ResourcesCompat.getDrawable(context.resources, drawableRes, null)
    if (drawable == null) return null
    val wrapped = DrawableCompat.wrap(drawable).mutate()
    wrapped.setTint(colorInt)
    return wrapped
}

/**
 * Tints with the theme's colorOnBackground. If that attribute is unresolved, the -1 from
 * resolveAttributeData is used as the color.
 */
fun getThemedIcon(context: Context, drawableRes: Int): Drawable? {
    val color = resolveAttributeData(context, R.attr.colorOnBackground)
    return getTintedDrawable(context, drawableRes, color)
}

/**
 * Values other than 0, 1 and 2 leave the current default night mode unchanged. A missing
 * preference follows the system.
 */
fun applyNightMode(context: Context) {
    // Stored theme values: 0 = light, 1 = dark, 2 = follow system
    val theme = PreferenceManager.getDefaultSharedPreferences(context).getInt("PREF_THEME", 2)
    when (theme) {
        0 -> {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        1 -> {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
        2 -> {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
        else -> return
    }
}

// A configuration change resets the default locale to the system's; the app's language is put back.
fun handleConfigurationChange(context: Context) {
    applyLanguagePreference(context)
}

/**
 * Clears the light-status-bar bit both in the legacy systemUiVisibility flags and, from R on,
 * through the insets controller. There, a value of 0 under the APPEARANCE_LIGHT_STATUS_BARS mask
 * clears only that bit.
 */
fun disableLightStatusBar(activity: FragmentActivity) {
    var flags = activity.window.decorView.systemUiVisibility
    flags = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    activity.window.decorView.systemUiVisibility = flags
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        activity.window.insetsController?.setSystemBarsAppearance(
            0,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        )
    }
}

/**
 * Mirror of disableLightStatusBar. Passing the same constant as value and mask sets just that
 * appearance bit.
 */
fun enableLightStatusBar(activity: FragmentActivity) {
    var flags = activity.window.decorView.systemUiVisibility
    flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    activity.window.decorView.systemUiVisibility = flags
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        activity.window.insetsController?.setSystemBarsAppearance(
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        )
    }
}

/**
 * A null date, or a formatter field the date lacks, throws inside format. Either is caught and
 * returned as null.
 */
fun formatDate(date: LocalDate?, formatter: DateTimeFormatter): String? {
    return try {
        formatter.format(date)
    } catch (_: Exception) {
        null
    }
}

/**
 * Same contract as formatDate: null input or a formatting failure gives null.
 */
fun formatDateTime(time: LocalDateTime?, formatter: DateTimeFormatter): String? {
    return try {
        formatter.format(time)
    } catch (_: Exception) {
        null
    }
}

/**
 * Changes the JVM-wide default Locale, so every later locale-less call such as String.format or
 * Locale.getDefault() sees the preferred language.
 */
fun applyLanguagePreference(context: Context): Locale {
    val preferredLocale = context.getPreferredLocale()
    Locale.setDefault(preferredLocale)
    return preferredLocale
}

/**
 * "PREF_LANGUAGE" holds "default" or a tag whose first two characters are the language and whose
 * text from index 3 on is the country. The character at index 2 is skipped as a separator: "pt-BR"
 * gives pt and BR, while "pt" gives language only.
 */
private fun Context.getPreferredLocale(): Locale {
    val languageTag = PreferenceManager.getDefaultSharedPreferences(this)
        .getString("PREF_LANGUAGE", "default")!!
    if (languageTag == "default") return getSystemLocale()
    val language = languageTag.take(2)
    val country = if (languageTag.length == 2) null else languageTag.substring(3)
    // A null or empty country, as from "pt-", builds a language-only Locale.
    return if (country.isNullOrEmpty()) {
        // Locale.of (API 36) is missing from this build's JDK 17; its constructors make the same locale.
        if (Build.VERSION.SDK_INT < 36) Locale(language)
        else Locale(language)
    } else {
        if (Build.VERSION.SDK_INT < 36) Locale(language, country)
        else Locale(language, country)
    }
}

/**
 * Works on a copy of the current configuration so the context's own configuration is not changed.
 * Setting uiMode to 0 leaves both the UI mode type and night bits undefined in the new
 * configuration.
 */
fun createLocalizedContext(context: Context): Context {
    val preferredLocale = applyLanguagePreference(context)
    val configuration = Configuration(context.resources.configuration).apply {
        setLocale(preferredLocale)
        uiMode = 0
    }
    return context.createConfigurationContext(configuration)
}

/**
 * A missing item or icon does nothing. mutate() keeps the tint from reaching other users of the
 * same drawable state.
 */
fun tintMenuIcon(menu: Menu, menuItemId: Int, color: Int) {
    menu.findItem(menuItemId)?.icon?.mutate()?.setTint(color)
}

/**
 * Takes the first entry of the configuration's locale list, which can differ from
 * Locale.getDefault().
 */
fun getPrimaryLocale(context: Context): Locale {
    return context.resources.configuration.locales.get(0)
}

/**
 * True while the fragment is being removed, or whenever it has no view, such as before
 * onCreateView or after onDestroyView.
 */
fun isViewDestroyed(fragment: Fragment): Boolean {
    if (fragment.isRemoving) return true
    val view = fragment.view
    return view == null
}

/**
 * Resources.getSystem() ignores per-app configuration, so this gives the device's own primary
 * locale.
 */
fun getSystemLocale(): Locale {
    return Resources.getSystem().configuration.locales.get(0)
}

/**
 * Worked example: −19,800,000 ms gives hours = 5 and minutes = (19,800,000 − 18,000,000) / 60,000
 * = 30, producing "-05:30" with a sign or "05:30" without. Zero gives "+00:00", and leftover
 * seconds are truncated.
 */
fun formatUtcOffset(offsetMillis: Int, withSign: Boolean, locale: Locale): String {
    val hours = Math.abs(offsetMillis) / DateUtils.HOUR_IN_MILLIS.toInt()
    val minutes = (Math.abs(offsetMillis) - hours * DateUtils.HOUR_IN_MILLIS.toInt()) /
            DateUtils.MINUTE_IN_MILLIS.toInt()
    return buildString {
        if (withSign) {
            append(if (offsetMillis < 0) "-" else "+")
        }
        append(String.format(locale, "%02d", hours)).append(":")
        append(String.format(locale, "%02d", minutes))
    }
}

/**
 * Converting to Float before dividing lets the result round to the nearest day instead of
 * truncating. For example, 1.6 days (138,240,000 ms) gives 2. The sign follows b − a.
 */
fun daysBetweenMillis(a: Long, b: Long): Int =
    ((b.toFloat() - a) / DateUtils.DAY_IN_MILLIS).roundToInt()

/**
 * A null argument stands for today. Both strings are parsed with compactDate. The result is
 * absolute, so argument order doesn't matter: dates three days apart give 3 either way.
 */
fun daysBetweenStrings(a: String?, b: String?): Int {
    val from = if (a == null) LocalDate.now() else LocalDate.parse(a, DateFormats.instance.compactDate)
    val to = if (b == null) LocalDate.now() else LocalDate.parse(b, DateFormats.instance.compactDate)
    val differenceInDays = ChronoUnit.DAYS.between(from, to).toInt()
    return abs(differenceInDays)
}

/**
 * Same as daysBetweenStrings but takes LocalDate values; a null side is today.
 */
fun daysBetweenDates(a: LocalDate?, b: LocalDate?): Int {
    val from = a ?: LocalDate.now()
    val to = b ?: LocalDate.now()
    val differenceInDays = ChronoUnit.DAYS.between(from, to).toInt()
    return abs(differenceInDays)
}

/**
 * Requires a non-null lastDate. An empty lastDate returns -1 as a "never occurred" marker;
 * otherwise the result is the absolute day count from lastDate to today.
 */
fun daysSinceLastOccurrence(eventObject: EventData): Int {
    return if (eventObject.lastDate!!.isEmpty()) {
        -1
    } else {
        daysBetweenStrings(eventObject.lastDate, null)
    }
}

/**
 * A NameNotFoundException for this package is turned into null.
 */
fun getAppVersionName(context: Context): String? {
    return try {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        packageInfo.versionName
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }
}

/**
 * Premium status from BillingManager appends " Pro" to the version name.
 */
fun getAppDisplayName(context: Context): String? {
    return if (BillingManager.isPremium(context)) {
        getAppVersionName(context) + " Pro"
    } else {
        getAppVersionName(context)
    }
}

/**
 * Deletes each direct entry of filesDir. File.delete reports failure by returning false, which is
 * ignored, and it does not remove non-empty directories. Any exception thrown during the loop is
 * rethrown as a plain Exception.
 */
@Throws(Exception::class)
fun clearFiles(context: Context) {
    try {
        context.filesDir?.listFiles()?.forEach { it.delete() }
    } catch (e: Exception) {
        throw Exception()
    }
}

/**
 * The date part comes from dateFormat, and the time is always two-digit 24-hour in the calendar's
 * time zone, for example 9:05 becomes "09:05". Locale.ENGLISH keeps the digits ASCII. The calendar
 * is left set to date.
 */
fun formatDateAndTime(date: Date, dateFormat: SimpleDateFormat, calendar: Calendar): String {
    calendar.time = date
    val dateString = dateFormat.format(date)
    val hourString = String.format(Locale.ENGLISH, "%02d", calendar[Calendar.HOUR_OF_DAY])
    val minuteString = String.format(Locale.ENGLISH, "%02d", calendar[Calendar.MINUTE])
    return "$dateString, $hourString:$minuteString"
}
}
