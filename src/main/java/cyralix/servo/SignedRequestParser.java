package cyralix.servo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Pays or charges through a person-to-person pay app by app switch: the pay intent opens the pay
 * app, which answers the activity result with a signed request
 * "<base64url signature>.<base64url JSON payload>", signed with HMAC-SHA256 and the app secret.
 */
public class SignedRequestParser {

    private static final String PAY_URI = "venmosdk://paycharge";

    /**
     * True when an app that handles the pay intent is installed.
     */
    public static boolean isPaymentAvailable(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PAY_URI));
        // MATCH_DEFAULT_ONLY counts only activities that can take this implicit intent as
        // startActivity would send it.
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * The intent that opens the pay app on a payment ("pay") or a charge ("charge") of the amount
     * to the recipient, with a note.
     */
    public static Intent createPaymentIntent(String appId, String appName, String recipient, String amount,
                                             String note, String action) {
        // Each value is encoded by the builder, so spaces or "&" in the note stay inside it.
        Uri uri = Uri.parse(PAY_URI).buildUpon()
                .appendQueryParameter("txn", action)
                .appendQueryParameter("recipients", recipient)
                .appendQueryParameter("amount", amount)
                .appendQueryParameter("note", note)
                .appendQueryParameter("app_id", appId)
                .appendQueryParameter("app_name", appName)
                .build();
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Checks the signature of the pay app's answer with the secret and reads the payment's
     * outcome from it. An answer that is not signed with the secret, or cannot be read, gives a
     * failed result (status "0").
     */
    public SignedRequestResult parse(String signedRequest, String secret) {
        try {
            // The split happens at the first dot only. With no dot, parts[1] throws, which gives a
            // failed result.
            String[] parts = signedRequest.split("\\.", 2);
            byte[] signature = Base64.decode(parts[0], Base64.URL_SAFE);
            Mac mac = Mac.getInstance("HmacSHA256");
            // A null secret throws here and also gives a failed result.
            mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
            // The signature covers the payload as sent, still base64url-encoded, not the decoded
            // JSON.
            byte[] expected = mac.doFinal(parts[1].getBytes("UTF-8"));
            // isEqual also returns false when the two arrays differ in length.
            if (!MessageDigest.isEqual(signature, expected)) {
                return new SignedRequestResult("0", null, "Invalid signature");
            }
            // The payload is decoded only after the signature matched. trim lets leading
            // whitespace pass the list check.
            String json = new String(Base64.decode(parts[1], Base64.URL_SAFE), "UTF-8").trim();
            // The pay app sends a list holding one transaction.
            JSONObject payload = json.startsWith("[") ? new JSONArray(json).getJSONObject(0) : new JSONObject(json);
            // A missing "success" reads as "0", a failed payment. payment_id and note may be null.
            return new SignedRequestResult(payload.optString("success", "0"),
                    payload.optString("payment_id", null), payload.optString("note", null));
        } catch (Exception e) {
            // Any decoding, key or JSON error also reads as failed, with the exception text as the
            // message.
            return new SignedRequestResult("0", null, e.toString());
        }
    }

    /**
     * The outcome of a payment: status "1" when it went through, the payment's id as its details,
     * and its note as the message.
     */
    public static class SignedRequestResult {
        private final String status;
        private final String details;
        private final String message;

        SignedRequestResult(String status, String details, String message) {
            this.status = status;
            this.details = details;
            this.message = message;
        }

        public String getStatus() {
            return status;
        }

        public String getDetails() {
            return details;
        }

        public String getMessage() {
            return message;
        }
    }
}
