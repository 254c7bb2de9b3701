/*
 * Follows sign-in from the main menu's sign-in item: SplashActivity chooses the device account or
 * asks which one to use, HomeActivity shows and registers it, and the account number and email are
 * saved in the "UserAccount" preferences. Once an account is saved, the same menu item signs out
 * and clears those two entries. Each test starts MainActivity through AppDriver, picks up the
 * activities it opens with AppDriver.next, and waits in home until registration ends.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;

import cyralix.host.StartApp;
import cyralix.ridesofferia.R;
import cyralix.servo.participant.UserProfile;
import cyralix.sliding_drawer.MainActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The Robolectric application, whose shadow grants permissions and records which activities
     * were started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void signInShowsTheGoogleAccountRegistersAndSavesItThenBackReturnsToTheMainScreen() throws Exception {
        MainActivity main = AppDriver.start();
        // The stored profile carries a gender and a birthday so the home screen has them to show.
        AppDriver.account(new UserProfile().setName(StartApp.DEVICE_ACCOUNT)
                .set("gender", "Female").set("birthday", "1988-11-23"));
        AppDriver.clickMenu(main, R.id.menu_sign_in);
        SplashActivity splash = AppDriver.next(SplashActivity.class);
        HomeActivity home = home();

        // The splash screen finishes once it hands over to the home screen.
        assertTrue(splash.isFinishing());
        assertEquals("Rider", text(home, R.id.textViewNameValue));
        assertEquals(StartApp.DEVICE_ACCOUNT, text(home, R.id.textViewEmailValue));
        assertEquals("Female", text(home, R.id.textViewGenderValue));
        assertEquals("1988-11-23", text(home, R.id.textViewBirthdayValue));
        ImageView picture = home.findViewById(R.id.imageView1);
        // The profile picture ends up as a bitmap 96 pixels wide.
        assertEquals(96, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        assertEquals("You're now signed in!", ShadowToast.getTextOfLatestToast());
        UserProfile registered = AppDriver.storedAccount(StartApp.DEVICE_ACCOUNT);
        // The saved account number must equal the key id of the account that registration stored.
        assertEquals(registered.getKey().getId().longValue(), prefs().getLong("account_number", 0));
        assertEquals(StartApp.DEVICE_ACCOUNT, prefs().getString("email_account", ""));

        // button1 starts MainActivity and finishes both the home screen and the main screen it
        // came from.
        home.findViewById(R.id.button1).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void signInWithTheChosenOfSeveralAccountsRegistersThePhoneNumberWhenPhoneAccessIsGranted() throws Exception {
        MainActivity main = AppDriver.start();
        String email = "phone.owner." + System.nanoTime() + "@example.com";
        // A second account of type "com.google" makes the splash screen ask which account to use.
        shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The phone number is readable only because READ_PHONE_STATE is granted just above.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+1 (540) 555-0199");

        AppDriver.clickMenu(main, R.id.menu_sign_in);
        AppDriver.next(SplashActivity.class);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The item is found by its text, so the test does not depend on where the chooser lists
        // it.
        shadowOf(chooser).clickOnItem(Arrays.asList(shadowOf(chooser).getItems()).indexOf(email));
        home();

        // Only the digits are kept: "+1 (540) 555-0199" becomes "15405550199".
        assertEquals("15405550199", AppDriver.storedAccount(email).getPhone());
        assertEquals(email, prefs().getString("email_account", ""));
    }

    @Test
    public void signOutFromTheMainMenuForgetsTheSavedAccount() throws Exception {
        MainActivity main = AppDriver.start();
        AppDriver.signIn(main);
        assertNotEquals(0, prefs().getLong("account_number", 0));

        // With an account already saved, this menu item signs out instead of signing in.
        AppDriver.clickMenu(main, R.id.menu_sign_in);

        assertEquals(0, prefs().getLong("account_number", 0));
        assertEquals("", prefs().getString("email_account", ""));
        // Signing out opens no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The account screen that the sign-in opens, once it has registered the account. */
    private HomeActivity home() throws Exception {
        HomeActivity home = AppDriver.next(HomeActivity.class);
        // button1 only becomes enabled after registration, so settleUntil runs queued work until
        // that happens.
        AppDriver.settleUntil(() -> home.findViewById(R.id.button1).isEnabled());
        return home;
    }

    private SharedPreferences prefs() {
        // These are the same preferences that ServoUtilsTest saves accounts in.
        return app.getSharedPreferences("UserAccount", Context.MODE_PRIVATE);
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
