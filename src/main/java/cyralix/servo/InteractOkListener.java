/*
 * Carries out the option chosen in the interact dialog when its Ok button is pressed. The
 * constructor receives the dialog's views and the tapped participant from
 * ParticipantClickListener. onClick then checks the radio buttons in a fixed order: view profile,
 * select bidder, contact, rate, pay through an external payment intent, and pay in the app.
 * Selecting and rating write ParticipationMap records through ServoUtils.addParticipation. Contact
 * hands off to MessageClickListener or SmsClickListener, and the pay options start a payment
 * intent or the screen's pay dialog. The offer acted on is read from the static
 * OfferDetailsActivity.currentOffer.
 */
package cyralix.servo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.Toast;

/**
 * Click listener for interact ok button in the interact dialog.
 * Manages all the functions associated with the interact button,
 * such as contact, selecting/updating bidder, and rating.
 */
class InteractOkListener implements View.OnClickListener {
    /**
     * Package-visible because MessageClickListener and SmsClickListener reach the screen and the
     * participant through this listener.
     */
    final ParticipantClickListener parentListener;
    private final EditText descriptionField;
    private final EditText totalAmountField;
    private final RadioButton viewProfileButton;
    final cyralix.servo.participant.UserProfile participant;
    private final RadioButton bidderButton;
    private final Dialog dialog;
    private final RadioButton contactButton;
    private final RadioButton rateButton;
    private final RatingBar ratingBar;
    private final EditText notesField;
    private final RadioButton payButton;
    private final RadioButton payButtonOfferia;

    InteractOkListener(ParticipantClickListener parentListener, EditText descriptionField, EditText totalAmountField, RadioButton viewProfileButton, cyralix.servo.participant.UserProfile participant, RadioButton bidderButton, Dialog dialog, RadioButton contactButton, RadioButton rateButton, RatingBar ratingBar, EditText notesField, RadioButton payButton, RadioButton payButtonOfferia) {
        this.parentListener = parentListener;
        this.descriptionField = descriptionField;
        this.totalAmountField = totalAmountField;
        this.viewProfileButton = viewProfileButton;
        this.participant = participant;
        this.bidderButton = bidderButton;
        this.dialog = dialog;
        this.contactButton = contactButton;
        this.rateButton = rateButton;
        this.ratingBar = ratingBar;
        this.notesField = notesField;
        this.payButton = payButton;
        this.payButtonOfferia = payButtonOfferia;
    }

