package cyralix.servo;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.Log;

import cyralix.servo.participant.UserProfile;
import cyralix.sliding_drawer.MainActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Sends chat messages to the server and stores completed outgoing messages locally. Image chunks
 * are collected across calls in one static buffer, so only one image transfer can be in progress
 * at a time.
 */
public final class MessageSender {

	// collects the image chunks of a transfer until the last chunk arrives
	static String imageBuffer = "";

	// posts the messages one at a time, in the order they were sent, off the caller's thread
	static final Executor postQueue = Executors.newSingleThreadExecutor();

	/**
	 * Issues a POST request to the server on the caller's thread.
	 * 
	 * @param endpoint
	 *            POST address.
	 * @param params
	 *            request parameters.
	 */
	private static void postForm(String endpoint, Map<String, String> params) throws IOException {

		// Building a URL only checks the syntax here. A bad endpoint fails at once as
		// IllegalArgumentException, before any task starts.
		try {
			new URL(endpoint);

		} catch (MalformedURLException e) {

			throw new IllegalArgumentException("invalid url: " + endpoint);
		}

		StringBuilder bodyBuilder = new StringBuilder();

		// HashMap entries have no fixed order, so parameter order in the body varies. Values are
		// form-encoded, e.g. {a=1, b=x&y} gives "a=1&b=x%26y".
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

		// constructs the POST body using the parameters

		while (iterator.hasNext()) {

			Map.Entry<String, String> param = iterator.next();

			bodyBuilder.append(param.getKey()).append('=')
					.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));

