package cyralix.servo.accountendpoint;

import e.c.c.a.d.m;

/**
 * Base request for the account endpoint.
 *
 * @param <T> type of response data
 */
public abstract class AccountRequest<T> extends com.google.api.client.googleapis.e.d.b<T> {

  /**
   * @param client account client
   * @param method HTTP Method
   * @param uriTemplate path of the request
   * @param content request body or {@code null} for none
   * @param responseClass response class to parse into
   */
  public AccountRequest(AccountApi client, String method, String uriTemplate, Object content,
      Class<T> responseClass) {
    super(client, method, uriTemplate, content, responseClass);
  }

  // query parameters sent with every request

  @m
  private String alt;

  @m
  private String fields;

  @m
  private String key;

  @m("oauth_token")
  private String oauthToken;

  @m
  private Boolean prettyPrint;

  @m
  private String quotaUser;

  @m
  private String userIp;

  /** @return service handle */
  @Override
  public final AccountApi o() {
    // The cast holds because the constructor only accepts an AccountApi client.
    return (AccountApi) super.o();
  }

  @Override
  public AccountRequest<T> e(String parameterName, Object value) {
    // These overrides narrow the return type so that calls chain on AccountRequest instead of its
    // superclass.
    return (AccountRequest<T>) super.e(parameterName, value);
  }

  @Override
  public AccountRequest<T> r(boolean directUploadEnabled) {
    return (AccountRequest<T>) super.r(directUploadEnabled);
  }
}
