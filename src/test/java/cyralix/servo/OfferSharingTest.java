/*
 * Exercises the offer screen's share menu end to end under Robolectric. Each test opens a freshly
 * stored offer belonging to another member, clicks one menu item, then checks what left the app: a
 * started intent, the clipboard, a toast or a stored email record. openTable supplies the screen.
 * OfferDetailsActivity.currentOffer, a static field filled by opening the screen, supplies the
 * name and key id that the assertions compare against. Stored offers are removed after each test.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import cyralix.ridesofferia.R;
import cyralix.servo.offer2.Offer;
import cyralix.servo.participant.UserProfile;
import cyralix.sliding_drawer.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfferSharingTest {

    @After
    public void deleteStoredOffers() {
        // Runs after every test, including failing ones, so offers stored here cannot show up in a
        // later test's lists.
        AppDriver.deleteStoredOffers();
    }

    /** Opens a table for sale, a new offer of another member. */
    private static OfferDetailsActivity openTable() throws Exception {
        MainActivity main = AppDriver.start();
        // The seller is a separate account, so the opened offer is never the viewer's own.
        UserProfile seller = AppDriver.account(new UserProfile().setName("tom.table@example.com").setCreatorName("Tom Table"));
        // The nanoTime suffix keeps the name unique, so openOffer, which finds the offer by name,
        // picks this one and not a leftover.
        return AppDriver.openOffer(main, AppDriver.storeOffer(new Offer().setName("Oak dining table " + System.nanoTime())
                .setCategory(415).setAmount(120f).setDescription("Solid oak table with four chairs.")
                .setCreator(seller.getKey().getId())).getName());
    }

    @Test
    public void shareSendsTheOfferWithItsOfferiaId() throws Exception {
        OfferDetailsActivity screen = openTable();
        Long offerId = OfferDetailsActivity.currentOffer.getKey().getId();

        AppDriver.clickMenu(screen, R.id.menuShareOffer);

        // The share leaves wrapped in a chooser; the actual send intent is carried as the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Shared Item On Rides Offeria", share.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The sent text doubles as the failure message, so a mismatch shows what was actually
        // sent.
        assertTrue(text, text.contains(OfferDetailsActivity.currentOffer.getName()) && text.contains("(OfferiaID:" + offerId + ")"));
    }

    @Test
    public void copyPutsTheOfferiaIdOnTheClipboard() throws Exception {
        OfferDetailsActivity screen = openTable();

        AppDriver.clickMenu(screen, R.id.menuClipboard);

        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("OfferiaID:" + OfferDetailsActivity.currentOffer.getKey().getId(),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Offer copied to clipboard.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookShareHandsTheOfferLinkToFacebook() throws Exception {
        OfferDetailsActivity screen = openTable();

        AppDriver.clickMenu(screen, R.id.menuFacebookShare);

        // The share ends where Facebook answers: its dialog, opened with the offer's link.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Only the started intent is checked; the Facebook activity itself is not run, so the test
        // stops at the hand-off.
        assertEquals("com.facebook.FacebookActivity", intent.getComponent().getClassName());
        // The link sits two bundles deep: first the protocol method arguments, then their params
        // bundle.
        Bundle feed = intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
        assertEquals("https://offers.example/offer.html?id=" + OfferDetailsActivity.currentOffer.getKey().getId(),
                feed.getString("link"));
    }

    @Test
    public void aReportNeedsTwentyCharactersAndIsMailedToSupport() throws Exception {
        OfferDetailsActivity screen = openTable();
        Long offerId = OfferDetailsActivity.currentOffer.getKey().getId();
        String reason = "The photos show another table " + System.nanoTime();

        AppDriver.clickMenu(screen, R.id.menuReportOffer);
        Dialog report = ShadowDialog.getLatestDialog();
        EditText why = report.findViewById(R.id.description);
        // This text is twenty characters with its spaces but only nine without them, so its
        // refusal shows the minimum is counted on trimmed text.
        why.setText("   too short        ");
        report.findViewById(R.id.update).performClick();
        assertEquals("Minimum 20 characters reporting reason required.", ShadowToast.getTextOfLatestToast());
        // A refused reason leaves the dialog open for a second attempt.
        assertTrue(report.isShowing());

        why.setText(reason);
        report.findViewById(R.id.update).performClick();

        assertEquals("Thanks!  The offer has been reported for further review.", ShadowToast.getTextOfLatestToast());
        // nobody is signed in: the member has no name, id 0 and no address
        JSONObject mail = AppDriver.records("/emails", "body",
                "This member:  0  has reported this offer: " + OfferDetailsActivity.currentOffer.getName()
                        + " (OfferiaID:" + offerId + ")\n\nCustom message: " + reason, 1).get(0);
        // The record is looked up by its exact body, so the member part and the custom reason must
        // match the built string character for character.
        assertEquals("reports@support.example", mail.getString("recipients"));
    }
}
