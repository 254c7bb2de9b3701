/*
 * Receives the result of a card token request. On error it shows the message and closes the
 * progress dialog. On success it stores the entered shipping address, billing address and billing
 * name on the current user, then saves and prepares the account. It then builds a Payment to the
 * seller from PayClickListener's data and hands it to PaymentTask, which later closes the progress
 * dialog.
 */
package cyralix.servo;

import android.app.ProgressDialog;
import android.util.Log;
import android.widget.Toast;

import cyralix.servo.payment.model.Payment;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.model.Token;

/**
 * Callback for the card token request started by PayClickListener.
 * On failure it shows the error; on success it saves the billing
 * details and submits the payment.
 */
class PaymentCallback implements ApiResultCallback<Token> {
    final PayClickListener payListener;
    final String billingName;
    final float payAmount;
    final ProgressDialog progressDialog;

    PaymentCallback(PayClickListener payListener, String billingName, float payAmount, ProgressDialog progressDialog) {
        this.payListener = payListener;
        this.billingName = billingName;
        this.payAmount = payAmount;
        this.progressDialog = progressDialog;
    }

    public void onError(Exception error) {
        Toast.makeText(this.payListener.offerDetails.activity,
                error.getLocalizedMessage(),
                Toast.LENGTH_LONG).show();

        progressDialog.dismiss();
    }

    public void onSuccess(Token token) {
        Log.i("Rou", "Token received");
        payListener.offerDetails.currentUser
                .setShippingAddress(payListener.shippingAddressField
                        .getText().toString());
        payListener.offerDetails.currentUser
                .setBillingAddress(payListener.billingAddressField
                        .getText().toString());
        payListener.offerDetails.currentUser.setBillingName(billingName);
        ServoUtils.saveAccount(payListener.offerDetails.prefs,
                payListener.offerDetails.currentUser);
        ServoUtils.prepareAccount(
                payListener.offerDetails.currentUser,
                payListener.offerDetails.activity
                        .getApplicationContext());

        String noteto = MyApplication.appName
                + " purchase: " + OfferDetailsActivity.currentOffer.getName()
                + " "
                + OfferDetailsActivity.currentOffer.getKey().getId();

        Payment payment = new Payment();
        payment.setCustomerEmail(payListener.offerDetails.accountEmail);
        payment.setCustomerName(payListener.offerDetails.userName);
        payment.setCustomerId(payListener.offerDetails.userId);
        payment.setDescription(noteto);
        // Both amounts become whole cents by multiplying by 100 and truncating, so 12.5 is sent as
        // 1250. salePrice is sent separately as the original amount.
        payment.setAmount((int) (payAmount * 100));
        payment.setOriginalAmount((int) (payListener.salePrice * 100));

        payment.setPayeeId(payListener.seller
                .getKey().getId());
        // The seller's getName value is used as the payee email, the same value PaymentTask later
        // uses as the seller's email recipient.
        payment.setPayeeEmail(payListener.seller.getName());
        payment.setPayeeName(payListener.seller.getCreatorName());
        payment.setTokenId(token.getId());
        // The progress dialog stays open here; PaymentTask dismisses it when the request finishes.
        new PaymentTask(PaymentCallback.this).execute(payment);
    }
}
