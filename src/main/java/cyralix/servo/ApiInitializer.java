package cyralix.servo;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;

import cyralix.ridesofferia.R;

/**
 * Points every endpoint client at the app's backend: the root URL comes from the setting
 * backend_root_url.
 */
public class ApiInitializer {

    /**
     * Call this before build(). It reads MyApplication.instance, which MyApplication.onCreate sets
     * first.
     */
    public static void configure(AbstractGoogleJsonClient.Builder builder) {
        builder.setRootUrl(MyApplication.instance.getString(R.string.backend_root_url));
    }
}
