/*
 * Handles the "Via SMS" choice of the contact alert from InteractOkListener. It opens the device's
 * messaging app addressed to the participant's phone, with a body that names the current offer.
 */
package cyralix.servo;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

class SmsClickListener implements DialogInterface.OnClickListener {
    final InteractOkListener okListener;

    SmsClickListener(InteractOkListener listener) {
        okListener = listener;
    }

    public void onClick(DialogInterface dialog, int index) {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setType("vnd.android-dir/mms-sms");
        smsIntent.putExtra("address",
                okListener.participant.getPhone());
        smsIntent.putExtra("sms_body", "Regarding Your "
                + MyApplication.appName + " Bid/Offer: "
                + OfferDetailsActivity.currentOffer.getName() + " ");
        // If no app handles this intent, startActivity throws ActivityNotFoundException. It is
        // caught and shown as a toast instead of ending the screen.
        try {
            okListener.parentListener.offerDetails.startActivity(smsIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(okListener.parentListener.offerDetails.activity,
                    "There are no SMS clients installed.", Toast.LENGTH_LONG)
                    .show();
        }
    }
}
