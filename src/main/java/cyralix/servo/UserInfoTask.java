package cyralix.servo;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import cyralix.ridesofferia.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Signs in with a Google account off the UI thread: gets an access token for the account
 * (fetchToken), reads the account's user info with it, then opens HomeActivity for the account
 * and closes the sign-in screen.
 */
public abstract class UserInfoTask extends AsyncTask<Void, Void, Boolean> {

    /** The user info (JSON) of the account signed in last; HomeActivity shows it. */
    public static String userInfoJson;

    protected SplashActivity activity;
    protected String accountName;
    protected String scope;

    UserInfoTask(SplashActivity activity, String accountName, String scope) {
        this.activity = activity;
        this.accountName = accountName;
        this.scope = scope;
    }

    /**
     * The access token for the account and scope; null when there is none (yet).
     */
    protected abstract String fetchToken() throws IOException;

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            String token = fetchToken();
            // A null token ends the task with false, so onPostExecute opens nothing and the
            // sign-in screen stays as it is.
            if (token == null) {
                return false;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    activity.getString(R.string.google_userinfo_url)).openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + token);
            // getResponseCode sends the request; any code but 200 is logged and shown, and the
            // body is then never read.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                logError("The user info request failed with code " + responseCode, null);
                return false;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Reads the whole body in chunks of up to 4096 bytes; read returns -1 only at its end.
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            // Set only on success, so a failed sign-in leaves the info of the account signed in
            // before in place.
            userInfoJson = body.toString("UTF-8");
            return true;
        } catch (IOException e) {
            logError("The user info could not be read: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean signedIn) {
        // Only a successful read moves on; on failure the sign-in screen stays open with the
        // message logError put there.
        if (signedIn) {
            Intent intent = new Intent(activity, HomeActivity.class);
            intent.putExtra("email_id", accountName);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Logs the error and shows its message on the sign-in screen.
     */
    protected void logError(final String message, Exception e) {
        Log.e("Rou", message, e);
        // doInBackground calls this off the UI thread, and views may be changed only on it, so the
        // text is set through runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) activity.findViewById(R.id.textView1)).setText(message);
            }
        });
    }
}
