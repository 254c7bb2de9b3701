package cyralix.servo.accountendpoint;

import com.google.api.client.googleapis.GoogleUtils;

import cyralix.servo.participant.ProfileList;
import cyralix.servo.participant.UserProfile;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

/**
 * Client for the account endpoint (v1).
 */
public class AccountApi extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {

  static {
    // This check runs once, when the class is first loaded, before any client can be built.
    Preconditions.checkState(
        GoogleUtils.MAJOR_VERSION == 1 && GoogleUtils.MINOR_VERSION >= 15,
        "You are currently running with version %s of google-api-client. You need at least version 1.15 of"
            + " google-api-client to run version 1.25.0 of the accountendpoint library.", GoogleUtils.VERSION);
  }

  /**
   * Constructor.
   *
   * @param builder builder
   */
  AccountApi(AccountApi.AccountApiBuilder builder) {
    // This is reachable only through AccountApiBuilder.build().
    super(builder);
  }

  @Override
  protected void initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> httpClientRequest) throws java.io.IOException {
    super.initialize(httpClientRequest);
  }

  /**
   * Creates a request that looks up an account by its name.
   *
   * @param name
   * @return the request
   */
  public GetAccountByName getAccountByName(String name) throws java.io.IOException {
    GetAccountByName result = new GetAccountByName(name);
    // All three factory methods pass the new request through initialize before returning it, so a change to
    // initialize applies to every request.
    initialize(result);
    return result;
  }

  public class GetAccountByName extends AccountRequest<UserProfile> {

    private static final String REST_PATH = "get_account_by_name";

    /**
     * @param name account name, required
     */
    protected GetAccountByName(String name) {
      // The path is relative to the builder's root and service path, so it resolves under
      // "accountendpoint/v1/".
      super(AccountApi.this, "GET", REST_PATH, null, UserProfile.class);
      // A request cannot be created without a name.
      Preconditions.checkNotNull(name, "Required parameter name must be specified.");
      this.name = name;
    }

    @Override
    public GetAccountByName set(String parameterName, Object value) {
      return (GetAccountByName) super.set(parameterName, value);
    }

    /**
     * name
     */
    @Key
    private String name;

  }
  /**
   * Creates a request that posts an account.
   *
   * @param content the {@link UserProfile}
   * @return the request
   */
  public InsertAccount insertAccount(UserProfile content) throws java.io.IOException {
    InsertAccount result = new InsertAccount(content);
    initialize(result);
    return result;
  }


  public class InsertAccount extends AccountRequest<UserProfile> {

    private static final String REST_PATH = "account";

    /**
     * @param content the {@link UserProfile}
     */
    protected InsertAccount(UserProfile content) {
      // This shares the path "account" with ListAccounts. Only the HTTP method tells them apart:
      // POST here, GET there.
      super(AccountApi.this, "POST", REST_PATH, content, UserProfile.class);
    }

    @Override
    public InsertAccount set(String parameterName, Object value) {
      return (InsertAccount) super.set(parameterName, value);
    }

  }
  /**
   * Creates a request that lists accounts.
   *
   * @return the request
   */
  public ListAccounts listAccounts() throws java.io.IOException {
    ListAccounts result = new ListAccounts();
    initialize(result);
    return result;
  }

  public class ListAccounts extends AccountRequest<ProfileList> {

    private static final String REST_PATH = "account";

    protected ListAccounts() {
      // Nothing is sent in the body; the result is parsed as a ProfileList.
      super(AccountApi.this, "GET", REST_PATH, null, ProfileList.class);
    }

    @Override
    public ListAccounts set(String parameterName, Object value) {
      return (ListAccounts) super.set(parameterName, value);
    }

    
    @Key
    private Long offerId;

    @Key
    private Long poolId;

    @Key
    private String cursor;

    @Key
    private Integer limit;

  }

  /**
   * Builder for {@link AccountApi}.
   */
  public static final class AccountApiBuilder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {

    /**
     * Returns an instance of a new builder.
     *
     * @param transport HTTP transport
     * @param jsonFactory JSON factory
     * @param httpRequestInitializer HTTP request initializer
     */
    public AccountApiBuilder(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
        HttpRequestInitializer httpRequestInitializer) {
      // The service path is fixed here. setRootUrl can replace only the root part later.
      super(
          transport,
          jsonFactory,
          "https://backend.example/_ah/api/",
          "accountendpoint/v1/",
          httpRequestInitializer,
          false);
      // The batch path is set by default, so a builder that is never configured still has one.
      setBatchPath("batch");
    }

    /** Builds a new instance of {@link AccountApi}. */
    public AccountApi build() {
      return new AccountApi(this);
    }

    public AccountApi.AccountApiBuilder setRootUrl(String rootUrl) {
      // Each override casts the superclass result back to this builder, so calls keep chaining on
      // the concrete type.
      return (AccountApi.AccountApiBuilder) super.setRootUrl(rootUrl);
    }

    public AccountApi.AccountApiBuilder setBatchPath(String batchPath) {
      super.setBatchPath(batchPath);
      return this;
    }

    @Override
    public AccountApi.AccountApiBuilder setGoogleClientRequestInitializer(com.google.api.client.googleapis.services.GoogleClientRequestInitializer googleClientRequestInitializer) {
      return (AccountApi.AccountApiBuilder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }

    @Override
    public AccountApi.AccountApiBuilder setApplicationName(String applicationName) {
      return (AccountApi.AccountApiBuilder) super.setApplicationName(applicationName);
    }

    @Override
    public AccountApi.AccountApiBuilder setServicePath(String servicePath) {
      return (AccountApi.AccountApiBuilder) super.setServicePath(servicePath);
    }
  }
}
