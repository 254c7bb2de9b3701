package cyralix.servo.accountendpoint;

import com.google.api.client.googleapis.GoogleUtils;

import cyralix.servo.participant.ProfileList;
import cyralix.servo.participant.UserProfile;
import e.c.c.a.b.p;
import e.c.c.a.d.m;
import e.c.c.a.d.u;

/**
 * Client for the account endpoint (v1).
 */
public class AccountApi extends com.google.api.client.googleapis.e.d.a {

  static {
    // This check runs once, when the class is first loaded, before any client can be built.
    u.h(
        GoogleUtils.b == 1 && GoogleUtils.c >= 15,
        "You are currently running with version %s of google-api-client. You need at least version 1.15 of"
            + " google-api-client to run version 1.25.0 of the accountendpoint library.", GoogleUtils.a);
  }

  /**
   * Constructor.
   *
   * @param builder builder
   */
  AccountApi(AccountApi.AccountRequestBuilder builder) {
    // This is reachable only through AccountRequestBuilder.build().
    super(builder);
  }

  @Override
  protected void f(
      com.google.api.client.googleapis.e.b<?> httpClientRequest) {
    super.f(httpClientRequest);
  }

  /**
   * Creates a request that looks up an account by its name.
   *
   * @param name
   * @return the request
   */
  public GetAccountByName getAccountByName(String name) {
    GetAccountByName result = new GetAccountByName(name);
    // All three factory methods pass the new request through f before returning it, so a change to
    // f applies to every request.
    f(result);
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
      u.e(name, "Required parameter name must be specified.");
      this.name = name;
    }

    @Override
    public GetAccountByName e(String parameterName, Object value) {
      return (GetAccountByName) super.e(parameterName, value);
    }

    /**
     * name
     */
    @m
    private String name;

  }
  /**
   * Creates a request that posts an account.
   *
   * @param content the {@link UserProfile}
   * @return the request
   */
  public InsertAccount insertAccount(UserProfile content) {
    InsertAccount result = new InsertAccount(content);
    f(result);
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
    public InsertAccount e(String parameterName, Object value) {
      return (InsertAccount) super.e(parameterName, value);
    }

  }
  /**
   * Creates a request that lists accounts.
   *
   * @return the request
   */
  public ListAccounts listAccounts() {
    ListAccounts result = new ListAccounts();
    f(result);
    return result;
  }

  public class ListAccounts extends AccountRequest<ProfileList> {

    private static final String REST_PATH = "account";

    protected ListAccounts() {
      // Nothing is sent in the body; the result is parsed as a ProfileList.
      super(AccountApi.this, "GET", REST_PATH, null, ProfileList.class);
    }

    @Override
    public ListAccounts e(String parameterName, Object value) {
      return (ListAccounts) super.e(parameterName, value);
    }

    
    @m
    private Long offerId;

    @m
    private Long poolId;

    @m
    private String cursor;

    @m
    private Integer limit;

  }

  /**
   * Builder for {@link AccountApi}.
   */
  public static final class AccountRequestBuilder extends com.google.api.client.googleapis.e.d.a.a_2 {

    /**
     * Returns an instance of a new builder.
     *
     * @param transport HTTP transport
     * @param jsonFactory JSON factory
     * @param httpRequestInitializer HTTP request initializer
     */
    public AccountRequestBuilder(e.c.c.a.b.u transport, e.c.c.a.c.c_2 jsonFactory,
        p httpRequestInitializer) {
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

    public AccountApi.AccountRequestBuilder setRootUrl(String rootUrl) {
      // Each override casts the superclass result back to this builder, so calls keep chaining on
      // the concrete type.
      return (AccountApi.AccountRequestBuilder) super.g(rootUrl);
    }

    public AccountApi.AccountRequestBuilder setBatchPath(String batchPath) {
      super.c(batchPath);
      return this;
    }

    @Override
    public AccountApi.AccountRequestBuilder d(com.google.api.client.googleapis.e.c_2 googleClientRequestInitializer) {
      return (AccountApi.AccountRequestBuilder) super.d(googleClientRequestInitializer);
    }

    @Override
    public AccountApi.AccountRequestBuilder e(String applicationName) {
      return (AccountApi.AccountRequestBuilder) super.e(applicationName);
    }

    @Override
    public AccountApi.AccountRequestBuilder f(String suppressPatternChecks) {
      return (AccountApi.AccountRequestBuilder) super.f(suppressPatternChecks);
    }
  }
}
