package cyralix.servo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cyralix.ridesofferia.R;

/**
 * The Google sign-in screen: it takes the device's Google account (the user picks one when there
 * are several) and signs in with it through GoogleTokenTask.
 */
public class SplashActivity extends AppCompatActivity {

    /** The access the sign-in asks for: the account's basic profile, read by the user info request. */
    static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Only Google accounts count, and their name is the email address.
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length == 0) {
            ((TextView) findViewById(R.id.textView1)).setText(R.string.no_google_account);
        } else if (accounts.length == 1) {
            // A single account signs in without asking the user.
            signIn(accounts[0].name);
        } else {
            final String[] names = new String[accounts.length];
            for (int i = 0; i < accounts.length; i++) {
                names[i] = accounts[i].name;
            }
            new AlertDialog.Builder(this)
                    .setTitle(R.string.choose_google_account)
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            signIn(names[which]);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Backing out of the picker closes the screen, since no account was
                            // chosen.
                            finish();
                        }
                    })
                    .show();
        }
    }

    private void signIn(String accountName) {
        // Kept so the sign-in can run again for the same account after consent.
        email = accountName;
        new GoogleTokenTask(this, email, SCOPE).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 200: the user was asked for consent (GoogleTokenTask); once given, the sign-in runs again.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            signIn(email);
        }
    }
}
