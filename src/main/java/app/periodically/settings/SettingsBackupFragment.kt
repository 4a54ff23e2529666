/*
 * Drives a settings screen for backups of two kinds. Manual backups export or import through a
 * document the user picks in the system picker. Premium automatic backups go to the Google Drive
 * app-data folder of a signed-in Google account. onCreate builds state and registers result
 * launchers, onViewCreated styles the views, and onResume refreshes summaries and checks Drive
 * authorization without any UI. Preference clicks start each flow through BackupManager, and the
 * public on… methods end the progress indicators those flows turned on and report the result. The
 * flows share two pieces of state: the account name stored under PREF_BACKUP_AUTO_ACCOUNT, and
 * driveFiles, which is kept between listing the Drive backups and the restore dialog's answer.
 */
package app.periodically.settings

import android.accounts.Account
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.format.DateFormat
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import com.google.api.services.drive.model.File
import com.google.api.services.drive.model.FileList

import app.billing.BillingManager
import app.billing.PremiumDialogFragment
import app.periodically.R
import app.periodically.util.AppUtils
import app.periodically.util.MessageDialogFragment

import kotlinx.coroutines.launch

import java.time.format.DateTimeFormatter

/**
 * Listens for shared preference changes only between onResume and onPause, so the summaries react
 * to writes made while the screen is in front.
 */
