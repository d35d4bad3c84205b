/*
 * Shows the settings screen inflated from an XML resource and keeps dependent preferences
 * consistent with each other and with system state. onCreate binds the fields to preferences by
 * key, then enables or disables them based on API level, stored photo files, whether a recovery
 * question exists and whether this package is an enabled notification listener. While the activity
 * is resumed it listens for shared-preference changes. Turning on any of the three mode checkboxes
 * without a recovery question and answer unchecks all three and shows a reminder. Turning on
 * notificationCancel without listener access offers to open the system listener settings, and
 * onActivityResult resyncs that checkbox when the user comes back.
 */
package com.zalronia;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.widget.Toast;

public class PreferencesFromXml extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	EditTextPreference recoverCodePreference;
	CheckBoxPreference uninstallModePreference;
	CheckBoxPreference settingsModePreference;
	CheckBoxPreference gplayModePreference;
	CheckBoxPreference notificationCancelPreference;
	Preference viewImagePreference;
	Preference privacyPolicyPreference;
	/**
	 * Refreshed from storage on every preference change; recoverCode is only filled there, so it
	 * stays null until the first change arrives.
	 */
	String recoverQuestion;
	String recoverCode;
	
	/**
	 * Positive button of the notification-permission dialog. It opens the notification listener
	 * settings with request code 131, which onActivityResult matches. If no activity handles that
	 * action the launch throws, so the catch shows an incompatibility notice and resets the
	 * checkbox to the real listener state.
	 */
	private DialogInterface.OnClickListener notificationSettingsListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
			try{
				Intent i = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"); 
				startActivityForResult(i, 131);
			}catch (Exception e) {
				Dialog alert = AppUtils.createOkDialog(PreferencesFromXml.this,R.string.app_name,null,R.string.notificationNotCompatible,R.drawable.icon,AppUtils.dismissListener(), null);
				notificationCancelPreference.setChecked(isNotificationListenerEnabled());
				// Showing a dialog on a finishing activity can fail for lack of a valid window, so
				// every dialog in this class is guarded this way.
				if(!isFinishing())
					alert.show();
			}
		}
	};	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		// The user may return from the settings screen without granting access, so the checkbox is
		// set from the actual system setting, not from what was stored.
		if(requestCode == 131){			
			notificationCancelPreference.setChecked(isNotificationListenerEnabled());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The preferences must be inflated before any findPreference call, otherwise those lookups
		// return null and the casts and setters below fail.
		addPreferencesFromResource(R.xml.preferences);
		recoverQuestion = getPreferenceScreen().getSharedPreferences()
				.getString("recoverQuestion", null);
		
		viewImagePreference = findPreference("viewImage");		
		recoverCodePreference = (EditTextPreference) findPreference("recoverCode");
		ListPreference recoverQuestionPreference = (ListPreference) findPreference("recoverQuestion");
		uninstallModePreference = (CheckBoxPreference) findPreference("uninstallMode");
		settingsModePreference = (CheckBoxPreference) findPreference("settingsMode");
		gplayModePreference = (CheckBoxPreference) findPreference("gplayMode");
		notificationCancelPreference = (CheckBoxPreference) findPreference("notificationCancel");
		privacyPolicyPreference = findPreference("privacyPolicy");
		
		// The notification-cancel option is only usable on API 21 and above; below that it stays
		// disabled whatever value is stored.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			notificationCancelPreference.setEnabled(false);
		} else {
			notificationCancelPreference.setEnabled(true);
		}

		if(AppUtils.getPhotoFiles(this) == null){
			viewImagePreference.setEnabled(false);
		}
		
		// The answer field is only usable once a question has been chosen, and its edit dialog
		// shows the question as its title.
		if (recoverQuestion == null) {
			recoverCodePreference.setEnabled(false);
		} else {
			recoverCodePreference.setEnabled(true);
			recoverCodePreference.setDialogTitle(recoverQuestion);
		}
		// The stored value can say checked while the system has revoked listener access, so it is
		// forced off. The change listener is not registered yet at this point, so this write shows
		// no dialog.
		if(!isNotificationListenerEnabled()){
			notificationCancelPreference.setChecked(false);
		}

		// Opens the policy page in a browser; if no activity can handle the view intent, the error
		// is reported and false marks the click as not handled.
		privacyPolicyPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						try {
							String url = "https://www.applock.example/wl_policy.html";
							Uri uri = Uri.parse(url);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						} catch (Exception e) {
							CrashReporter.getInstance(PreferencesFromXml.this).report(e, AppUtils.appTag+".preferencePolicyClick");
							return false;
						}
						return true;
					}
				});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so change callbacks only arrive while the
		// screen is in the foreground.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(AppUtils.getPhotoFiles(this) == null){
			viewImagePreference.setEnabled(false);
		}		
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences,String key) {
		// Both values are re-read on every change, so the checks below see the values that were
		// just saved.
		recoverQuestion = sharedPreferences.getString("recoverQuestion", null);
		recoverCode = sharedPreferences.getString("recoverCode", null);
		// All three modes require a recovery question and a non-empty answer. For example, if
		// uninstallMode is checked while recoverQuestion is null, all three are unchecked. Each
		// setChecked(false) writes false and fires this listener again with checked false, so the
		// reminder shows only once.
		if(((key.equals("uninstallMode") || key.equals("settingsMode") || key.equals("gplayMode")))){
			boolean checked = sharedPreferences.getBoolean(key, false);
			if(checked){
				if(recoverQuestion == null || recoverCode == null || recoverCode.equals("")){
					uninstallModePreference.setChecked(false);
					settingsModePreference.setChecked(false);
					gplayModePreference.setChecked(false);							
					Dialog alert = AppUtils.createOkDialog(this,R.string.app_name,null,R.string.rememberPIN,R.drawable.icon,AppUtils.dismissListener(), null);
					if(!isFinishing())
						alert.show();
				}
			}
		}
		// Applies the same enable-and-title rule as onCreate, and prompts the user to fill in the
		// answer once a question has been picked.
		if (key.equals("recoverQuestion")) {
			recoverCodePreference = (EditTextPreference) findPreference("recoverCode");
			if (recoverQuestion == null) {
				recoverCodePreference.setEnabled(false);
			} else {
				recoverCodePreference.setEnabled(true);
				recoverCodePreference.setDialogTitle(recoverQuestion);
				AppUtils.showToast(this, null, R.string.compleateAnswer, Toast.LENGTH_LONG);
			}

		}		
		// Only switching the option on is checked; switching it off needs no permission and is
		// ignored.
		if(key.equals("notificationCancel") && sharedPreferences.getBoolean(key, false)){
			if(!isNotificationListenerEnabled()){
				Dialog alert = AppUtils.createOkDialog(this,R.string.app_name,null,R.string.notificationPermission,R.drawable.icon,notificationSettingsListener, null);
				if(!isFinishing())
					alert.show();
			}
		}
	}

	/**
	 * The secure setting holds the enabled listener components as one flattened string. This
	 * package counts as enabled when its name appears in it; a null or empty value, or any read
	 * failure, gives false.
	 */
	private boolean isNotificationListenerEnabled() {
		String pkgName = getPackageName();
		try {
			final String flat = Settings.Secure.getString(getContentResolver(),
					"enabled_notification_listeners");
			if (flat != null && !"".equals(flat)) {
				return flat.contains(pkgName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
