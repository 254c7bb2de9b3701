package cyralix.servo.ticket;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

import cyralix.servo.deliverer.Ticket;
import cyralix.servo.deliverer.TicketList;

/**
 * Service definition for TicketEndpoint (v1): the stored images of offers and profiles.
 */
public class TicketEndpoint extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {

  static {
    // Runs on first use of the class and fails it unless google-api-client is of major version 1
    // and minor version 15 or above.
    Preconditions.checkState(
        GoogleUtils.MAJOR_VERSION == 1 && GoogleUtils.MINOR_VERSION >= 15,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.25.0 of the ticketendpoint library.",
        GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://backend.example/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "ticketendpoint/v1/";

  /**
   * @param builder builder
   */
  TicketEndpoint(Builder builder) {
    super(builder);
  }

  /**
   * Creates a request that fetches the ticket with the given id.
   */
  public GetTicket get(Long id) throws java.io.IOException {
    GetTicket result = new GetTicket(id);
    // initialize lets the client's request initializer, if one was given, act on the request
    // before it is returned.
    initialize(result);
    return result;
  }

  public class GetTicket extends TicketEndpointRequest<Ticket> {

    private static final String REST_PATH = "ticket/{id}";

    protected GetTicket(Long id) {
      super(TicketEndpoint.this, "GET", REST_PATH, null, Ticket.class);
      // id fills the {id} part of the path; null is refused here, at creation, not when the
      // request runs.
      this.id = Preconditions.checkNotNull(id, "Required parameter id must be specified.");
    }

    @Key
    private java.lang.Long id;
  }

  /**
   * Creates a request that lists tickets; offerId and limit are set by name.
   */
  public ListTicket list() throws java.io.IOException {
    ListTicket result = new ListTicket();
    initialize(result);
    return result;
  }

  public class ListTicket extends TicketEndpointRequest<TicketList> {

    private static final String REST_PATH = "ticket";

    protected ListTicket() {
      super(TicketEndpoint.this, "GET", REST_PATH, null, TicketList.class);
    }

    @Override
    public ListTicket set(String name, Object value) {
      // Narrows the return type so calls of set can be chained on a ListTicket.
      return (ListTicket) super.set(name, value);
    }

    /**
     * These fields have no setters, so set("offerId", ...), set("limit", ...) and set("cursor",
     * ...) are the only way to fill these query parameters.
     */
    @Key
    private java.lang.Long offerId;

    @Key
    private java.lang.Integer limit;

    @Key
    private String cursor;
  }

  /**
   * Creates a request that lists the ticket ids of the given offer.
   */
  public ListIds listIds(Long offerId) throws java.io.IOException {
    ListIds result = new ListIds(offerId);
    initialize(result);
    return result;
  }

  public class ListIds extends TicketEndpointRequest<TicketList> {

    private static final String REST_PATH = "listIds";

    protected ListIds(Long offerId) {
      super(TicketEndpoint.this, "GET", REST_PATH, null, TicketList.class);
      // The path has no placeholder for offerId, so it is sent as a query parameter.
      this.offerId = Preconditions.checkNotNull(offerId, "Required parameter offerId must be specified.");
    }

    @Key
    private java.lang.Long offerId;
  }

  /**
   * Creates a request that stores the given ticket for the given offer.
   */
  public CreateTicket create(Long offerId, Ticket content) throws java.io.IOException {
    CreateTicket result = new CreateTicket(offerId, content);
    initialize(result);
    return result;
  }

  public class CreateTicket extends TicketEndpointRequest<Ticket> {

    private static final String REST_PATH = "ticket";

    protected CreateTicket(Long offerId, Ticket content) {
      // content is serialized as the JSON body of the POST; offerId goes in the query.
      super(TicketEndpoint.this, "POST", REST_PATH, content, Ticket.class);
      this.offerId = Preconditions.checkNotNull(offerId, "Required parameter offerId must be specified.");
    }

    @Key
    private java.lang.Long offerId;
  }

  /**
   * Builder for {@link TicketEndpoint}.
   */
  public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {

    public Builder(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
        HttpRequestInitializer httpRequestInitializer) {
      // The false means responses are read as they are, not unwrapped from a data object.
      super(
          transport,
          jsonFactory,
          DEFAULT_ROOT_URL,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
      // Batched requests go to the root URL followed by "batch".
      setBatchPath("batch");
    }

    /** Builds a new instance of {@code TicketEndpoint}. */
    public TicketEndpoint build() {
      return new TicketEndpoint(this);
    }

    public Builder setApplicationName(String applicationName) {
      return (Builder) super.setApplicationName(applicationName);
    }
  }
}
