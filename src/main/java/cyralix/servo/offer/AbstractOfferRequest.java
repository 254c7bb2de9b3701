package cyralix.servo.offer;

import e.c.c.a.d.m;

/**
 * Offer request.
 */
@SuppressWarnings("javadoc")
public abstract class AbstractOfferRequest<T> extends com.google.api.client.googleapis.e.d.b<T> {

  /**
   * @param client        client that sends the request
   * @param restVerb      REST verb
   * @param uriTemplate   URI template for the path relative to the base URL
   * @param content       object serialized as the request body or {@code null} for
   *                      none
   * @param responseClass response class to parse into
   */
  public AbstractOfferRequest(
      OfferClient client, String restVerb, String uriTemplate, Object content, Class<T> responseClass) {
    // Content is serialized as the body only when non-null; the response is parsed into
    // responseClass.
    super(
        client,
        restVerb,
        uriTemplate,
        content,
        responseClass);
  }

  // Query parameters shared by every request.
  @m
  private String alt;

  @m
  private String fields;

  @m
  private String key;

  /**
   * The Java name differs from the wire name, so the annotation gives the query key oauth_token
   * explicitly.
   */
  @m("oauth_token")
  private String oauthToken;

  @m
  private Boolean prettyPrint;

  @m
  private String quotaUser;

  @m
  private String userIp;

  @Override
  public final OfferClient o() {
    // Narrows the client type so callers get OfferClient without casting; safe because every
    // constructor takes an OfferClient.
    return (OfferClient) super.o();
  }

  @Override
  public AbstractOfferRequest<T> r(boolean disableGZipContent) {
    return (AbstractOfferRequest<T>) super.r(disableGZipContent);
  }

  @Override
  public AbstractOfferRequest<T> e(String parameterName, Object value) {
    // Overridden so setting an unknown parameter by name still returns this request type for
    // chaining.
    return (AbstractOfferRequest<T>) super.e(parameterName, value);
  }
}
