/*
 * Tests joining and leaving a category-600 offer (a group or event) from the offer details screen,
 * with AppDriver standing in for the user and the backend. Each test stores an organizer account
 * and the group, starts the main activity, signs in and opens the offer by its name. It then taps
 * the rect2 view, which joins on one tap and leaves on the next. Results are read from the alert
 * or toast text, from AppDriver.participant, and, after a join, from the notice recorded at /send.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;

import cyralix.host.StartApp;
import cyralix.ridesofferia.R;
import cyralix.servo.offer2.Offer;
import cyralix.servo.participant.UserProfile;
import cyralix.sliding_drawer.MainActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 7: joining and leaving a group or event (category 600). */
@RunWith(RobolectricTestRunner.class)
public class GroupMembershipTest {

    /**
     * Runs after each test, so offers stored by one test are never listed or opened by the next.
     */
    @After
    public void deleteStoredOffers() {
        AppDriver.deleteStoredOffers();
    }

    @Test
    public void joiningTellsTheOrganizerAndLeavingRemovesTheMember() throws Exception {
        // The nanosecond suffix keeps account names, push tokens and the group title unique. This
        // way openOffer by name and records by to_reg_id only match this test's data.
        String unique = "group" + System.nanoTime();
        // The organizer's regId is the address of the join notice, checked below as to_reg_id.
        UserProfile organizer = AppDriver.account(new UserProfile().setName(unique + "@example.com").setRegId("reg-" + unique));
        // The creator is the organizer, not the account that signs in below, so the signed-in user
        // sees Join rather than an owner's screen.
        Offer club = AppDriver.storeOffer(new Offer().setName("Chess club " + unique).setCategory(600).setAmount(0f)
                .setCreator(organizer.getKey().getId()));
        MainActivity main = AppDriver.start();
        UserProfile me = AppDriver.signIn(main);
        OfferDetailsActivity offer = AppDriver.openOffer(main, club.getName());
        // The label lives on bidButton while the tap goes to rect2. The same Button is read again
        // after the join to see its text change.
        Button label = offer.findViewById(R.id.bidButton);
        assertEquals("Join", label.getText().toString().trim());

        AppDriver.tap(offer.findViewById(R.id.rect2));
        StartApp.settle();
        assertTrue(AppDriver.latestAlertMessage().startsWith("You've joined this group or event!"));
        assertNotNull(AppDriver.participant(club, me));
        // Reads the /send records addressed to the organizer. A single join must produce exactly
        // one notice, naming the group.
        List<JSONObject> messages = AppDriver.records("/send", "to_reg_id", "reg-" + unique, 1);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).getString("msg").contains("I joined your group or event: Chess club " + unique));
        // With the label now at Unjoin, the same rect2 tap below leaves instead of joining.
        assertEquals("Unjoin", label.getText().toString());

        AppDriver.tap(offer.findViewById(R.id.rect2));
        StartApp.settle();
        // Leaving is reported with a toast, while joining used an alert.
        assertEquals("You've left this group or event.", ShadowToast.getTextOfLatestToast());
        assertNull(AppDriver.participant(club, me));
    }

    @Test
    public void privateGroupIsJoinedOnlyWithItsPassword() throws Exception {
        String unique = "private" + System.nanoTime();
        // This organizer has no regId, because only the password gate is checked here, not the
        // notice.
        UserProfile organizer = AppDriver.account(new UserProfile().setName(unique + "@example.com"));
        // A password on the offer makes the tap open a password dialog instead of joining at once.
        Offer club = AppDriver.storeOffer(new Offer().setName("Book club " + unique).setCategory(600).setAmount(0f)
                .setPassword("OPEN SESAME").setCreator(organizer.getKey().getId()));
        MainActivity main = AppDriver.start();
        UserProfile me = AppDriver.signIn(main);
        OfferDetailsActivity offer = AppDriver.openOffer(main, club.getName());
        AppDriver.tap(offer.findViewById(R.id.rect2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // In this dialog the description field takes the password and the update view submits it.
        EditText password = dialog.findViewById(R.id.description);

        // A wrong password keeps the dialog open and adds no participant, so the user can retry in
        // the same dialog.
        password.setText("OPEN DOOR");
        dialog.findViewById(R.id.update).performClick();
        StartApp.settle();
        assertEquals("Wrong password!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(AppDriver.participant(club, me));

        // The right password padded with spaces is accepted, and the dialog closes.
        password.setText(" OPEN SESAME ");
        dialog.findViewById(R.id.update).performClick();
        StartApp.settle();
        assertFalse(dialog.isShowing());
        assertNotNull(AppDriver.participant(club, me));
    }

    @Test
    public void aMemberLeavesAFullGroupWhichTakesNoMoreMembers() throws Exception {
        String unique = "full" + System.nanoTime();
        UserProfile organizer = AppDriver.account(new UserProfile().setName(unique + "@example.com"));
        Offer choir = AppDriver.storeOffer(new Offer().setName("Choir " + unique).setCategory(600).setAmount(0f)
                .setCreator(organizer.getKey().getId()));
        // The loop runs for i from 1 to 18, so eighteen other accounts join by bidding 0.
        for (int i = 1; i < 19; i++) {
            AppDriver.bid(AppDriver.account(new UserProfile().setName(unique + "m" + i + "@example.com")), choir, 0f, false);
        }
        MainActivity main = AppDriver.start();
        UserProfile me = AppDriver.signIn(main);
        // The user joins through the backend rather than the screen, so only the leave goes
        // through the UI.
        AppDriver.bid(me, choir, 0f, false);

        // the 20th member leaves as any member does
        AppDriver.tap(AppDriver.openOffer(main, choir.getName()).findViewById(R.id.rect2));
        StartApp.settle();
        assertEquals("You've left this group or event.", ShadowToast.getTextOfLatestToast());
        assertNull(AppDriver.participant(choir, me));

        // Adding m19 brings the bids back to 19, the count the group had when the user was in it.
        // The user's rejoin is then refused with the 20-participant alert.
        AppDriver.bid(AppDriver.account(new UserProfile().setName(unique + "m19@example.com")), choir, 0f, false);
        // The refusal is read right after the tap, without settle.
        AppDriver.tap(AppDriver.openOffer(main, choir.getName()).findViewById(R.id.rect2));
        assertEquals("You cannot join this group or event anymore because it has reached its maximum capaciity of 20 participants.",
                AppDriver.latestAlertMessage());
        // The refused join leaves the user out of the group.
        assertNull(AppDriver.participant(choir, me));
    }
}
