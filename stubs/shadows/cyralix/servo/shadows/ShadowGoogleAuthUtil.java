// Stand-in for Google Play services' token service behind GoogleAuthUtil.getToken, which is absent
// under Robolectric: it gives a token for the device's Google accounts, "stub." followed by the
// account's e-mail in unpadded base64url, which the backend stand-in answers user-info calls for.
package cyralix.servo.shadows;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {

	/** A token for the account when it is one of the device's Google accounts. */
	@Implementation
	public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
		// The scope is ignored, and a call on the main thread is not refused as in Play services.
		for (Account account : AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE)) {
			if (account.name.equals(accountName)) {
				return "stub." + Base64.getUrlEncoder().withoutPadding()
						.encodeToString(accountName.getBytes(StandardCharsets.UTF_8));
			}
		}
		throw new GoogleAuthException("No Google account " + accountName + " on this device");
	}
}
