package cyralix.servo.ticket;

/**
 * Ticketendpoint request.
 *
 * @param <T> the type of response data
 */
public abstract class TicketEndpointRequest<T> extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {

  /**
   * @param client Google client
   * @param method HTTP Method
   * @param uriTemplate URI template for the path relative to the base URL
   * @param content A POJO that can be serialized into JSON or {@code null} for none
   * @param responseClass response class to parse into
   */
  public TicketEndpointRequest(
      TicketEndpoint client, String method, String uriTemplate, Object content, Class<T> responseClass) {
    super(client, method, uriTemplate, content, responseClass);
  }

  @Override
  public TicketEndpointRequest<T> set(String fieldName, Object value) {
    // super.set returns this request, so the cast holds; narrowing keeps the request type through
    // chained set calls.
    return (TicketEndpointRequest<T>) super.set(fieldName, value);
  }
}
