package cyralix.servo.accountendpoint;

import com.google.api.client.util.Key;

/**
 * Base request for the account endpoint.
 *
 * @param <T> type of response data
 */
public abstract class AccountRequest<T> extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {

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

  @Key
  private String alt;

  @Key
  private String fields;

  @Key
  private String key;

  @Key("oauth_token")
  private String oauthToken;

  @Key
  private Boolean prettyPrint;

  @Key
  private String quotaUser;

  @Key
  private String userIp;

  /** @return service handle */
  @Override
  public final AccountApi getAbstractGoogleClient() {
    // The cast holds because the constructor only accepts an AccountApi client.
    return (AccountApi) super.getAbstractGoogleClient();
  }

  @Override
  public AccountRequest<T> set(String parameterName, Object value) {
    // These overrides narrow the return type so that calls chain on AccountRequest instead of its
    // superclass.
    return (AccountRequest<T>) super.set(parameterName, value);
  }

  @Override
  public AccountRequest<T> setDisableGZipContent(boolean gzipDisabled) {
    return (AccountRequest<T>) super.setDisableGZipContent(gzipDisabled);
  }
}
