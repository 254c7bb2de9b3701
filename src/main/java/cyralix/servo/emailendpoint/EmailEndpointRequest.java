package cyralix.servo.emailendpoint;

import e.c.c.a.d.m;

/**
 * Myemailendpoint request.
 *
 * @param <T> the type of response data
 */
public abstract class EmailEndpointRequest<T> extends com.google.api.client.googleapis.e.d.b<T> {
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
        // Response type T is the class passed as responseClass, so the cast in o is valid only for
        // an EmailEndpoint client.
        super(client, method, uriTemplate, content, responseClass);
    }
    @Override
    public final EmailEndpoint o() {
        // The cast cannot fail, because the constructor accepts only an EmailEndpoint.
        return (EmailEndpoint) super.o();
    }
    @Override
    public EmailEndpointRequest<T> e(
            String parameterName, Object value) {
        // Generic parameters are set by name as well as through the typed fields below; both end
        // up in the query.
        return (EmailEndpointRequest<T>) super.e(parameterName, value);
    }
    @Override
    public EmailEndpointRequest<T> r(boolean
                                                  flag) {
        // Returns the narrowed type so the flag can be chained onto other request settings.
        return (EmailEndpointRequest<T>) super.r(flag);
    }

    /** Data format for response.
     */
    @m
    private String alt;

    /** Selector specifying which fields to include in a partial response.
     */
    @m
    private String fields;

    /** API key.
     */
    @m
    private String key;

    /** OAuth 2.0 token for the current user.
     */
    @m("oauth_token")
    private String oauthToken;

    /** Returns response with indentations and line breaks.
     */
    @m
    private Boolean prettyPrint;

    /** Quota user.
     */
    @m
    private String quotaUser;

    /** IP address of the site where the request originates.
     */
    @m
    private String userIp;

}
