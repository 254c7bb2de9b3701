/*
 * onClick checks the card from the CardInputWidget, reads the billing name and the total, shows a
 * progress dialog and passes all of these to Stripe's createToken. The answer comes later in
 * PaymentCallback. That callback gets this listener itself, so it can reach the seller, the sale
 * price, the address fields and the dialog.
 */
package cyralix.servo;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.stripe.android.Stripe;
import com.stripe.android.model.Card;
import com.stripe.android.view.CardInputWidget;

import cyralix.ridesofferia.R;
import cyralix.servo.participant.UserProfile;

/**
 * Click listener of the Pay button in the credit card dialog: checks the card, then asks Stripe
 * for a card token; PaymentCallback takes the answer.
 */
class PayClickListener implements View.OnClickListener {
    final OfferDetailsActivity offerDetails;
    private final EditText descriptionField;
    private final EditText nameField;
    private final CardInputWidget card;
    private final EditText totalField;
    final EditText shippingAddressField;
    final EditText billingAddressField;
    /** The sale price, which the seller receives; the total charged adds the fee. */
    final float salePrice;
    final UserProfile seller;
    final Dialog dialog;

    PayClickListener(OfferDetailsActivity offerDetails, EditText descriptionField, EditText nameField,
                     CardInputWidget card, EditText totalField, EditText shippingAddressField,
                     EditText billingAddressField, float salePrice, UserProfile seller, Dialog dialog) {
        this.offerDetails = offerDetails;
        this.descriptionField = descriptionField;
        this.nameField = nameField;
        this.card = card;
        this.totalField = totalField;
        this.shippingAddressField = shippingAddressField;
        this.billingAddressField = billingAddressField;
        this.salePrice = salePrice;
        this.seller = seller;
        this.dialog = dialog;
    }

    public void onClick(View v) {
        Card cardToSave = card.getCard();
        // A null card (the widget could not build one) and a card that fails validateCard both
        // stop here, before any dialog opens or any request is made.
        if (cardToSave == null || !cardToSave.validateCard()) {
            Toast.makeText(offerDetails.activity, "Invalid card data!", Toast.LENGTH_LONG).show();
            return;
        }
        String billingName = nameField.getText().toString();
        // The total is read as shown, so "$1,200.00" gives 1200; text that parse cannot read
        // throws NumberFormatException out of onClick before the progress dialog appears.
        float payAmount = NumberParser.parse(totalField.getText().toString());

        // The four-argument show makes an indeterminate dialog that the user cannot cancel.
        ProgressDialog progressDialog = ProgressDialog.show(offerDetails.activity, "",
                offerDetails.getString(R.string.processing_payment), true);
        // The progress dialog goes to the callback so it can be closed once Stripe answers.
        new Stripe(offerDetails.activity, offerDetails.getString(R.string.stripe_publishable_key))
                .createToken(cardToSave, new PaymentCallback(this, billingName, payAmount, progressDialog));
    }
}
