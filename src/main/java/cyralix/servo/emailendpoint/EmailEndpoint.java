package cyralix.servo.emailendpoint;

import com.google.api.client.googleapis.GoogleUtils;

import cyralix.servo.emailendpoint.model.EmailMessage;
import e.c.c.a.b.p;
import e.c.c.a.d.u;

/**
 * Service definition for Myemailendpoint (v1).
 *
 * <p>
 * Instances are created through {@link EmailEndpointBuilder}.
 * </p>
 */
public class EmailEndpoint extends com.google.api.client.googleapis.e.d.a {
    static {
        // Ensure that the google-api-client dependency is recent enough for this library.
        u.h(GoogleUtils.b == 1 &&
                GoogleUtils.c >= 15, "You are currently " +
                "running with version %s of google-api-client. You need at least version 1.15 of " +
                "google-api-client to run version 1.25" +
                ".0 of the " +
                "myemailendpoint library.", GoogleUtils.a);
    }
    /**
     * The default encoded root URL of the service.
     */
    public static final String DEFAULT_ROOT_URL = "https://endpoints-service.example/_ah/api/";
    /**
     * The default encoded service path of the service.
     */
    public static final String DEFAULT_SERVICE_PATH = "myemailendpoint/v1/";
    /**
     * @param builder builder
     */
    EmailEndpoint(EmailEndpointBuilder builder) {
        // Root URL, service path and batch path all come from the builder, so they are fixed once
        // construction is done.
        super(builder);
    }
    @Override
    protected void f(com.google.api.client.googleapis.e.b<?> httpClientRequest) {
        // Override hook that every request passes through before sendMyEmail returns it; put
        // shared request setup here.
        super.f(httpClientRequest);
    }
    /**
     * Creates and initializes a request for the "sendMyEmail" method.
     *
     * @param content the {@link EmailMessage}
     * @return the request
     */
    public SendMyEmailRequest sendMyEmail(EmailMessage content) {
        // The request is only built here, and nothing is sent until the caller executes it.
        SendMyEmailRequest result = new SendMyEmailRequest(content);
        // Runs the initialization hook so each request picks up the client-wide settings before it
        // is handed back.
        f(result);
        return result;
    }
    /**
     * A builder for {@link EmailEndpoint}.
     */
    public static final class EmailEndpointBuilder extends com.google.api
            .client.googleapis.e.d.a.a_2 {
        /**
         * @param transport HTTP transport
         * @param jsonFactory JSON factory
         * @param httpRequestInitializer HTTP request initializer or {@code null} for none
         */
        public EmailEndpointBuilder(e.c.c.a.b.u transport, e.c.c.a.c.c_2 jsonFactory, p
                httpRequestInitializer) {
            // The last argument is false, and the batch path is then set explicitly to "batch"
            // relative to the root.
            super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH,
                    httpRequestInitializer, false);
            setBatchPath("batch");
        }
        /** Builds a new instance of {@link EmailEndpoint}. */
        public EmailEndpoint build() {
            return new EmailEndpoint(this);
        }
        public EmailEndpointBuilder setApplicationName(String applicationName) {
            // The cast holds because g in the parent builder returns this same instance.
            return (EmailEndpointBuilder) super.g(applicationName);
        }
        public EmailEndpointBuilder setBatchPath(String batchPath) {
            super.c(batchPath);
            // The parent's c result is ignored and this is returned directly, so chaining keeps
            // the concrete builder type.
            return (EmailEndpointBuilder) this;
        }
        @Override
        public EmailEndpointBuilder d(com.google.api.client.googleapis.e.c_2
                requestInitializer) {
            return (EmailEndpointBuilder) super.d(requestInitializer);
        }
        @Override
        public EmailEndpointBuilder e(String value) {
            return (EmailEndpointBuilder) super.e(value);
        }
        @Override
        public EmailEndpointBuilder f(String value) {
            return (EmailEndpointBuilder) super.f(value);
        }
    }
    /**
     * Request for the "sendMyEmail" method.
     */
    public class SendMyEmailRequest extends EmailEndpointRequest<Void> {
        /**
         * @param content the {@link cyralix.servo.emailendpoint.model.EmailMessage}
         */
        protected SendMyEmailRequest(EmailMessage content) {
            // A POST to sendMyEmail with the message as its JSON body; Void.class means no
            // response body is expected.
            super(EmailEndpoint.this, "POST", "sendMyEmail", content, Void.class);
        }
        @Override
        public SendMyEmailRequest e(String parameterName, Object value) {
                    return (SendMyEmailRequest) super.e(parameterName, value);
        }
    }
}
