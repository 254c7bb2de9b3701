/*
 * Reacts to a tap on a row of the participants list in OfferDetailsActivity. It resolves the
 * tapped participant and runs access checks. Each check may stop with a sign-in prompt, an alert
 * or a toast, or hand off to contactParticipant. Otherwise it builds the interact dialog from the
 * custom_dialog layout. Which options are shown or enabled depends on several things: whether the
 * tapped participant and the current user are selected, whether the user created the offer, the
 * offer type, payment availability and whether a review is due. The Ok and Cancel buttons get
 * InteractOkListener and CancelClickListener, which act on the same views.
 */
package cyralix.servo;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

import cyralix.ridesofferia.R;
import cyralix.sliding_drawer.MainActivity;

/**
 * Click listener for participant items in list view.
 * Shows interact options for the selected participant.
 * Manages enabling or disabling of rate and pay functions.
 */
class ParticipantClickListener implements AdapterView.OnItemClickListener {
    /**
     * Package-visible so the dialog listeners can reach the screen's user data, participants and
     * helper methods.
     */
    final OfferDetailsActivity offerDetails;

    ParticipantClickListener(OfferDetailsActivity offerDetails) {
        this.offerDetails = offerDetails;
    }

    /**
     * Runs a chain of early-return checks first, then builds and shows the interact dialog. The
     * participant is looked up by the row id, not by the position.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The row id, cast to int, indexes offerDetails.participants. The position is only logged.
        cyralix.servo.participant.UserProfile participant =
                (cyralix.servo.participant.UserProfile) offerDetails.participants.get((int) id);
        Log.i("Rou", "Class name = " + view.getViewTreeObserver().getClass().getName());
        Log.i("Rou", "participantsListClickListener: position=" + position + " id=" + id);
        // Users without an account are asked to sign in, and no dialog is built.
        if (offerDetails.hasNoAccount()) {
            offerDetails.showSignInPrompt(
                    "Please sign in to participate.  Would "
                            + "you like to sign in now?");
            return;
        }

        // Tapping one's own row only shows a toast.
        if (offerDetails.userId.equals(participant.getKey()
                .getId())) {
            Toast.makeText(offerDetails.activity,
                    "You cannot contact yourself!", Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // A non-participant may only reach the offer creator. Tapping anyone else shows a warning
        // whose text is the group message when the category is 600 and the sale message otherwise.
        if (!offerDetails.isParticipant()
                && !participant.getKey().getId()
                .equals(OfferDetailsActivity.currentOffer.getCreator())) {
            String groupMessage = "You are not a participant on this group or event.  "
                    + "You can join to participate.  "
                    + "You can also contact the group creator.";
            String saleMessage = "You are not a participant on this offer.  "
                    + "Place a bid to participate!  You can only contact the offer creator.";
            String message = OfferDetailsActivity.currentOffer.getCategory()
                    .intValue() == 600 ? groupMessage
                    : saleMessage;
            offerDetails.showAlert(
                    offerDetails.getString(R.string.warning), message);
            return;
        }

        // For category 600, any tap that gets past the checks above goes straight to
        // contactParticipant, and no dialog is built.
        if (OfferDetailsActivity.currentOffer.getCategory().intValue() == 600) {
            offerDetails.contactParticipant(participant);
            return;
        }

        // This block handles when userId is not the creator of the offer,
        // and they tried to contact the creator of the offer.
        if ((offerDetails.findParticipantById(offerDetails.userId) == null || !offerDetails
                .findParticipantById(offerDetails.userId)
                .getSelected())
                && participant.getKey().getId()
                .equals(OfferDetailsActivity.currentOffer.getCreator())) {
            offerDetails.contactParticipant(participant);
            return;
        }

        // If user is not original offer creator and they are contacting a non-creator.
        if (!offerDetails.userId.equals(OfferDetailsActivity.currentOffer
                .getCreator())
                && offerDetails
                .findParticipantById(offerDetails.userId)
                .getSelected()
                && !participant.getKey().getId()
                .equals(OfferDetailsActivity.currentOffer.getCreator())) {
            Toast.makeText(offerDetails.activity,
                    "You can only contact the offer creator.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // If non-creator contacting a non-creator
        if (!offerDetails.userId.equals(OfferDetailsActivity.currentOffer
                .getCreator())
                && !offerDetails
                .findParticipantById(offerDetails.userId)
                .getSelected()) {
            String message = "Only the offer creator can contact participants and choose the winning bidder.";
            offerDetails.showAlert(
                    offerDetails.getString(R.string.warning), message);
            return;
        }

        // Only two cases reach this point: the user created the offer and tapped another
        // participant, or a selected non-creator tapped the creator.
        Dialog dialog = new AppCompatDialog(view.getContext());
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setTitle("Interact");

        TextView title = (TextView) dialog.findViewById(R.id.title);
        MainActivity.centerTitle(title);

        TextView warningText = (TextView) dialog
                .findViewById(R.id.textViewWarning);
        warningText.setText("");

        TextView textView = (TextView) dialog.findViewById(R.id.textView1);
        textView.setText("You can do one of the following options:");
        TextView textView2 = (TextView) dialog.findViewById(R.id.textView2);
        textView2
                .setText("How much would you like to pay to the table lead now?  You can pay up to $150.00 per transaction.");
        textView2.setVisibility(View.GONE);
        TextView textView3 = (TextView) dialog.findViewById(R.id.textView3);
        textView3.setVisibility(View.GONE);
        final EditText descriptionField = (EditText) dialog
                .findViewById(R.id.description);
        descriptionField.setEnabled(false);
        descriptionField.setVisibility(View.GONE);
        // The hidden, disabled description field is filled from the offer creator's participant
        // record. Both dialog listeners pass this field to clearInput.
        descriptionField.setText(offerDetails
                .findParticipantById(OfferDetailsActivity.currentOffer.getCreator())
                .getPayPal());
        final EditText notesField = (EditText) dialog
                .findViewById(R.id.notes);
        notesField.setHint("Enter your review here (up to 120 characters)");
        notesField.setVisibility(EditText.VISIBLE);
        EditText totalAmountField = (EditText) dialog
                .findViewById(R.id.totalAmount);
        totalAmountField.setVisibility(View.GONE);
        EditText paidAmountField = (EditText) dialog
                .findViewById(R.id.paidAmount);
        paidAmountField
                .setVisibility(View.GONE);
        RadioGroup radioGroup = (RadioGroup) dialog
                .findViewById(R.id.radioGroup1);
        radioGroup.setVisibility(RadioGroup.VISIBLE);
        // Starts with no option checked, so pressing Ok before choosing runs none of
        // InteractOkListener's option branches.
        radioGroup.clearCheck();
        final RatingBar ratingBar = (RatingBar) dialog
                .findViewById(R.id.ratingBar1);
        // Tints the progress layer, at index 2 of the rating bar's LayerDrawable, yellow. If the
        // drawable has no such layer or is not a LayerDrawable, the exception is printed and the
        // default look is kept.
        try {
            LayerDrawable stars = (LayerDrawable) ratingBar
                    .getProgressDrawable();
            stars.getDrawable(2).setColorFilter(Color.YELLOW,
                    PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ratingBar.setVisibility(RatingBar.VISIBLE);

        RadioButton viewProfileButton = (RadioButton) dialog
                .findViewById(R.id.radioViewProfile);
        RadioButton bidderButton = (RadioButton) dialog
                .findViewById(R.id.radio0);
        RadioButton contactButton = (RadioButton) dialog
                .findViewById(R.id.radio1);
        RadioButton rateButton = (RadioButton) dialog
                .findViewById(R.id.radio2);
        RadioButton payButton = (RadioButton) dialog
                .findViewById(R.id.radio3);
        RadioButton payButtonOfferia = (RadioButton) dialog
                .findViewById(R.id.radio4);

        // The rating bar and notes start disabled in both cases; only the rate option's click
        // listener below enables them. A selected participant hides the select-bidder option and
        // allows rating. An unselected one allows selecting but not rating.
        if (participant.getSelected()) {
            ratingBar.setEnabled(false);
            notesField.setEnabled(false);
            bidderButton.setVisibility(View.GONE);
            rateButton.setEnabled(true);
        } else {
            ratingBar.setEnabled(false);
            notesField.setEnabled(false);
            bidderButton.setEnabled(true);
            rateButton.setEnabled(false);
        }

        // Makes the view-profile option visible for the offer creator.
        if (offerDetails.userId.equals(OfferDetailsActivity.currentOffer.getCreator())) {
            viewProfileButton.setVisibility(View.VISIBLE);
        }

        // The offer creator cannot use the external pay option on a participant who is not
        // selected.
        if (offerDetails.userId.equals(OfferDetailsActivity.currentOffer.getCreator())) {
            if (!participant.getSelected()) {
                payButton.setEnabled(false);
            }
        }

        // The external pay option is hidden when SignedRequestParser reports payment unavailable,
        // regardless of what was set above.
        if (!SignedRequestParser.isPaymentAvailable(offerDetails.getBaseContext())) {
            payButton.setVisibility(Button.GONE);
        }

        // A selected user tapping the creator gets the in-app pay option for bid-type offers or
        // offers providing services. If the creator has no bank account token, the option stays
        // visible but disabled, with a label explaining why.
        if (participant.getKey().getId()
                .equals(OfferDetailsActivity.currentOffer.getCreator())) {
            if (offerDetails
                    .findParticipantById(offerDetails.userId)
                    .getSelected()) {
                if (offerDetails.isBidType() || offerDetails.isProvidingServices()) {
                    payButtonOfferia.setVisibility(Button.VISIBLE);

                    if (!ServoUtils.isNullOrEmpty(
                            participant.getPlaidBankAccountToken())) {

                        Log.i("Rou", "getPlaidBankAccountToken set");
                    } else {
                        payButtonOfferia
                                .setText("Pay via Offeria unavailable (seller bank account not set up)");
                        payButtonOfferia.setEnabled(false);
                    }
                }
            }
        }

        // The creator gets the same option for a selected participant on offers seeking services.
        // It is checked against that participant's token.
        if (offerDetails.userId.equals(OfferDetailsActivity.currentOffer.getCreator())) {
            if (participant.getSelected() && offerDetails.isSeekingServices()) {
                payButtonOfferia.setVisibility(Button.VISIBLE);
                if (!ServoUtils.isNullOrEmpty(
                        participant.getPlaidBankAccountToken())) {

                    Log.i("Rou", "getPlaidBankAccountToken set");
                } else {
                    payButtonOfferia
                            .setText("Pay via Offeria unavailable (service provider bank account not set up)");
                    payButtonOfferia.setEnabled(false);
                }
            }
        }

        // When the current user is selected, rating is allowed and the labels point at the offer
        // creator. This overrides the earlier settings made for unselected participants.
        if (offerDetails
                .findParticipantById(offerDetails.userId)
                .getSelected()) {
            ratingBar.setEnabled(false);
            notesField.setEnabled(false);
            rateButton.setEnabled(true);
            bidderButton.setVisibility(View.GONE);
            contactButton.setText("Contact the offer creator");
            rateButton.setText("Rate the offer creator");
        }

        // Applied after the blocks above, so rating stays off whenever no review is needed from
        // this user, whatever they enabled.
        if (!offerDetails.reviewIsNeededByMe()) {
            ratingBar.setEnabled(false);
            notesField.setEnabled(false);
            rateButton.setEnabled(false);
        }

        // These listeners only toggle the rating bar and notes. The rate option enables both, and
        // every other option disables them again.
        viewProfileButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ratingBar.setEnabled(false);
                notesField.setEnabled(false);

            }
        });

        bidderButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ratingBar.setEnabled(false);
                notesField.setEnabled(false);
            }
        });

        contactButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ratingBar.setEnabled(false);
                notesField.setEnabled(false);
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ratingBar.setEnabled(true);
                notesField.setEnabled(true);
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ratingBar.setEnabled(false);
                notesField.setEnabled(false);
            }
        });

        payButtonOfferia.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ratingBar.setEnabled(false);
                notesField.setEnabled(false);
            }
        });

        Button updateButton = (Button) dialog.findViewById(R.id.update);
        updateButton.setText("Ok");
        Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
        // The dialog is shown only while the activity exists and is not finishing, since showing a
        // window for a finishing activity can fail. The button listeners are attached afterwards
        // in either case.
        if (this.offerDetails.activity != null
                && !this.offerDetails.activity.isFinishing()) {
            dialog.show();
        }
        // InteractOkListener receives the same view instances configured above, so it reads the
        // user's choice and inputs from them when Ok is pressed.
        updateButton.setOnClickListener(new InteractOkListener(this,
                descriptionField, totalAmountField, viewProfileButton,
                participant, bidderButton, dialog, contactButton,
                rateButton, ratingBar, notesField, payButton,
                payButtonOfferia));

        cancelButton.setOnClickListener(new CancelClickListener(this,
                descriptionField, dialog));
    }
}