    /**
     * The view-profile and bidder branches do not return, so the later checks still run after
     * them. The contact, rate and external pay branches return once handled. When no button is
     * checked, no branch runs.
     */
    public void onClick(View v) {
        this.parentListener.offerDetails.clearInput(descriptionField);
        String description = descriptionField.getText().toString()
                .trim();
        try {
            String totalAmountText = totalAmountField.getText()
                    .toString();
            NumberParser.parse(totalAmountText);
        } catch (Exception ex) {
            Log.e("Convert numbers updateParticipant",
                    "Exception thrown: " + ex.toString());
        }
        // Saves the tapped participant as the other person before asking the screen to show that
        // person's other offers. This branch does not dismiss the dialog.
        if (viewProfileButton.isChecked()) {
            this.parentListener.offerDetails.saveOtherPerson(participant);
            this.parentListener.offerDetails.showOtherOffersClicked(v);
        }
        if (bidderButton.isChecked()) {
            // Selecting a bidder writes a record for the participant on the current offer, created
            // by the current user, with ticket 0 and both SMS and selected set to true. It copies
            // the participant's dollar value and paid amount.
            cyralix.servo.participation.model.ParticipationMap party = new cyralix.servo.participation.model.ParticipationMap();
            party.setCreator(parentListener.offerDetails.userId);
            party.setAccount(
                    participant.getKey().getId());
            party.setTicket(0l);
            party.setOffer(OfferDetailsActivity.currentOffer.getKey().getId());
            party.setDollarValue(participant.getDollarValue());
            party.setPaidAmount(participant.getPaidAmount());
            party.setSendSms(true);
            party.setSelected(true);
            ServoUtils.addParticipation(party);
            // The list is refreshed right after the write, but the toast still tells the user a
            // manual refresh may be needed.
            parentListener.offerDetails.refreshParticipants();
            Toast.makeText(
                    parentListener.offerDetails,
                    "Bidder selected!  You may need to refresh the participants list.",
                    Toast.LENGTH_LONG).show();
            dialog.dismiss();
        }
        if (contactButton.isChecked()) {
            // The choice between SMS and in-app message is offered only when the participant
            // allows SMS and has a non-empty phone. In every other case the message dialog opens
            // directly.
            if (participant.getSendSms()) {
                if (participant.getPhone() != null
                        && !participant.getPhone().isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            parentListener.offerDetails.activity);
                    builder
                            .setTitle("Contact Participant")
                            .setMessage(
                                    "How would you like to contact this participant?")
                            .setNeutralButton("Via Message",
                                    new MessageClickListener(InteractOkListener.this))
                            .setNegativeButton("Via SMS", new SmsClickListener(InteractOkListener.this))
                            .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int index) {
                                }
                            }).show();
                } else {
                    parentListener.offerDetails.showMessageDialog(participant);
                }
            } else {
                parentListener.offerDetails.showMessageDialog(participant);
            }
            // The interact dialog is dismissed right after the contact alert is shown, so the
            // alert remains on screen on its own.
            dialog.dismiss();
            return;
        }
        if (rateButton.isChecked()) {
            // Rating checks run in order: a zero rating, then a trimmed review of 5 characters or
            // fewer, then one over 120. Each failure shows a toast and returns with the dialog
            // still open. For example, a 6-character review passes, while a 121-character one is
            // rejected with "Currently 121".
            if (ratingBar.getRating() == 0) {
                Toast.makeText(this.parentListener.offerDetails.activity,
                        "Please select a rating first!",
                        Toast.LENGTH_LONG).show();
                return;
            }

            String notes = notesField.getText().toString().trim();
            if (notes.length() <= 5) {
                Toast.makeText(this.parentListener.offerDetails.activity,
                        "Review too short!", Toast.LENGTH_LONG).show();
                return;
            } else if (notes.length() > 120) {
                Toast.makeText(
                        this.parentListener.offerDetails.activity,
                        "Review can be " + "120 characters maximum.\n" + "Currently " + notes.length(), Toast.LENGTH_LONG)
                        .show();
                return;
            }

            // Two records are written. The first goes on the rated participant's account with the
            // rating and the prefixed review, keeping that participant's selected flag. The second
            // goes on the rater's own account, is marked selected and stamps the date the review
            // was left.
            cyralix.servo.participation.model.ParticipationMap reviewRecord = new cyralix.servo.participation.model.ParticipationMap();
            reviewRecord.setCreator(this.parentListener.offerDetails.userId);
            reviewRecord.setAccount(
                    participant.getKey().getId());
            reviewRecord.setTicket(0l);
            reviewRecord.setOffer(OfferDetailsActivity.currentOffer.getKey().getId());
            reviewRecord.setDollarValue(participant.getDollarValue());
            reviewRecord.setPaidAmount(participant.getPaidAmount());
            reviewRecord.setSendSms(false);
            reviewRecord.setSelected(participant.getSelected());
            reviewRecord.setRating(ratingBar.getRating());
            // The reviewer-name prefix is added after the length checks, so the stored text can be
            // longer than the 120 characters checked above.
            notes = "Review left by "
                    + this.parentListener.offerDetails.userName
                    + ": "
                    + notes;
            reviewRecord.setReview(notes);
            ServoUtils.addParticipation(reviewRecord);

            reviewRecord = new cyralix.servo.participation.model.ParticipationMap();
            reviewRecord.setCreator(this.parentListener.offerDetails.userId);
            reviewRecord.setAccount(
                    this.parentListener.offerDetails.userId);
            reviewRecord.setTicket(0l);
            reviewRecord.setOffer(OfferDetailsActivity.currentOffer.getKey().getId());
            reviewRecord.setSendSms(false);
            reviewRecord.setSelected(true);
            reviewRecord.setDateLeftReview(ServoUtils.currentTimestamp());
            ServoUtils.addParticipation(reviewRecord);

            // Updates the participant profile in place: the count goes up by one, the latest
            // rating is stored and the cumulative total grows by this rating. For example, count 1
            // with total 4 plus a rating of 5 gives count 2 and total 9. The profile then goes to
            // ServoUtils.prepareAccount.
            participant.setNumRatings(participant.getNumRatings() + 1);
            participant.setRating(ratingBar.getRating());
            participant
                    .setCumRatings(participant.getCumRatings() + ratingBar.getRating());
            ServoUtils.prepareAccount(participant,
                    parentListener.offerDetails.activity.getApplicationContext());

            parentListener.offerDetails.refreshParticipants();

            Toast.makeText(
                    parentListener.offerDetails,
                    "Thank you for your feedback!",
                    Toast.LENGTH_LONG).show();
            dialog.dismiss();
            return;
        }
        if (payButton.isChecked()) {
            // The greeting names the participant's creator name, the app name and the offer name.
            // It is cut to its first 160 characters when longer.
            String payNote = "Hi "
                    + participant.getCreatorName()
                    + ", "
                    + "below is the amount of the "
                    + MyApplication.appName
                    + " offer: "
                    + OfferDetailsActivity.currentOffer.getName();
            if (payNote.length() > 160) {
                payNote = payNote.substring(0, 160);
            }
            // The amount starts as the current user's own participation dollar value. When the
            // tapped participant is selected, that participant's dollar value is used instead.
            float amountToPay = parentListener.offerDetails
                    .findParticipantById(parentListener.offerDetails.userId)
                    .getDollarValue().floatValue();
            if (participant.getSelected()) {
                amountToPay = participant.getDollarValue().floatValue();
            }
            // Formats the amount with two decimals, so 12.5 becomes "12.50".
            String amount = String.format("%.2f", amountToPay);
            String action = "pay";
            // The action is "charge" when the current user created the offer and "pay" otherwise.
            if (parentListener.offerDetails.userId.equals(OfferDetailsActivity.currentOffer
                    .getCreator())) {
                action = "charge";
            }
            String appId = "YOUR_APP_ID";
            String appName = "Restaurant Easy Pay";
            Intent payIntent = SignedRequestParser.createPaymentIntent(
                    appId, appName,
                    participant.getName(), amount, payNote,
                    action);
            // The result returns to the screen's onActivityResult under request code 103.
            parentListener.offerDetails.startActivityForResult(payIntent,
                    103);
            dialog.dismiss();
            return;
        }
        if (payButtonOfferia.isChecked()) {
            // Uses the user's own dollar value unless the screen is seeking services, in which
            // case it takes the tapped participant's value. showPayDialog then carries on with
            // that amount and participant.
            float amountToPay = parentListener.offerDetails
                    .findParticipantById(parentListener.offerDetails.userId)
                    .getDollarValue().floatValue();
            if (parentListener.offerDetails.isSeekingServices()) {
                amountToPay = participant.getDollarValue().floatValue();
            }
            parentListener.offerDetails.showPayDialog(amountToPay, participant);
            dialog.dismiss();
        }
    }
}
