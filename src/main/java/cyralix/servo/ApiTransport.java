package cyralix.servo;

import com.google.api.client.http.HttpRequestInitializer;

/**
 * The HTTP request initializer handed to the endpoint client builders: the backend needs no
 * credential, so there is none.
 */
public class ApiTransport {

    public static HttpRequestInitializer create() {
        // The client builders accept null here, and requests then go out with no credential
        // attached.
        return null;
    }
}