			if (iterator.hasNext()) {

				bodyBuilder.append('&');
			}
		}

		String body = bodyBuilder.toString();

		// A failed request is thrown to the caller, which retries it.
		Exception failure = new PostTask().doInBackground(endpoint, body);
		if (failure != null) {
			throw new IOException(failure);
		}
	}

	static class PostTask extends AsyncTask<String, Void, Exception> {

		@Override
		protected Exception doInBackground(String... Strings) {

			try {

				// Strings[0] is the endpoint and Strings[1] the already built body.
				URL url = new URL(Strings[0]);

				// The fixed-length mode below needs the byte count, not the character count. These
				// differ once the text has non-ASCII characters.
				byte[] bytes = Strings[1].getBytes();

				HttpURLConnection conn = null;

				try {

					// These are process-wide settings, so they also affect every other connection
					// the app opens.
					System.setProperty("http.keepAlive", "false");
					System.setProperty("java.net.preferIPv4Stack", "true");

					conn = (HttpURLConnection) url.openConnection();

					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setFixedLengthStreamingMode(bytes.length);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded;charset=UTF-8");

					// Each limit is 3000 ms, for connecting and for reading.
					conn.setConnectTimeout(3000);
					conn.setReadTimeout(3000);
					conn.connect();

					OutputStream out = conn.getOutputStream();

					out.write(bytes);
					out.flush();
					out.close();

					// handle the response
					int status = conn.getResponseCode();

					// Any status other than 200 becomes an IOException. The catch below prints
					// it and returns it to postForm.
					if (status != 200) {

						throw new IOException("Post failed with error code "
								+ status);
					}
				} finally {

					if (conn != null) {

						conn.disconnect();
					}
				}

				return null;

			} catch (Exception e) {

				e.printStackTrace();
				return e;
			}
		}
	}

	private static void postWithRetry(String endpoint,
			Map<String, String> parameters, int maxAttempts) throws IOException {

		// Pauses grow by 1500 ms: 1500, 3000, 4500 and 6000 ms before attempts 2 to 5, up to 15000
		// ms in total. The sleep runs on the caller's thread.
		long backoff = 1500;

		for (int attempt = 1; attempt <= maxAttempts; attempt++) {

			try {

				postForm(endpoint, parameters);
				return;

			} catch (IOException e) {

				if (attempt == maxAttempts) {
					// Let the caller deal with it
					throw e;
				}
			} catch (IllegalArgumentException e) {

				// An invalid URL is not retried. It is rethrown as IOException straight away.
				throw new IOException(e.getMessage(), e);
			}

			try {
				// Pause between retries, waiting a little longer each time
				Thread.sleep(backoff);

				backoff += 1500;

			} catch (InterruptedException e1) {
				// stop retrying once interrupted
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Sends a message to the server.
	 * 
	 * @param msg
	 *            message text.
	 * @param img
	 *            image chunk encoded as string.
	 * @param from
	 *            sending account
	 * @param to
	 *            receiving account
	 * @param offerId
	 *            offer the message belongs to
	 */
	public static void sendMessage(String msg, String img, UserProfile from,
			UserProfile to, long offerId) {

		sendMessageFull(msg, img, from.getRegId(), to.getRegId(),
				from.getCreatorName(), to.getCreatorName(), from.getName(),
				to.getName(), offerId,"", "");
	}

	/**
	 * Sends a message with a pickup uri to the server.
	 * 
	 * @param msg
	 *            message text.
	 * @param img
	 *            image chunk encoded as string.
	 * @param from
	 *            sending account
	 * @param to
	 *            receiving account
	 * @param offerId
	 *            offer the message belongs to
	 * @param pickupUri
	 *            pickup uri sent along with the message
	 */
	public static void sendMessageWithReadReceipt(String msg, String img,
			UserProfile from, UserProfile to, long offerId, String pickupUri) {

		// readReceipt stays empty, so this message is still stored locally like any other.
		sendMessageFull(msg, img, from.getRegId(), to.getRegId(),
				from.getCreatorName(), to.getCreatorName(), from.getName(),
				to.getName(), offerId, pickupUri, "");
	}

	/**
	 * Sends a message to the server using plain account details.
	 * 
	 * @param msg
	 *            message text.
	 * @param img
	 *            image chunk encoded as string.
	 * @param fromRegId
	 *            registration id of the sender
	 * @param toRegId
	 *            registration id of the receiver
	 * @param offerId
	 *            offer the message belongs to
	 */
	public static void sendRawMessage(String msg, String img, String fromRegId,
			String toRegId, String fromName, String toName, String fromEmail,
			String toEmail, long offerId) {

		sendMessageFull(msg, img, fromRegId, toRegId, fromName, toName,
				fromEmail, toEmail, offerId,"", "");
	}
	
	/**
	 * Sends a message to the server; unless it is a read receipt, a completed
	 * message is also stored locally together with its conversation.
	 */
	public static void sendMessageFull(String msg, String img, String fromRegId,
			String toRegId, String fromName, String toName, String fromEmail,
			String toEmail, long offerId, String pickupUri, String readReceipt) {

		String endpoint = MyApplication.getServerUrl() + "/send";

		Map<String, String> params = new HashMap<String, String>();

		params.put("msg", msg);
		params.put("img", img);
		// An empty or null readReceipt is sent as "false" and also selects the local storage path
		// below.
		params.put("read_receipt", (ServoUtils.isNullOrEmpty(readReceipt))?"false":readReceipt);
		params.put("from_reg_id", fromRegId);
		params.put("from_name", fromName);
		params.put("from_email", fromEmail);
		params.put("to_reg_id", toRegId);
		params.put("to_name", toName);
		params.put("to_email", toEmail);
		params.put("message_offer_id", "" + offerId);
		params.put("pickup_uri", pickupUri);
		params.put("app_version",""+MyApplication.appVersionCode);
		params.put("platform", ServoUtils.getClientId());

		Log.i("Rou", "sending message fromName=" + fromName + " fromEmail="
				+ fromEmail + " toEmail=" + toEmail + " msg=" + msg);

		// With a missing id nothing is stored and nothing is posted.
		if (fromRegId == null || fromRegId.isEmpty()) {

			Log.e("Rou", "fromRegId was null!");
			return;

		} else if (toRegId == null || toRegId.isEmpty()) {

			Log.e("Rou", "toRegId was null!");
			return;
		}

		boolean isImgComplete = true;

		if (ServoUtils.isNullOrEmpty(readReceipt)) {
			
			// handle partial image transfer - only transfer complete image to
			// database

			if (!ServoUtils.isNullOrEmpty(img)) {

				// img must look like "n/total:data". Without a ':' the substring call throws, and
				// without a '/' before it the index [1] below throws.
				String numTransfer = img.substring(0, img.indexOf(":")).split("/")[0];

				// Chunk "0" starts a new transfer and drops whatever was buffered.
				if (numTransfer.equals("0")) {
					imageBuffer = "";
				}

				Log.i("Rou", numTransfer + "/"
						+ img.substring(0, img.indexOf(":")).split("/")[1] + " "
						+ msg);

				imageBuffer = imageBuffer + img.substring(img.indexOf(":") + 1);

				// The two parts are compared as text, so "2/2:..." completes the transfer but
				// "02/2:..." does not. Every chunk is still posted below; only local storage waits
				// for the last one.
				isImgComplete = img.substring(0, img.indexOf(":")).split("/")[0]
						.equals(img.substring(0, img.indexOf(":")).split("/")[1]);
			} else
				imageBuffer = "";

			// When there is no image, this is true and the row is stored with an empty img.
			if (isImgComplete) {
				ContentValues content = new ContentValues(4);

				content.put("msg", msg);
				content.put("img", imageBuffer);
				content.put("email2", toEmail);
				content.put("email", fromEmail);

				// MainActivity.currentActivity must be set, or this throws before the message is
				// posted.
				MainActivity.currentActivity.getApplicationContext()
						.getContentResolver()
						.insert(DataProvider.getMessagesUri(), content);

				// store the conversation entry as well
				content = new ContentValues(7);

				
				content.put("email", toEmail);
				content.put("my_email", fromEmail);
				content.put("name", toName);
				content.put("reg_id", toRegId);
				content.put("offer_id", offerId);
				content.put("last_timestamp", ServoUtils.currentTimestamp());

				// sent message cannot be unread (new)
				content.put("is_unread", 0);

				MainActivity.currentActivity
						.getApplicationContext()
						.getContentResolver()
						.insert(DataProvider.getProfileUri(),
								content);
			}
		}

		postQueue.execute(new Runnable() {
			@Override
			public void run() {
				try {

					// The message is stored locally before it is posted, so it stays stored even if all
					// five attempts fail.
					postWithRetry(endpoint, params, 5);

				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		});

	}
}
