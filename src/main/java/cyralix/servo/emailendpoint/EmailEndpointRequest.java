package cyralix.servo.emailendpoint;

import com.google.api.client.util.Key;

/**
 * Myemailendpoint request.
 *
 * @param <T> the type of response data
 */
public abstract class EmailEndpointRequest<T> extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {
    /**
     * @param client google client
     * @param method method to use
     * @param uriTemplate URI template for the path relative to the base URL
     * @param content A POJO that can be serialized into JSON or {@code null} for none
     * @param responseClass response class to parse into
     */
    public EmailEndpointRequest(
            EmailEndpoint client, String method, String uriTemplate, Object content, Class<T>
            responseClass) {
        // Response type T is the class passed as responseClass, so the cast in getAbstractGoogleClient is valid only for
        // an EmailEndpoint client.
        super(client, method, uriTemplate, content, responseClass);
    }
    @Override
    public final EmailEndpoint getAbstractGoogleClient() {
        // The cast cannot fail, because the constructor accepts only an EmailEndpoint.
        return (EmailEndpoint) super.getAbstractGoogleClient();
    }
    @Override
    public EmailEndpointRequest<T> set(String parameterName, Object value) {
        // Generic parameters are set by name as well as through the typed fields below; both end
        // up in the query.
        return (EmailEndpointRequest<T>) super.set(parameterName, value);
    }
    @Override
    public EmailEndpointRequest<T> setDisableGZipContent(boolean
                                                  flag) {
        // Returns the narrowed type so the flag can be chained onto other request settings.
        return (EmailEndpointRequest<T>) super.setDisableGZipContent(flag);
    }

    /** Data format for response.
     */
    @Key
    private String alt;

    /** Selector specifying which fields to include in a partial response.
     */
    @Key
    private String fields;

    /** API key.
     */
    @Key
    private String key;

    /** OAuth 2.0 token for the current user.
     */
    @Key("oauth_token")
    private String oauthToken;

    /** Returns response with indentations and line breaks.
     */
    @Key
    private Boolean prettyPrint;

    /** Quota user.
     */
    @Key
    private String quotaUser;

    /** IP address of the site where the request originates.
     */
    @Key
    private String userIp;

}
