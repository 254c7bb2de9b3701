package cyralix.servo.payment;

import e.c.c.a.d.m;

/**
 * PaymentApiEndpoint request.
 *
 * @param <T> the type of response data
 */
public abstract class PaymentApiRequest<T> extends com.google.api.client.googleapis.e.d.b<T> {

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
  @m
  private String alt;

  @m
  private String fields;

  @m
  private String key;

  /**
   * Serialized under the name oauth_token.
   */
  @m("oauth_token")
  private String oauthToken;

  @m
  private Boolean prettyPrint;

  @m
  private String quotaUser;

  @m
  private String userIp;

  /**
   * Returns the owning client typed as this endpoint.
   */
  @Override
  public final PaymentApiEndpoint o() {
    return (PaymentApiEndpoint) super.o();
  }

  @Override
  public PaymentApiRequest<T> e(String fieldName, Object value) {
    return (PaymentApiRequest<T>) super.e(fieldName, value);
  }

  /**
   * Overridden only to keep the return type for chaining.
   */
  @Override
  public PaymentApiRequest<T> r(boolean suppressPatternChecks) {
    return (PaymentApiRequest<T>) super.r(suppressPatternChecks);
  }

}
