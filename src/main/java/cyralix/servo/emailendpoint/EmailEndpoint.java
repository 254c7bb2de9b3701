package cyralix.servo.emailendpoint;

import com.google.api.client.googleapis.GoogleUtils;

import cyralix.servo.emailendpoint.model.EmailMessage;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.Preconditions;

/**
 * Service definition for Myemailendpoint (v1).
 *
 * <p>
 * Instances are created through {@link EmailEndpointBuilder}.
 * </p>
 */
public class EmailEndpoint extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {
    static {
        // Ensure that the google-api-client dependency is recent enough for this library.
        Preconditions.checkState(GoogleUtils.MAJOR_VERSION == 1 &&
                GoogleUtils.MINOR_VERSION >= 15, "You are currently " +
                "running with version %s of google-api-client. You need at least version 1.15 of " +
                "google-api-client to run version 1.25" +
                ".0 of the " +
                "myemailendpoint library.", GoogleUtils.VERSION);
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
    protected void initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> httpClientRequest) throws java.io.IOException {
        // Override hook that every request passes through before sendMyEmail returns it; put
        // shared request setup here.
        super.initialize(httpClientRequest);
    }
    /**
     * Creates and initializes a request for the "sendMyEmail" method.
     *
     * @param content the {@link EmailMessage}
     * @return the request
     */
    public SendMyEmailRequest sendMyEmail(EmailMessage content) throws java.io.IOException {
        // The request is only built here, and nothing is sent until the caller executes it.
        SendMyEmailRequest result = new SendMyEmailRequest(content);
        // Runs the initialization hook so each request picks up the client-wide settings before it
        // is handed back.
        initialize(result);
        return result;
    }
    /**
     * A builder for {@link EmailEndpoint}.
     */
    public static final class EmailEndpointBuilder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {
        /**
         * @param transport HTTP transport
         * @param jsonFactory JSON factory
         * @param httpRequestInitializer HTTP request initializer or {@code null} for none
         */
        public EmailEndpointBuilder(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory, HttpRequestInitializer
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
            // The cast holds because setApplicationName in the parent builder returns this same instance.
            return (EmailEndpointBuilder) super.setApplicationName(applicationName);
        }
        public EmailEndpointBuilder setBatchPath(String batchPath) {
            super.setBatchPath(batchPath);
            // The parent's setBatchPath result is ignored and this is returned directly, so chaining keeps
            // the concrete builder type.
            return this;
        }
        @Override
        public EmailEndpointBuilder setGoogleClientRequestInitializer(com.google.api.client.googleapis.services.GoogleClientRequestInitializer
                requestInitializer) {
            return (EmailEndpointBuilder) super.setGoogleClientRequestInitializer(requestInitializer);
        }
        @Override
        public EmailEndpointBuilder setRootUrl(String value) {
            return (EmailEndpointBuilder) super.setRootUrl(value);
        }
        @Override
        public EmailEndpointBuilder setServicePath(String value) {
            return (EmailEndpointBuilder) super.setServicePath(value);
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
        public SendMyEmailRequest set(String parameterName, Object value) {
                    return (SendMyEmailRequest) super.set(parameterName, value);
        }
    }
}
