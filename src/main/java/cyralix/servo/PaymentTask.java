/*
 * Sends a Payment to the payment API endpoint off the main thread and reports the outcome back on
 * it. doInBackground builds an endpoint client with the Android HTTP transport and Jackson JSON,
 * configures it through ApiInitializer and executes processPayment. Any exception becomes a null
 * result. onPostExecute tells declines apart from other failures. On success it emails the seller,
 * an internal payments recipient and the buyer, messages the seller and closes the pay dialog. The
 * progress dialog is dismissed on every path.
 */
package cyralix.servo;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import cyralix.servo.payment.PaymentApiEndpoint;
import cyralix.servo.payment.model.Payment;

class PaymentTask extends AsyncTask<Payment, Void, Payment> {
    private final PaymentCallback callback;

    PaymentTask(PaymentCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Payment doInBackground(Payment... params) {
        // Only the first Payment passed to execute is processed.
        Payment p = params[0];
        PaymentApiEndpoint.Builder builder = new PaymentApiEndpoint.Builder(
                com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                new com.google.api.client.json.jackson2.JacksonFactory(), ApiTransport.create());
        ApiInitializer.configure(builder);
        builder.setApplicationName(MyApplication.appName);
        PaymentApiEndpoint apiService = builder.build();
        try {
            PaymentApiEndpoint.ProcessPayment cmd = apiService.processPayment(p);
            // Asks for compact JSON. The Payment returned by the endpoint replaces the one that
            // was sent.
            cmd.setPrettyPrint(Boolean.FALSE);
            p = cmd.execute();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure becomes null, which onPostExecute reports as a failed order.
            p = null;
        }
        return p;
    }

    @Override
    protected void onPostExecute(Payment result) {
        Log.i("Rou", "Purchase result: " + result);
        // Null or any status other than SUCCESS counts as a failure. DECLINED gets the
        // card-declined message, and every other case gets the generic one.
        if (result == null || !result.getStatus().equals("SUCCESS")) {
            Log.e("Rou", "Payment status: " + (result != null ? result.getStatus() : null));
            if (result == null
                    || !result.getStatus().equals("DECLINED")) {
                Toast.makeText(this.callback.payListener.offerDetails.activity,
                        "Sorry, your order has failed.",
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this.callback.payListener.offerDetails.activity,
                        "Sorry, your credit card payment has been declined or the provided information was incorrect.",
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // The seller's email shows salePrice, while the buyer's email shows payAmount, the
            // amount actually charged.
            String body = callback.payListener.offerDetails.userName
                    + " paid for the offer: "
                    + OfferDetailsActivity.currentOffer.getName()
                    + " (OfferiaID:" + OfferDetailsActivity.currentOffer.getKey().getId()
                    + ") with the amount: $"
                    + String.format("%.2f", callback.payListener.salePrice)
                    + ".  You should see it deposited in your linked bank account within "
                    + "5 business days.\n\nShipping address: "
                    + callback.payListener.offerDetails.currentUser
                    .getShippingAddress();
            // The seller's getName value is the recipient of this email.
            callback.payListener.offerDetails.sendEmail(
                    body,
                    callback.payListener.seller.getName());

            // A second copy goes to a fixed internal recipient, prefixed with the seller's names
            // and the raw, unformatted payAmount.
            callback.payListener.offerDetails
                    .sendEmail(
                            "Seller: "
                                    + callback.payListener.seller.getCreatorName()
                                    + " ("
                                    + callback.payListener.seller.getName()
                                    + ") totalAmount paid: "
                                    + callback.payAmount + "\n"
                                    + body,
                            "payments@vendor.example");
            callback.payListener.offerDetails.
                    sendEmail(
                            "Hi "
                                    + callback.payListener.offerDetails.userName
                                    + ", you successfully paid $"
                                    + String.format("%.2f", callback.payAmount)
                                    + " for the offer: "
                                    + OfferDetailsActivity.currentOffer.getName()
                                    + ".  You should see it on "
                                    + "your card statement as "
                                    + MyApplication.appName
                                    + " purchase.",
                            callback.payListener.offerDetails.accountEmail);

            // Also sends the body as an in-app message from the current user to the seller, tagged
            // with the offer id.
            MessageSender.sendMessage(body,
                    "",
                    callback.payListener.offerDetails.currentUser,
                    callback.payListener.seller, OfferDetailsActivity.currentOffer.getKey().getId());
            Toast.makeText(
                    callback.payListener.offerDetails.activity,
                    ""
                            + "Your order has been placed and charged to your card!",
                    Toast.LENGTH_LONG).show();
            // Only a success closes the pay dialog; after a failure it stays open.
            callback.payListener.dialog.dismiss();
        }
        // Runs on both the success and failure paths, so the progress dialog opened before the
        // token request closes once the task finishes.
        callback.progressDialog.dismiss();
    }
}
