/*
 * Builds and configures HTTP requests for the offer service. The nested Builder fixes the root
 * URL, service path and batch path, and build returns the client. Each factory method creates one
 * request object and runs it through initialize before handing it back. Each request passes a
 * verb, a URI template relative to the service path, an optional body and a response class to
 * AbstractOfferRequest. When the URL is built, template variables such as {id} are filled from the
 * request's @Key fields of the same name. Nothing goes over the network until the caller calls
 * execute on a returned request.
 */
package cyralix.servo.offer;

import com.google.api.client.googleapis.GoogleUtils;

import cyralix.servo.offer2.Offer;
import cyralix.servo.offer2.OfferList;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

/**
 * Client for the offer endpoint (v1).
 */
@SuppressWarnings("javadoc")
public class OfferClient extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {

    // Refuses to run with a google-api-client older than 1.15.
    static {
        // Runs once when the class loads. A failed check throws IllegalStateException, which
        // surfaces as ExceptionInInitializerError, so no client can be built. With library version
        // 1.14 the minor test fails, 1.25 passes, and 2.0 fails because the major version must be
        // exactly 1.
        Preconditions.checkState(GoogleUtils.MAJOR_VERSION.intValue() == 1 && GoogleUtils.MINOR_VERSION.intValue() >= 15,
                "You are currently running with version %s of google-api-client. "
                        + "You need at least version 1.15 of google-api-client to run version "
                        + "1.25.0 of the offerendpoint library.", GoogleUtils.VERSION);
    }

    /** Root URL of the service. */
    public static final String DEFAULT_ROOT_URL = "https://offer-backend.example/_ah/api/";

    /** Service path of the service. */
    public static final String DEFAULT_SERVICE_PATH = "offerendpoint/v1/";

    /**
     * @param builder builder
     */
    OfferClient(Builder builder) {
        // All configuration, including URLs and request initializers, comes from the builder; the
        // client declares no fields of its own.
        super(builder);
    }

