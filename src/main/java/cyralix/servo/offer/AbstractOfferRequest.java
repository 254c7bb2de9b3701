package cyralix.servo.offer;

import com.google.api.client.util.Key;

/**
 * Offer request.
 */
@SuppressWarnings("javadoc")
public abstract class AbstractOfferRequest<T> extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {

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
  @Key
  private String alt;

  @Key
  private String fields;

  @Key
  private String key;

  /**
   * The Java name differs from the wire name, so the annotation gives the query key oauth_token
   * explicitly.
   */
  @Key("oauth_token")
  private String oauthToken;

  @Key
  private Boolean prettyPrint;

  @Key
  private String quotaUser;

  @Key
  private String userIp;

  @Override
  public final OfferClient getAbstractGoogleClient() {
    // Narrows the client type so callers get OfferClient without casting; safe because every
    // constructor takes an OfferClient.
    return (OfferClient) super.getAbstractGoogleClient();
  }

  @Override
  public AbstractOfferRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    return (AbstractOfferRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  @Override
  public AbstractOfferRequest<T> set(String parameterName, Object value) {
    // Overridden so setting an unknown parameter by name still returns this request type for
    // chaining.
    return (AbstractOfferRequest<T>) super.set(parameterName, value);
  }
}
