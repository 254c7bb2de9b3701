package cyralix.servo.participation;

import com.google.api.client.util.Key;

/**
 * ParticipationMapEndpoint request.
 *
 * @param <T> the type of response data
 */
public abstract class ParticipationMapRequest<T> extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {

  /**
   * @param client Google client
   * @param method HTTP Method
   * @param uriTemplate URI template for the path relative to the base URL
   * @param content A POJO that can be serialized into JSON or {@code null} for none
   * @param responseClass response class to parse into
   */
  public ParticipationMapRequest(
      ParticipationMapEndpoint client, String method, String uriTemplate, Object content, Class<T> responseClass) {
    // uriTemplate is relative to the client's root URL plus service path.
    super(client, method, uriTemplate, content, responseClass);
  }

  /**
   * These fields are the standard query parameters shared by every request of this endpoint; unset
   * ones are not sent.
   */
  @Key
  private String alt;

  @Key
  private String fields;

  @Key
  private String key;

  /**
   * Serialized under the name oauth_token, not the Java field name.
   */
  @Key("oauth_token")
  private String oauthToken;

  @Key
  private Boolean prettyPrint;

  @Key
  private String quotaUser;

  @Key
  private String userIp;

  /**
   * Returns the owning client typed as this endpoint, so callers need no cast.
   */
  @Override
  public final ParticipationMapEndpoint getAbstractGoogleClient() {
    return (ParticipationMapEndpoint) super.getAbstractGoogleClient();
  }

  @Override
  public ParticipationMapRequest<T> set(String fieldName, Object value) {
    return (ParticipationMapRequest<T>) super.set(fieldName, value);
  }

  /**
   * Overridden only to keep the return type for chaining.
   */
  @Override
  public ParticipationMapRequest<T> setDisableGZipContent(boolean gzipDisabled) {
    return (ParticipationMapRequest<T>) super.setDisableGZipContent(gzipDisabled);
  }

}