    /**
     * Every factory method below calls this on its new request. The base implementation applies
     * the GoogleClientRequestInitializer given to the builder, if any, so per-request defaults are
     * set in one place.
     */
    @Override
    protected void initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> httpClientRequest) throws java.io.IOException {
        super.initialize(httpClientRequest);
    }

    /**
     * Each factory builds the request, then passes it through initialize so client-wide initialization runs
     * before the caller can execute it.
     */
    public InsertRequest insert(Offer content) throws java.io.IOException {
        InsertRequest result = new InsertRequest(content);
        initialize(result);
        return result;
    }

    /**
     * Every argument is required: a null one makes the SearchRequest constructor throw
     * NullPointerException, so initialize never runs. Optional filters are added afterwards with
     * the request's own setters.
     */
    public SearchRequest search(Integer batchNumber, Integer distanceInMiles, Double latitude,
            Double longitude, Long accountId, String keyword, Integer category) throws java.io.IOException {
        SearchRequest result = new SearchRequest(batchNumber, distanceInMiles, latitude, longitude, accountId, keyword, category);
        initialize(result);
        return result;
    }

    /**
     * The id fills the {id} segment, so id 42 targets offer/42 relative to the service path; a
     * null id throws NullPointerException here.
     */
    public DeleteRequest delete(Long id) throws java.io.IOException {
        DeleteRequest result = new DeleteRequest(id);
        initialize(result);
        return result;
    }

    /**
     * Sends the offer with PUT to the same "offer" path that insert uses with POST. The path
     * carries no id, so requests for different offers differ only in their body.
     */
    public UpdateRequest update(Offer content) throws java.io.IOException {
        UpdateRequest result = new UpdateRequest(content);
        initialize(result);
        return result;
    }

    /**
     * Builder for {@link OfferClient}.
     */
    public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {

        /**
         * Returns a new builder for the default root URL and service path.
         *
         * @param transport              HTTP transport
         * @param jsonFactory            JSON factory
         * @param httpRequestInitializer HTTP request initializer or {@code null} for
         *                               none
         */
        public Builder(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
                HttpRequestInitializer httpRequestInitializer) {
            // DEFAULT_ROOT_URL and DEFAULT_SERVICE_PATH together form the base URL that every
            // REST_PATH is resolved against; setRootUrl and setServicePath can replace either part
            // before build.
            super(
                    transport,
                    jsonFactory,
                    DEFAULT_ROOT_URL,
                    DEFAULT_SERVICE_PATH,
                    httpRequestInitializer,
                    false);
            // Batch requests go to the "batch" path unless setBatchPath is called again before
            // build.
            setBatchPath("batch");
        }

        /** Builds a new instance of {@link OfferClient}. */
        public OfferClient build() {
            // Each call creates a separate client from the builder's current settings.
            return new OfferClient(this);
        }

        /**
         * This override and those below narrow the return type to Builder, so chained calls keep
         * access to build.
         */
        public Builder setRootUrl(String rootUrl) {
            return (Builder) super.setRootUrl(rootUrl);
        }

        public Builder setBatchPath(String batchPath) {
            super.setBatchPath(batchPath);
            return this;
        }

        @Override
        public Builder setGoogleClientRequestInitializer(com.google.api.client.googleapis.services.GoogleClientRequestInitializer requestInitializer) {
            return (Builder) super.setGoogleClientRequestInitializer(requestInitializer);
        }

        @Override
        public Builder setApplicationName(String applicationName) {
            return (Builder) super.setApplicationName(applicationName);
        }

        @Override
        public Builder setServicePath(String value) {
            return (Builder) super.setServicePath(value);
        }
    }

    /**
     * Request for "Offer.insert", which posts a new offer.
     */
    public class InsertRequest extends AbstractOfferRequest<Offer> {

        /**
         * Relative to the service path; it has no template variables, so the URL is the same for
         * every insert.
         */
        private static final String REST_PATH = "offer";

        /**
         * @param content the {@link cyralix.servo.offer2.Offer} to upload
         */
        protected InsertRequest(Offer content) {
            // The offer is serialized as the JSON body, and the reply is parsed into a new Offer.
            super(
                    OfferClient.this,
                    "POST",
                    REST_PATH,
                    content,
                    Offer.class);
        }

        @Override
        public InsertRequest set(String parameterName, Object value) {
            return (InsertRequest) super.set(parameterName, value);
        }
    }

    /**
     * Request for "Offer.search", which fetches a batch of offers around a
     * location.
     */
    public class SearchRequest extends AbstractOfferRequest<OfferList> {

        private static final String REST_PATH = "offer/{batchNumber}/{distanceInMiles}/{latitude}/{longitude}/{accountId}/{keyword}/{category}";

        protected SearchRequest(Integer batchNumber, Integer distanceInMiles,
                Double latitude, Double longitude, Long accountId, String keyword,
                Integer category) {
            // GET carries no body, hence the null content; the reply is parsed into an OfferList.
            super(
                    OfferClient.this,
                    "GET",
                    REST_PATH,
                    null,
                    OfferList.class);
            // The checks run in parameter order, so when several arguments are null the message
            // names the first one, batchNumber before category.
            this.batchNumber = Preconditions.checkNotNull(batchNumber,
                    "Required parameter batchNumber must be specified.");
            this.distanceInMiles = Preconditions.checkNotNull(distanceInMiles,
                    "Required parameter distanceInMiles must be specified.");
            this.latitude = Preconditions.checkNotNull(latitude,
                    "Required parameter latitude must be specified.");
            this.longitude = Preconditions.checkNotNull(longitude, "Required parameter longitude must be specified.");
            this.accountId = Preconditions.checkNotNull(accountId,
                    "Required parameter accountId must be specified.");
            this.keyword = Preconditions.checkNotNull(keyword,
                    "Required parameter keyword must be specified.");
            this.category = Preconditions.checkNotNull(category,
                    "Required parameter category must be specified.");
        }

        @Override
        public SearchRequest set(String parameterName, Object value) {
            return (SearchRequest) super.set(parameterName, value);
        }

        /**
         * The path fields have no setters and are fixed by the constructor, though set by name can
         * still overwrite them.
         */
        @Key
        private java.lang.Integer batchNumber;

        @Key
        private java.lang.Integer distanceInMiles;

        @Key
        private java.lang.Double latitude;

        @Key
        private java.lang.Double longitude;

        @Key
        private java.lang.Long accountId;

        @Key
        private java.lang.String keyword;

        @Key
        private java.lang.Integer category;

        /**
         * The optional fields from here down are not in the path template, so each non-null one is
         * sent as a query parameter, such as appVersion=3. A field left null adds nothing to the
         * URL. Setters return this for chaining.
         */
        @Key
        private java.lang.Integer appVersion;

        public SearchRequest setAppVersion(java.lang.Integer appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        @Key
        private java.lang.Integer condition;

        public SearchRequest setCondition(java.lang.Integer condition) {
            this.condition = condition;
            return this;
        }

        @Key
        private java.lang.Boolean onlyWithPhotos;

        public SearchRequest setOnlyWithPhotos(java.lang.Boolean onlyWithPhotos) {
            this.onlyWithPhotos = onlyWithPhotos;
            return this;
        }

        @Key
        private java.lang.Long parentChannelId;

        public SearchRequest setParentChannelId(java.lang.Long parentChannelId) {
            this.parentChannelId = parentChannelId;
            return this;
        }

        @Key
        private java.lang.String platform;

        public SearchRequest setPlatform(java.lang.String platform) {
            this.platform = platform;
            return this;
        }

        @Key
        private java.lang.Boolean returnWishlist;

        public SearchRequest setReturnWishlist(java.lang.Boolean returnWishlist) {
            this.returnWishlist = returnWishlist;
            return this;
        }

        @Key
        private java.lang.Long sharedOfferId;

        public SearchRequest setSharedOfferId(java.lang.Long sharedOfferId) {
            this.sharedOfferId = sharedOfferId;
            return this;
        }

        /**
         * This field has no setter here, so it stays null unless set by name through set.
         */
        @Key
        private java.lang.Boolean subscribedToTopic;

    }

    /**
     * Request for "Offer.delete", which removes the offer with the given id.
     */
    public class DeleteRequest extends AbstractOfferRequest<Void> {

        /**
         * The {id} segment is expanded from the id field declared below.
         */
        private static final String REST_PATH = "offer/{id}";

        /**
         * @param id the id of the offer to delete
         */
        protected DeleteRequest(Long id) {
            // With Void as the response class no result object is parsed, so execute yields null.
            super(
                    OfferClient.this,
                    "DELETE",
                    REST_PATH,
                    null,
                    Void.class);
            // Rejects a null id before initialize runs, so a request is never created with its
            // {id} unfilled.
            this.id = Preconditions.checkNotNull(id,
                    "Required parameter id must be specified.");
        }

        @Override
        public DeleteRequest set(String parameterName, Object value) {
            return (DeleteRequest) super.set(parameterName, value);
        }

        @Key
        private java.lang.Long id;

    }

    /**
     * Request for "Offer.update", which replaces an existing offer.
     */
    public class UpdateRequest extends AbstractOfferRequest<Offer> {

        private static final String REST_PATH = "offer";

        /**
         * @param content the {@link cyralix.servo.offer2.Offer} to upload
         */
        protected UpdateRequest(Offer content) {
            // Same body and response handling as InsertRequest; only the PUT verb differs.
            super(
                    OfferClient.this,
                    "PUT",
                    REST_PATH,
                    content,
                    Offer.class);
        }

        @Override
        public UpdateRequest set(String parameterName, Object value) {
            return (UpdateRequest) super.set(parameterName, value);
        }
    }

}
