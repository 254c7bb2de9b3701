package cyralix.servo.payment;

import com.google.api.client.util.Key;

/**
 * PaymentApiEndpoint request.
 *
 * @param <T> the type of response data
 */
public abstract class PaymentApiRequest<T> extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {

  /**
   * @param client Google client
   * @param method HTTP Method
   * @param uriTemplate URI template for the path relative to the base URL
   * @param content A POJO that can be serialized into JSON or {@code null} for none
   * @param responseClass response class to parse into
   */
  public PaymentApiRequest(
      PaymentApiEndpoint client, String method, String uriTemplate, Object content, Class<T> responseClass) {
    // uriTemplate is relative to root URL plus service path.
    super(client, method, uriTemplate, content, responseClass);
  }

  /**
   * Shared query parameters; unset ones are left out of the URL.
   */
  @Key
  private String alt;

  @Key
  private String fields;

  @Key
  private String key;

  /**
   * Serialized under the name oauth_token.
   */
  @Key("oauth_token")
  private String oauthToken;

  @Key
  private Boolean prettyPrint;

  public PaymentApiRequest<T> setPrettyPrint(Boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
    return this;
  }

  @Key
  private String quotaUser;

  @Key
  private String userIp;

  /**
   * Returns the owning client typed as this endpoint.
   */
  @Override
  public final PaymentApiEndpoint getAbstractGoogleClient() {
    return (PaymentApiEndpoint) super.getAbstractGoogleClient();
  }

  @Override
  public PaymentApiRequest<T> set(String fieldName, Object value) {
    return (PaymentApiRequest<T>) super.set(fieldName, value);
  }

  /**
   * Overridden only to keep the return type for chaining.
   */
  @Override
  public PaymentApiRequest<T> setDisableGZipContent(boolean gzipDisabled) {
    return (PaymentApiRequest<T>) super.setDisableGZipContent(gzipDisabled);
  }

}