class SettingsBackupFragment : PreferenceFragmentCompat()
	, SharedPreferences.OnSharedPreferenceChangeListener {
	private lateinit var activityContext: FragmentActivity
	private lateinit var mainLayout: View
	private lateinit var appBarLayout: AppBarLayout
	private lateinit var toolbar: MaterialToolbar
	private lateinit var recyclerView: RecyclerView
	private lateinit var sharedPrefs: SharedPreferences
	private lateinit var formatterDisplay: DateTimeFormatter
	private lateinit var backupHelper: BackupManager
	/**
	 * These three launchers are assigned in registerLaunchers from onCreate, because AndroidX
	 * requires registerForActivityResult before the fragment reaches STARTED.
	 */
	private lateinit var safInitForManualBackupLauncher: ActivityResultLauncher<Intent>
	private lateinit var safInitForManualRestoreLauncher: ActivityResultLauncher<Intent>
	private lateinit var driveAuthorizationLauncher: ActivityResultLauncher<IntentSenderRequest>
	/**
	 * Holds the last Drive listing. onRestoreBackupSelected indexes into its files with the
	 * dialog's position, which works because the dialog entries are built in the same order.
	 */
	private var driveFiles: FileList? = null
	/**
	 * Resolved once in initState and used for both the window decor and the toolbar, so the two
	 * match.
	 */
	private var backgroundColor = 0

	private fun initActivity() {
		activityContext = requireActivity()
	}

	/**
	 * getBestDateTimePattern reorders the fields of the skeleton for the device locale. The
	 * skeleton chosen depends on the 24-hour setting: "H:mm" is used when that setting is on,
	 * "h:mm a" with an AM/PM marker when it is off.
	 */
	private fun initState() {
		backupHelper = BackupManager(activityContext)
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext)
		backgroundColor = AppUtils.resolveAttributeData(activityContext, R.attr.myBackgroundColor)

		val deviceLocale = AppUtils.getPrimaryLocale(activityContext)
		formatterDisplay = if (DateFormat.is24HourFormat(activityContext)) {
			DateTimeFormatter.ofPattern(
				DateFormat.getBestDateTimePattern(deviceLocale, "MMM d, yyyy, H:mm"),
				deviceLocale
			)
		} else {
			DateTimeFormatter.ofPattern(
				DateFormat.getBestDateTimePattern(deviceLocale, "MMM d, yyyy, h:mm a"),
				deviceLocale
			)
		}
	}

	private fun bindViews(view: View) {
		mainLayout = view.findViewById<View>(R.id.preference_main)
		appBarLayout = view.findViewById<AppBarLayout>(R.id.appbar_layout)
		toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)
		// listView is the RecyclerView that PreferenceFragmentCompat creates in onCreateView, so
		// it is only available from onViewCreated onward.
		recyclerView = listView
	}

	private fun applyBackgroundColor() {
		activityContext.window.decorView.setBackgroundColor(backgroundColor)
	}

	private fun setupWindowInsets() {
		// The top, left and right insets become margins of the main layout. The bottom inset
		// becomes padding on the list instead, so rows can scroll behind the navigation bar or
		// keyboard while the last row stays reachable.
		ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { _: View, windowInsets: WindowInsetsCompat ->
			val insets = windowInsets.getInsets(
				WindowInsetsCompat.Type.systemBars()
					or WindowInsetsCompat.Type.displayCutout()
					or WindowInsetsCompat.Type.ime()
			)
			val params = mainLayout.layoutParams as ViewGroup.MarginLayoutParams
			params.topMargin = insets.top
			// The bottom margin is kept at zero because the bottom inset is applied as list
			// padding below; using both would double the gap.
			params.bottomMargin = 0
			params.leftMargin = insets.left
			params.rightMargin = insets.right
			mainLayout.layoutParams = params

			recyclerView.setPadding(
				recyclerView.paddingLeft,
				recyclerView.paddingTop,
				recyclerView.paddingRight,
				insets.bottom
			)
			// Consuming the insets stops them from reaching child views, which would otherwise pad
			// themselves a second time.
			WindowInsetsCompat.CONSUMED
		}
	}

	private fun setupToolbar() {
		toolbar.setBackgroundColor(backgroundColor)
		(activityContext as AppCompatActivity).setSupportActionBar(toolbar)
		// The action bar only exists after setSupportActionBar, and configuring it is skipped if
		// it is still null.
		val actionBar = (activityContext as AppCompatActivity).supportActionBar ?: return
		actionBar.setTitle(R.string.backup_noun)
		actionBar.setDisplayHomeAsUpEnabled(true)
		actionBar.setDisplayShowHomeEnabled(true)
	}

	private fun applySystemBarStyle() {
		if (AppUtils.isLightMode(activityContext)) {
			AppUtils.enableLightStatusBar(activityContext)
		} else {
			AppUtils.disableLightStatusBar(activityContext)
		}
	}

	private fun setupMenu() {
		// Bound to the view lifecycle at RESUMED, so the provider is active only while the view is
		// resumed and is removed with the view. It inflates nothing and only handles the home
		// button.
		activityContext.addMenuProvider(object : MenuProvider {
			override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) = Unit
			override fun onMenuItemSelected(menuItem: MenuItem): Boolean = this@SettingsBackupFragment.onMenuItemSelected(menuItem)
		}, viewLifecycleOwner, Lifecycle.State.RESUMED)
	}

	private fun registerLaunchers() {
		// The restore dialog reports the chosen index under this request key, and the answer is
		// handled by onRestoreBackupSelected.
		parentFragmentManager.setFragmentResultListener(
			"SettingsRestoreAutoBackupDialog",
			this
		) { _: String, result: Bundle -> onRestoreBackupSelected(result) }

		safInitForManualBackupLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
			onManualBackupDocumentResult(result)
		}

		safInitForManualRestoreLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
			onManualRestoreDocumentResult(result)
		}

		driveAuthorizationLauncher = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result: ActivityResult ->
			onDriveAuthorizationResult(result)
		}
	}

	private fun updateAppBarScrollTarget() {
		appBarLayout.setLiftOnScrollTargetViewId(recyclerView.id)
	}

	/**
	 * Checks authorization without ever showing UI and only sets the account warning. The warning
	 * is hidden when the user is not premium, is offline, or has no account stored. It is shown
	 * when Google reports that user action is needed or when the request fails.
	 */
	private fun checkDriveAuthorization() {
		if (!BillingManager.isPremium(activityContext)) {
			setAuthWarning(false)
			return
		}
		if (!AppUtils.isOnline(activityContext)) {
			setAuthWarning(false)
			return
		}
		val accountName = sharedPrefs.getString("PREF_BACKUP_AUTO_ACCOUNT", null)
		if (accountName == null) {
			setAuthWarning(false)
			return
		}

		// drive.appdata limits access to the app's hidden app-data folder on Drive.
		val requestedScope = Scope("https://www.googleapis.com/auth/drive.appdata")
		val authorizationRequest = AuthorizationRequest.builder()
			.setRequestedScopes(listOf(requestedScope))
			.setAccount(Account(accountName, "com.google"))
			.build()

		Identity.getAuthorizationClient(activityContext)
			.authorize(authorizationRequest)
			.addOnSuccessListener { authorizationResult: AuthorizationResult ->
				val needsAuthorization = authorizationResult.hasResolution()
				// The result arrives asynchronously, possibly after the fragment has detached, and
				// setAuthWarning calls getString, which throws once the fragment has no context.
				try {
					setAuthWarning(needsAuthorization)
				} catch (e: Exception) {
				}
			}.addOnFailureListener {
				try {
					setAuthWarning(true)
				} catch (e: Exception) {
				}
			}
	}

	/**
	 * Unlike checkDriveAuthorization, this may show UI. If consent is needed, the pending intent
	 * goes to driveAuthorizationLauncher and the answer lands in onDriveAuthorizationResult. If
	 * the scope is already granted, backups are scheduled at once. A failed request or a failed
	 * launch drops the account.
	 */
	private fun requestDriveAuthorization(accountName: String) {
		val requestedScope = Scope("https://www.googleapis.com/auth/drive.appdata")
		val authorizationRequest = AuthorizationRequest.builder()
			.setRequestedScopes(listOf(requestedScope))
			.setAccount(Account(accountName, "com.google"))
			.build()

		Identity.getAuthorizationClient(activityContext)
			.authorize(authorizationRequest)
			.addOnSuccessListener { authorizationResult: AuthorizationResult ->
				val needsAuthorization = authorizationResult.hasResolution()
				if (needsAuthorization) {
					try {
						val pendingIntent = authorizationResult.pendingIntent
						driveAuthorizationLauncher.launch(
							IntentSenderRequest.Builder(pendingIntent!!.intentSender).build()
						)
					} catch (e: Exception) {
						clearDriveAccount()
					}
				} else {
					backupHelper.scheduleBackup()
				}
			}.addOnFailureListener { clearDriveAccount() }
	}

	/**
	 * Every failed sign-in or authorization path ends here. It resets both preferences, disables
	 * the Drive rows through updateAutoBackupPrefs, and cancels scheduled backups.
	 */
	private fun clearDriveAccount() {
		sharedPrefs.edit().putString("PREF_BACKUP_AUTO_ACCOUNT", null).apply()
		sharedPrefs.edit().putBoolean("PREF_DRIVE_CHECK_ENABLED", false).apply()
		updateAccountSummary()
		updateAutoBackupPrefs()
		backupHelper.cancelBackup()
	}

	/**
	 * Each icon is tinted with the theme's colorSecondary. A key missing from the XML is skipped
	 * by setPreferenceIcon's null-safe call.
	 */
	private fun setPreferenceIcons() {
		val secondaryColor = AppUtils.resolveAttributeData(activityContext, R.attr.colorSecondary)
		setPreferenceIcon("PREF_BACKUP_MANUAL_MAKE", R.drawable.action_cloud_upload, secondaryColor)
		setPreferenceIcon("PREF_BACKUP_MANUAL_RESTORE", R.drawable.action_cloud_download, secondaryColor)
		setPreferenceIcon("PREF_BACKUP_AUTO_ACCOUNT", R.drawable.action_google_drive, secondaryColor)
		setPreferenceIcon("PREF_BACKUP_AUTO_WIFI", R.drawable.action_wifi, secondaryColor)
		setPreferenceIcon("PREF_BACKUP_AUTO_MAKE_NOW", R.drawable.action_cloud_upload, secondaryColor)
		setPreferenceIcon("PREF_BACKUP_AUTO_RESTORE", R.drawable.action_cloud_download, secondaryColor)
	}

	private fun setPreferenceIcon(key: String, iconResId: Int, tintColor: Int) {
		val icon = AppUtils.getTintedDrawable(activityContext, iconResId, tintColor)
		findPreference<Preference>(key)?.setIcon(icon)
	}

	private fun setMakeNowSummary() {
		findPreference<Preference>("PREF_BACKUP_AUTO_MAKE_NOW")
			?.setTitle(getString(R.string.make_backup_infinitive) + " (" + getString(R.string.now_adverb) + ")")
	}

	/**
	 * The three Drive actions are enabled only when the user is premium and an account is stored.
	 * The account row itself is not touched here, so tapping it still reaches startAccountSignIn,
	 * which shows the premium dialog to non-premium users.
	 */
	private fun updateAutoBackupPrefs() {
		if (!BillingManager.isPremium(activityContext)) {
			setPreferenceEnabled("PREF_BACKUP_AUTO_WIFI", false)
			setPreferenceEnabled("PREF_BACKUP_AUTO_MAKE_NOW", false)
			setPreferenceEnabled("PREF_BACKUP_AUTO_RESTORE", false)
			return
		}

		val accountName = sharedPrefs.getString("PREF_BACKUP_AUTO_ACCOUNT", null)
		if (accountName == null) {
			setPreferenceEnabled("PREF_BACKUP_AUTO_WIFI", false)
			setPreferenceEnabled("PREF_BACKUP_AUTO_MAKE_NOW", false)
			setPreferenceEnabled("PREF_BACKUP_AUTO_RESTORE", false)
			return
		}

		setPreferenceEnabled("PREF_BACKUP_AUTO_WIFI", true)
		setPreferenceEnabled("PREF_BACKUP_AUTO_MAKE_NOW", true)
		setPreferenceEnabled("PREF_BACKUP_AUTO_RESTORE", true)
	}

	private fun setPreferenceEnabled(key: String, enabled: Boolean) {
		findPreference<Preference>(key)?.isEnabled = enabled
	}

	/**
	 * When shown, the info summary is replaced by the authorization error, with a red span over
	 * the whole string from index 0 to its length. When hidden, the regular auto-backup info text
	 * comes back.
	 */
	private fun setAuthWarning(show: Boolean) {
		if (show) {
			findPreference<SettingsWarningPreference>("PREF_BACKUP_AUTO_ACCOUNT")
				?.setWarningVisible(true)
			val message = getString(R.string.account_authorization_error)
			val coloredMessage = SpannableString(message)
			val errorColor = ContextCompat.getColor(activityContext, R.color.red_500)
			coloredMessage.setSpan(
				ForegroundColorSpan(errorColor),
				0,
				coloredMessage.length,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
			)
			findPreference<Preference>("PREF_BACKUP_AUTO_INFO")
				?.summary = coloredMessage
		} else {
			findPreference<SettingsWarningPreference>("PREF_BACKUP_AUTO_ACCOUNT")
				?.setWarningVisible(false)
			findPreference<Preference>("PREF_BACKUP_AUTO_INFO")
				?.summary = getString(R.string.auto_backup_info)
		}
	}

	/**
	 * The stored value goes through AppUtils.parseDateTime. Both a missing value and one that does
	 * not parse show dashes instead of a date.
	 */
	private fun updateManualLastSummary() {
		val datetimeStored = sharedPrefs.getString("PREF_BACKUP_MANUAL_LAST", null)
		if (datetimeStored == null) {
			setPreferenceSummary(
				"PREF_BACKUP_MANUAL_COMMENT",
				getString(R.string.last_backup) + ": " + getString(R.string.dashes)
			)
			return
		}
		val dateTime = AppUtils.parseDateTime(datetimeStored)
		if (dateTime == null) {
			setPreferenceSummary(
				"PREF_BACKUP_MANUAL_COMMENT",
				getString(R.string.last_backup) + ": " + getString(R.string.dashes)
			)
			return
		}
		val formattedDateTime = AppUtils.formatDateTime(dateTime, formatterDisplay)
		setPreferenceSummary(
			"PREF_BACKUP_MANUAL_COMMENT",
			getString(R.string.last_backup) + ": " + formattedDateTime
		)
	}

	/**
	 * Same steps as updateManualLastSummary, applied to the automatic-backup timestamp and its
	 * comment row.
	 */
	private fun updateAutoLastSummary() {
		val datetimeStored = sharedPrefs.getString("PREF_BACKUP_AUTO_LAST", null)
		if (datetimeStored == null) {
			setPreferenceSummary(
				"PREF_BACKUP_AUTO_COMMENT",
				getString(R.string.last_backup) + ": " + getString(R.string.dashes)
			)
			return
		}
		val dateTime = AppUtils.parseDateTime(datetimeStored)
		if (dateTime == null) {
			setPreferenceSummary(
				"PREF_BACKUP_AUTO_COMMENT",
				getString(R.string.last_backup) + ": " + getString(R.string.dashes)
			)
			return
		}
		val formattedDateTime = AppUtils.formatDateTime(dateTime, formatterDisplay)
		setPreferenceSummary(
			"PREF_BACKUP_AUTO_COMMENT",
			getString(R.string.last_backup) + ": " + formattedDateTime
		)
	}

	/**
	 * With no account stored, the row prompts the user to select one; otherwise it shows the
	 * stored account name.
	 */
	private fun updateAccountSummary() {
		val accountName = sharedPrefs.getString("PREF_BACKUP_AUTO_ACCOUNT", null)
		if (accountName == null) {
			setPreferenceSummary("PREF_BACKUP_AUTO_ACCOUNT", getString(R.string.select_account_imperative))
			return
		}

		setPreferenceSummary("PREF_BACKUP_AUTO_ACCOUNT", accountName)
	}

	/**
	 * Does nothing once the view is destroyed. If Snackbar.make throws, the message falls back to
	 * a long Toast on the activity.
	 */
	private fun showSnackbar(resId: Int) {
		if (AppUtils.isViewDestroyed(this)) {
			return
		}
		try {
			Snackbar.make(listView,
				resId,
				Snackbar.LENGTH_LONG
			).show()
		} catch (e: Exception) {
			Toast.makeText(activityContext, resId, Toast.LENGTH_LONG).show()
		}
	}

	/**
	 * Anchored on the toolbar. The text joins the error string and the numeric code, so code 3
	 * shows as the error word followed by ": 3".
	 */
	private fun showErrorSnackbar(errorCode: Int) {
		if (AppUtils.isViewDestroyed(this)) {
			return
		}
		val text = getString(R.string.error) + ": " + errorCode
		try {
			Snackbar.make(toolbar,
				text,
				Snackbar.LENGTH_SHORT
			).show()
		} catch (e: Exception) {
			Toast.makeText(activityContext, text, Toast.LENGTH_LONG).show()
		}
	}

	private fun setProgressVisible(key: String, visible: Boolean) {
		findPreference<SettingsProgressIndicatorPreference>(key)?.setShowProgress(visible)
	}

	/**
	 * Only the toolbar's home button is handled; it pops the activity's back stack, and every
	 * other item returns false.
	 */
	private fun onMenuItemSelected(item: MenuItem): Boolean {
		if (item.itemId == android.R.id.home) {
			activityContext.supportFragmentManager.popBackStack()
			return true
		}
		return false
	}

	private fun setPreferenceSummary(key: String, summary: String) {
		findPreference<Preference>(key)?.summary = summary
	}

	/**
	 * Each check that fails leaves no account stored: a credential that is not custom, a wrong
	 * type, or data that GoogleIdTokenCredential rejects. On success, the credential id is stored
	 * as the account name and later used to build Account(name, "com.google"). The preferences are
	 * written before requestDriveAuthorization so that a later failure can clear them.
	 */
	private fun onSignInResponse(result: GetCredentialResponse) {
		val credential = result.credential

		if (credential !is CustomCredential) {
			clearDriveAccount()
			return
		}

		if (credential.type != "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL") {
			clearDriveAccount()
			return
		}
		val googleIdTokenCredential = try {
			GoogleIdTokenCredential.createFrom(credential.data)
		} catch (e: Exception) {
			clearDriveAccount()
			return
		}
		val accountName = googleIdTokenCredential.id
		sharedPrefs.edit().putString("PREF_BACKUP_AUTO_ACCOUNT", accountName).apply()
		sharedPrefs.edit().putBoolean("PREF_DRIVE_CHECK_ENABLED", true).apply()
		updateAccountSummary()
		updateAutoBackupPrefs()
		requestDriveAuthorization(accountName)
	}

	/**
	 * The account is cleared in every case. A user cancellation stays silent, no stored credential
	 * shows "no data", and any other failure shows a generic error.
	 */
	private fun onSignInError(e: Exception) {
		clearDriveAccount()

		if (e is GetCredentialCancellationException) {
			return
		} else if (e is NoCredentialException) {
			showSnackbar(R.string.error_no_data_found)
		} else {
			showSnackbar(R.string.error)
		}
	}

	/**
	 * The credential state is cleared before asking, so a previous choice is not silently reused.
	 * The request runs in lifecycleScope, which cancels it if the fragment is destroyed while the
	 * picker is open.
	 */
	private fun startAccountSignIn() {
		if (!BillingManager.isPremium(activityContext)) {
			showPremiumDialog()
			return
		}

		val clientId = getString(R.string.google_cloud_web_client_id)
		val clientConfig = GetSignInWithGoogleOption.Builder(clientId).build()
		val getCredentialOption = GetCredentialRequest.Builder()
			.addCredentialOption(clientConfig)
			.build()

		lifecycleScope.launch {
			try {
				val credentialManager = CredentialManager.create(activityContext)
				credentialManager.clearCredentialState(ClearCredentialStateRequest())
				val response = credentialManager.getCredential(
					activityContext,
					getCredentialOption
				)
				onSignInResponse(response)
			} catch (e: Exception) {
				onSignInError(e)
			}
		}
	}

	/**
	 * The activity is captured first because initState and the launchers use it, and all three
	 * steps run before super.onCreate, which builds the preferences.
	 */
	override fun onCreate(bundle: Bundle?) {
		initActivity()
		initState()
		registerLaunchers()
		super.onCreate(bundle)
	}

	/**
	 * bindViews must come first, because the inset, toolbar and menu steps use the views it binds.
	 */
	override fun onViewCreated(view: View, bundle: Bundle?) {
		super.onViewCreated(view, bundle)
		bindViews(view)
		applyBackgroundColor()
		setupWindowInsets()
		setupToolbar()
		applySystemBarStyle()
		setupMenu()
		setMakeNowSummary()
		setPreferenceIcons()
	}

	override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
		setPreferencesFromResource(R.xml.settings_backup, rootKey)
	}

	/**
	 * Always returns true without calling super, so the default preference handling never runs
	 * here, even for keys that are not listed.
	 */
	override fun onPreferenceTreeClick(preference: Preference): Boolean {
		val preferenceKey = preference.key
		if (preferenceKey != null) {
			when (preferenceKey) {
				"PREF_BACKUP_MANUAL_MAKE" -> startManualBackupInit()
				"PREF_BACKUP_AUTO_MAKE_NOW" -> startAutoMakeNow()
				"PREF_BACKUP_MANUAL_RESTORE" -> startManualRestoreInit()
				"PREF_BACKUP_AUTO_ACCOUNT" -> startAccountSignIn()
				"PREF_BACKUP_AUTO_RESTORE" -> enableAutoRestore()
			}
		}
		return true
	}

	/**
	 * Paired with the registration in onResume, so no callbacks arrive while the screen is paused.
	 */
	override fun onPause() {
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(this)
		super.onPause()
	}

	/**
	 * The listener is registered before the summaries refresh, so a change made after the refresh
	 * is still picked up. It pairs with the unregister in onPause.
	 */
	override fun onResume() {
		super.onResume()
		updateAppBarScrollTarget()
		sharedPrefs.registerOnSharedPreferenceChangeListener(this)
		updateManualLastSummary()
		updateAutoLastSummary()
		updateAccountSummary()
		updateAutoBackupPrefs()
		checkDriveAuthorization()
	}

	/**
	 * A change to the Wi-Fi option reschedules the worker under the new setting. A change to
	 * either last-backup time refreshes its summary, so a backup that finishes while this screen
	 * is open shows up at once.
	 */
	override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
		if ("PREF_BACKUP_MANUAL_LAST" == key) {
			updateManualLastSummary()
		}
		if ("PREF_BACKUP_AUTO_WIFI" == key) {
			BackupWorker.rescheduleBackup(activityContext)
		}
		if ("PREF_BACKUP_AUTO_LAST" == key) {
			updateAutoLastSummary()
		}
	}

	/**
	 * Ends the progress indicator turned on in startAutoMakeNow.
	 */
	fun onAutoBackupFailed() {
		setProgressVisible("PREF_BACKUP_AUTO_MAKE_NOW", false)
		showSnackbar(R.string.error)
	}

	/**
	 * Uses the auto-restore key, the same key whose progress indicator onRestoreBackupSelected
	 * turns on.
	 */
	fun restoreFromUri(uri: android.net.Uri?) {
		backupHelper.importDatabase(uri, "PREF_BACKUP_AUTO_RESTORE")
	}

	/**
	 * An errorCode of 0 means success; any other value is shown as its number.
	 */
	fun onManualBackupResult(errorCode: Int) {
		if (AppUtils.isViewDestroyed(this)) {
			return
		}

		setProgressVisible("PREF_BACKUP_MANUAL_MAKE", false)
		if (errorCode != 0) {
			showErrorSnackbar(errorCode)
			return
		}
		showSnackbar(R.string.done_adjective)
	}

	/**
	 * The progress indicator is stopped and the list is stored even when the view is already gone;
	 * the dialog is only built while the view exists. A null list, null files or an empty file
	 * list all show "no data".
	 */
	fun onDriveFilesListed(fileList: FileList?) {
		setProgressVisible("PREF_BACKUP_AUTO_RESTORE", false)
		driveFiles = fileList
		if (AppUtils.isViewDestroyed(this)) {
			return
		}

		if (driveFiles == null) {
			showSnackbar(R.string.error_no_data_found)
			return
		}

		val driveFilesCache = driveFiles!!.files
		if (driveFilesCache == null || driveFilesCache.isEmpty()) {
			showSnackbar(R.string.error_no_data_found)
			return
		}

		// Backup names start with a 12-character timestamp.
		val formattedFileNames = java.util.ArrayList<CharSequence>(driveFilesCache.size)
		// If the 12-character prefix parses, the entry reads as the formatted time followed by the
		// rest of the name in parentheses. If it does not parse, the whole name is shown
		// unchanged.
		for (file: File in driveFilesCache) {
			val prefix = file.name.substring(0, 12)
			val dateTime = AppUtils.parseDateTime(prefix)
			if (dateTime == null) {
				formattedFileNames.add(file.name)
				continue
			}
			val formattedDateTime = AppUtils.formatDateTime(dateTime, formatterDisplay)
			val suffix = file.name.substring(12)
			formattedFileNames.add("$formattedDateTime ($suffix)")
		}

		val dialog = RestoreBackupDialog.newInstance(formattedFileNames)
		dialog.show(activityContext.supportFragmentManager, null)
	}

	/**
	 * Ends the listing progress turned on in enableAutoRestore and shows the numeric code.
	 */
	fun onRestoreListFailed(errorCode: Int) {
		setProgressVisible("PREF_BACKUP_AUTO_RESTORE", false)
		showErrorSnackbar(errorCode)
	}

	/**
	 * Ends the progress turned on in startAutoMakeNow and confirms that the backup finished.
	 */
	fun onAutoBackupDone() {
		setProgressVisible("PREF_BACKUP_AUTO_MAKE_NOW", false)
		showSnackbar(R.string.done_adjective)
	}

	fun onAutoRestoreFailed(errorCode: Int) {
		setProgressVisible("PREF_BACKUP_AUTO_RESTORE", false)
		// Code 6 asks the user to select an account first.
		if (errorCode == 6) {
			showSnackbar(R.string.select_account_imperative)
			return
		}
		showErrorSnackbar(errorCode)
	}

	/**
	 * prefKey names the row whose progress to stop, either the manual or the automatic restore
	 * row. An errorCode of 0 means the restore succeeded.
	 */
	fun onRestoreResult(errorCode: Int, prefKey: String) {
		if (AppUtils.isViewDestroyed(this)) {
			return
		}

		setProgressVisible(prefKey, false)
		if (errorCode != 0) {
			showErrorSnackbar(errorCode)
			return
		}
		showSnackbar(R.string.restore_successful)
	}

	/**
	 * Premium only. It turns on progress for the row and asks for the Drive listing, which ends in
	 * onDriveFilesListed or onRestoreListFailed.
	 */
	private fun enableAutoRestore() {
		if (!BillingManager.isPremium(activityContext)) {
			showPremiumDialog()
			return
		}
		setProgressVisible("PREF_BACKUP_AUTO_RESTORE", true)
		backupHelper.listDriveBackups(this)
	}

	/**
	 * Premium only. Progress stays on until onAutoBackupDone or onAutoBackupFailed.
	 */
	private fun startAutoMakeNow() {
		if (!BillingManager.isPremium(activityContext)) {
			showPremiumDialog()
			return
		}
		setProgressVisible("PREF_BACKUP_AUTO_MAKE_NOW", true)
		backupHelper.startDriveBackup(this)
	}

	/**
	 * A code of 0 means the picker was launched and its answer goes to
	 * onManualBackupDocumentResult; any other code is shown at once.
	 */
	private fun startManualBackupInit() {
		val errorCode = backupHelper.launchCreateDocument(
			safInitForManualBackupLauncher
		)
		if (errorCode != 0) {
			showErrorSnackbar(errorCode)
		}
	}

	/**
	 * The same pattern as startManualBackupInit, with the picker's answer going to
	 * onManualRestoreDocumentResult.
	 */
	private fun startManualRestoreInit() {
		val errorCode = backupHelper.launchOpenDocument(
			safInitForManualRestoreLauncher
		)
		if (errorCode != 0) {
			showErrorSnackbar(errorCode)
		}
	}

	private fun onDriveAuthorizationResult(result: ActivityResult) {
		// Any code other than Activity.RESULT_OK drops the account and explains that Drive
		// permission is needed.
		if (result.resultCode != Activity.RESULT_OK) {
			clearDriveAccount()
			val dialog = MessageDialogFragment.newInstance(
				android.R.string.dialog_alert_title,
				R.string.error_drive_permission,
				0
			)
			dialog.show(activityContext.supportFragmentManager, null)
			return
		}
		// Even when the result is OK, backups are scheduled only if drive.appdata is among the
		// granted scopes. Otherwise the user is treated the same as one who cancelled.
		val authorizationResult = Identity.getAuthorizationClient(activityContext)
			.getAuthorizationResultFromIntent(result.data)
		if (authorizationResult.grantedScopes.contains("https://www.googleapis.com/auth/drive.appdata")) {
			backupHelper.scheduleBackup()
			return
		}
		clearDriveAccount()
		val dialog = MessageDialogFragment.newInstance(
			android.R.string.dialog_alert_title,
			R.string.error_drive_permission,
			0
		)
		dialog.show(activityContext.supportFragmentManager, null)
	}

	/**
	 * A cancelled picker or a missing intent is ignored without a message. Otherwise progress
	 * stays on until onManualBackupResult.
	 */
	private fun onManualBackupDocumentResult(result: ActivityResult) {
		if (result.resultCode != Activity.RESULT_OK) {
			return
		}

		val resultIntent = result.data
		if (resultIntent == null) {
			return
		}

		setProgressVisible("PREF_BACKUP_MANUAL_MAKE", true)
		backupHelper.exportToUri(resultIntent.data)
	}

	/**
	 * Passes the manual restore key, so onRestoreResult stops this row's progress indicator.
	 */
	private fun onManualRestoreDocumentResult(result: ActivityResult) {
		if (result.resultCode != Activity.RESULT_OK) {
			return
		}

		val resultIntent = result.data
		if (resultIntent == null) {
			return
		}

		setProgressVisible("PREF_BACKUP_MANUAL_RESTORE", true)
		backupHelper.importDatabase(
			resultIntent.data,
			"PREF_BACKUP_MANUAL_RESTORE"
		)
	}

	/**
	 * -1 is both the default for a missing key and the value that means nothing was chosen.
	 * driveFiles is null when no listing has been stored in this instance.
	 */
	private fun onRestoreBackupSelected(result: Bundle) {
		val selectedIndex = result.getInt("SELECTED_INDEX", -1)
		if (selectedIndex == -1) {
			return
		}
		if (driveFiles == null) {
			return
		}

		setProgressVisible("PREF_BACKUP_AUTO_RESTORE", true)
		backupHelper.downloadBackup(this, driveFiles!!.files[selectedIndex].id)
	}

	/**
	 * The tag identifies the dialog in the activity's fragment manager.
	 */
	private fun showPremiumDialog() {
		val dialog = PremiumDialogFragment.newInstance(
			R.drawable.arcade_cloud,
			R.string.automatic_backups_feature
		)
		dialog.show(activityContext.supportFragmentManager, "PremiumFeatureDialog")
	}
}
