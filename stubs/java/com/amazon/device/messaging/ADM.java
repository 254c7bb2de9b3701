// Stand-in for the Amazon Device Messaging SDK's ADM class (not served by any registry):
// it registers the app on startRegister by giving it a random registration id, kept for the app.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
	private static final String PREFERENCES_NAME = "com.amazon.device.messaging";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	private final SharedPreferences preferences;

	public ADM(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/** The id handed out by startRegister, or null while the app is not registered. */
	public String getRegistrationId() {
		return preferences.getString(KEY_REGISTRATION_ID, null);
	}

	/** Registers the app: a fresh id is made once and kept until the app's data is cleared. */
	public void startRegister() {
		// The id is set at once; the SDK answers later through onRegistered.
		if (getRegistrationId() == null) {
			preferences.edit().putString(KEY_REGISTRATION_ID, UUID.randomUUID().toString()).commit();
		}
	}
}
