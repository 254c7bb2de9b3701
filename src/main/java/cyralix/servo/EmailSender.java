/*
 * Sends an EmailMessage through the generated email endpoint client on an AsyncTask background
 * thread, and stamps the message's date just before the call. The constructor only runs
 * configureSmtp, which writes SMTP port, auth and STARTTLS settings into the system properties;
 * sendEmail does not read those settings. Network failures are printed and swallowed, so callers
 * get neither a result nor an error back.
 */
package cyralix.servo;

import android.os.AsyncTask;

import com.google.api.client.extensions.android.http.AndroidHttp;

import cyralix.servo.emailendpoint.EmailEndpoint;
import cyralix.servo.emailendpoint.model.EmailMessage;

import java.io.IOException;
import java.util.Properties;

public class EmailSender {

    Properties smtpProps;

    public EmailSender(String host, String port, String authemail) {
        configureSmtp();
    }

    public void sendEmail(final EmailMessage msg) {
        new AsyncTask<EmailMessage, Void, Void>() {

            @Override
            protected Void doInBackground(EmailMessage... params) {
                EmailMessage msg = params[0];
                // The date is set inside the background task, so it records when the send actually
                // runs rather than when sendEmail was called.
                msg.setDate(ServoUtils.currentTimestamp());

                // A new endpoint client is built for every send, and ApiInitializer.configure runs
                // before build() so that its settings reach the built service.
                EmailEndpoint.EmailEndpointBuilder builder = new EmailEndpoint.EmailEndpointBuilder(
                        AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.jackson2.JacksonFactory(),
                        ApiTransport.create());
                ApiInitializer.configure(builder);
                builder.setApplicationName(MyApplication.appName);
                EmailEndpoint service = builder.build();

                System.out.println("Sending an email Async: ");
                try {
                    service.sendMyEmail(msg).execute();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(msg);
    }

    public void configureSmtp() {
        // System.getProperties returns the process-wide properties object, so these puts are seen
        // by every other reader of system properties.
        smtpProps = System.getProperties();
        smtpProps.put("mail.smtp.port", "587");
        smtpProps.put("mail.smtp.auth", "true");
        smtpProps.put("mail.smtp.starttls.enable", "true");
    }
}
