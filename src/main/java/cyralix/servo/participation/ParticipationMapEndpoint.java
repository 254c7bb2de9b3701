package cyralix.servo.participation;

import com.google.api.client.googleapis.GoogleUtils;

import cyralix.servo.participation.model.ListParticipationMapResponse;
import cyralix.servo.participation.model.ParticipationMap;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

/**
 * Service definition for ParticipationMapEndpoint (v1).
 */
public class ParticipationMapEndpoint extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {

  static {
    // Fails class loading unless the runtime client library reports major version 1 and minor
    // version 15 or higher; a 1.14 or a 2.x client both trip this check with the message below.
    Preconditions.checkState(
        GoogleUtils.MAJOR_VERSION == 1 && GoogleUtils.MINOR_VERSION >= 15,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.25.0 of the participationmapendpoint library.",
        GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://backend.example/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "participationmapendpoint/v1/";

  /**
   * @param builder builder
   */
  ParticipationMapEndpoint(Builder builder) {
    // All transport, root URL, service path and batch path settings come from the builder; the
    // endpoint keeps no state of its own.
    super(builder);
  }

  /**
   * Overridden only to keep the hook visible here; every request factory below passes its new
   * request through it before returning it.
   */
  @Override
  protected void initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> httpClientRequest) throws java.io.IOException {
    super.initialize(httpClientRequest);
  }

  /**
   * Creates a request that inserts the given participation map.
   *
   * @param content the {@link ParticipationMap}
   * @return the request
   */
  public InsertParticipationMap insert(ParticipationMap content) throws java.io.IOException {
    // The request is only built here, not sent; the caller executes it, and may first set more
    // query parameters.
    InsertParticipationMap result = new InsertParticipationMap(content);
    initialize(result);
    return result;
  }

  /**
   * POST to participationmap with the map as the JSON body; the server's reply is parsed back into
   * a ParticipationMap.
   */
  public class InsertParticipationMap extends ParticipationMapRequest<ParticipationMap> {

    private static final String REST_PATH = "participationmap";

    /**
     * Creates a POST request for the given participation map.
     *
     * @param content the {@link ParticipationMap}
     */
    protected InsertParticipationMap(ParticipationMap content) {
      // The outer instance is passed so the request resolves its path against this endpoint's root
      // URL and service path.
      super(ParticipationMapEndpoint.this, "POST", REST_PATH, content, ParticipationMap.class);
    }

    /**
     * Narrows the return type so chained parameter setting keeps the concrete request type.
     */
    @Override
    public InsertParticipationMap set(String name, Object value) {
      return (InsertParticipationMap) super.set(name, value);
    }
  }

  /**
   * Creates a request that lists the participation maps of the given account.
   *
   * @return the request
   */
  public ListParticipationMap list(Long accountId) throws java.io.IOException {
    // A null accountId is rejected in the constructor, so the failure surfaces here rather than at
    // execute time.
    ListParticipationMap result = new ListParticipationMap(accountId);
    initialize(result);
    return result;
  }

  public class ListParticipationMap extends ParticipationMapRequest<ListParticipationMapResponse> {

    private static final String REST_PATH = "listParticipationMap";

    /**
     * Creates a GET request for the participation maps of the given account.
     */
    protected ListParticipationMap(Long accountId) {
      // GET carries no body, hence the null content.
      super(ParticipationMapEndpoint.this, "GET", REST_PATH, null, ListParticipationMapResponse.class);
        // Throws at construction when accountId is null; cursor and limit stay optional and are
        // omitted from the query when unset.
        Preconditions.checkNotNull(accountId,
            "Required parameter accountId must be specified.");
        this.accountId = accountId;
    }

    @Override
    public ListParticipationMap set(String name, Object value) {
      return (ListParticipationMap) super.set(name, value);
    }

    /**
     * Sent as the accountId query parameter; the path template has no placeholder for it.
     */
    @Key
    private java.lang.Long accountId;

    /**
     * Paging token for a further page, presumably the nextPageToken of an earlier response.
     */
    @Key
    private String cursor;

    @Key
    private java.lang.Integer limit;

  }

  /**
   * Creates a request that deletes the participation map with the given id.
   *
   * @return the request
   */
  public DeleteParticipationMap delete(Long id) throws java.io.IOException {
    // Rejects a null id before any request object is handed to the caller.
    DeleteParticipationMap result = new DeleteParticipationMap(id);
    initialize(result);
    return result;
  }

  /**
   * Void response type: a successful delete yields no parsed content.
   */
  public class DeleteParticipationMap extends ParticipationMapRequest<Void> {

    /**
     * The {id} placeholder is filled from the id field below when the URL is built, so the field
     * name must match the template.
     */
    private static final String REST_PATH = "participationmap/{id}";

    /**
     * Creates a DELETE request for the participation map with the given id.
     */
    protected DeleteParticipationMap(Long id) {
      super(ParticipationMapEndpoint.this, "DELETE", REST_PATH, null, Void.class);
        // Throws when id is null, since the path cannot be expanded without it.
        Preconditions.checkNotNull(id,
            "Required parameter id must be specified.");
        this.id = id;
    }

    @Override
    public DeleteParticipationMap set(String name, Object value) {
      return (DeleteParticipationMap) super.set(name, value);
    }

    @Key
    private java.lang.Long id;

  }

  /**
   * Builder for {@link ParticipationMapEndpoint}.
   */
  public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {

    /**
     * Creates a builder for the given transport, JSON factory and request initializer.
     */
    public Builder(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
        HttpRequestInitializer httpRequestInitializer) {
      // The final false is passed to the parent builder unchanged; the root URL and service path
      // joined give the full base address.
      super(
          transport,
          jsonFactory,
          DEFAULT_ROOT_URL,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
      // Batch requests go to root URL plus "batch".
      setBatchPath("batch");
    }

    /** Builds a new instance of {@code ParticipationMapEndpoint}. */
    public ParticipationMapEndpoint build() {
      return new ParticipationMapEndpoint(this);
    }

    public Builder setApplicationName(String applicationName) {
      // Cast is needed because the parent returns its own builder type.
      return (Builder) super.setApplicationName(applicationName);
    }

    public Builder setBatchPath(String batchPath) {
      super.setBatchPath(batchPath);
      return this;
    }

    @Override
    public Builder setGoogleClientRequestInitializer(
        com.google.api.client.googleapis.services.GoogleClientRequestInitializer googleClientRequestInitializer) {
      return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }

    @Override
    public Builder setRootUrl(String value) {
      return (Builder) super.setRootUrl(value);
    }

    @Override
    public Builder setServicePath(String value) {
      return (Builder) super.setServicePath(value);
    }
  }
}
