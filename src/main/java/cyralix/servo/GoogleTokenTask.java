/*
 * Supplies the token-fetching step for UserInfoTask by asking GoogleAuthUtil for an OAuth token
 * for the stored account name and scope. Each auth failure makes it return null, while an
 * IOException is passed up to the caller. When the user must first grant permission, it posts a
 * hint to textView1 and starts the consent intent with request code 200, which the activity
 * receives in onActivityResult.
 */
package cyralix.servo;

import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import cyralix.ridesofferia.R;

import java.io.IOException;

public class GoogleTokenTask extends UserInfoTask {

    public GoogleTokenTask(SplashActivity activity, String name, String scope) {
        super(activity, name, scope);
    }

    @Override
    protected String fetchToken() throws IOException {
        // Catch order matters here: GooglePlayServicesAvailabilityException extends
        // UserRecoverableAuthException, which extends GoogleAuthException, so each narrower type
        // has to be caught before the broader one.
        try {
            return GoogleAuthUtil.getToken(activity, accountName, scope);
        } catch (GooglePlayServicesAvailabilityException playEx) {
            // Play services not available; no token is returned.
            logError("Google Play services is not available.", playEx);
        } catch (UserRecoverableAuthException userRecoverableException) {
            // Posted with runOnUiThread so that the view update happens on the UI thread,
            // whichever thread calls fetchToken.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    TextView tv = (TextView) activity.findViewById(R.id.textView1);
                    tv.setText("After giving permission, please press back and try again.");
                }
            });
            activity.startActivityForResult(userRecoverableException.getIntent(), 200);
        } catch (GoogleAuthException fatalException) {
            logError("Unrecoverable error " + fatalException.getMessage(),
                    fatalException);
        }
        // Reached after every caught exception, so a null return means no token was obtained.
        return null;
    }
}
