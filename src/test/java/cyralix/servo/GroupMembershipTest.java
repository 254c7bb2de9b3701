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
import cyralix.sliding_drawer.MainActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 7: joining and leaving a group or event (category 600). */
@RunWith(RobolectricTestRunner.class)
public class GroupMembershipTest {

    @Test
    public void joiningTellsTheOrganizerAndLeavingRemovesTheMember() throws Exception {
        String unique = "group" + System.nanoTime();
        long organizer = AppDriver.createAccount(unique, "{}");
        long offerId = AppDriver.createOffer(organizer, "{\"name\":\"Chess club " + unique + "\",\"category\":600,\"amount\":0.0}");
        MainActivity main = AppDriver.start();
        long me = AppDriver.signIn(main).getKey().getId();
        OfferDetailsActivity offer = AppDriver.openOffer(main, "Chess club " + unique);
        Button label = offer.findViewById(R.id.bidButton);
        assertEquals("Join", label.getText().toString().trim());

        AppDriver.tap(offer.findViewById(R.id.rect2));
        StartApp.settle();
        assertTrue(AppDriver.latestAlertMessage().toString().startsWith("You've joined this group or event!"));
        assertNotNull(AppDriver.participant(offerId, me));
        List<JSONObject> messages = AppDriver.records(MyApplication.getServerUrl() + "/send", "to_reg_id", "reg-" + unique, 1);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).getString("msg").contains("I joined your group or event: Chess club " + unique));
        assertEquals("Unjoin", label.getText().toString());

        AppDriver.tap(offer.findViewById(R.id.rect2));
        StartApp.settle();
        assertEquals("You've left this group or event.", ShadowToast.getTextOfLatestToast());
        assertNull(AppDriver.participant(offerId, me));
    }

    @Test
    public void privateGroupIsJoinedOnlyWithItsPassword() throws Exception {
        String unique = "private" + System.nanoTime();
        long organizer = AppDriver.createAccount(unique, "{}");
        long offerId = AppDriver.createOffer(organizer,
                "{\"name\":\"Book club " + unique + "\",\"category\":600,\"amount\":0.0,\"password\":\"OPEN SESAME\"}");
        MainActivity main = AppDriver.start();
        long me = AppDriver.signIn(main).getKey().getId();
        OfferDetailsActivity offer = AppDriver.openOffer(main, "Book club " + unique);
        AppDriver.tap(offer.findViewById(R.id.rect2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText password = dialog.findViewById(R.id.description);

        password.setText("OPEN DOOR");
        dialog.findViewById(R.id.update).performClick();
        StartApp.settle();
        assertEquals("Wrong password!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(AppDriver.participant(offerId, me));

        password.setText(" OPEN SESAME ");
        dialog.findViewById(R.id.update).performClick();
        StartApp.settle();
        assertFalse(dialog.isShowing());
        assertNotNull(AppDriver.participant(offerId, me));
    }

    @Test
    public void groupOfTwentyTakesNoMoreMembers() throws Exception {
        String unique = "full" + System.nanoTime();
        long organizer = AppDriver.createAccount(unique, "{}");
        long offerId = AppDriver.createOffer(organizer, "{\"name\":\"Choir " + unique + "\",\"category\":600,\"amount\":0.0}");
        for (int i = 1; i < 20; i++) {
            long member = AppDriver.createAccount(unique + "m" + i, "{}");
            AppDriver.backend("POST", "/_ah/api/participationmapendpoint/v1/participationmap",
                    "{\"offer\":\"" + offerId + "\",\"account\":\"" + member + "\"}");
        }
        MainActivity main = AppDriver.start();
        long me = AppDriver.signIn(main).getKey().getId();
        OfferDetailsActivity offer = AppDriver.openOffer(main, "Choir " + unique);

        AppDriver.tap(offer.findViewById(R.id.rect2));
        assertEquals("You cannot join this group or event anymore because it has reached its maximum capaciity of 20 participants.",
                AppDriver.latestAlertMessage());
        assertNull(AppDriver.participant(offerId, me));
    }
}
