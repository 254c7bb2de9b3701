package cyralix.servo.payment;

import com.google.api.client.googleapis.GoogleUtils;

import cyralix.servo.payment.model.Payment;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

/**
 * Service definition for PaymentApiEndpoint (v1).
 */
public class PaymentApiEndpoint extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {

  static {
    // Same version gate as the participation endpoint: major version 1, minor version 15 or
    // higher, checked once at class load.
    Preconditions.checkState(
        GoogleUtils.MAJOR_VERSION == 1 && GoogleUtils.MINOR_VERSION >= 15,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.25.0 of the paymentApi library.",
        GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://backend.example/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "paymentApi/v1/";

  /**
   * @param builder builder
   */
  PaymentApiEndpoint(Builder builder) {
    // Configuration comes only from the builder.
    super(builder);
  }

  /**
   * Every request created below passes through this hook before being returned.
   */
  @Override
  protected void initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> httpClientRequest) throws java.io.IOException {
    super.initialize(httpClientRequest);
  }

  /**
   * Creates a request that processes the given payment.
   *
   * @param content the {@link Payment}
   * @return the request
   */
  public ProcessPayment processPayment(Payment content) throws java.io.IOException {
    // Built but not sent; setIsTest may be chained before execution.
    ProcessPayment result = new ProcessPayment(content);
    initialize(result);
    return result;
  }

  /**
   * POST to process_payment; the reply is parsed as a Payment, whose status can then be read.
   */
  public class ProcessPayment extends PaymentApiRequest<Payment> {

    private static final String REST_PATH = "process_payment";

    /**
     * Creates a POST request for the given payment.
     *
     * @param content the {@link Payment}
     */
    protected ProcessPayment(Payment content) {
      // The payment is the JSON body; outer instance supplies the base URL.
      super(PaymentApiEndpoint.this, "POST", REST_PATH, content, Payment.class);
    }

    @Override
    public ProcessPayment set(String name, Object value) {
      return (ProcessPayment) super.set(name, value);
    }

    /**
     * Query parameter; when left null it is not sent at all.
     */
    @Key
    private java.lang.Boolean isTest;

    public ProcessPayment setIsTest(java.lang.Boolean isTest) {
        this.isTest = isTest;
        return this;
    }

  }

  /**
   * Builder for {@link PaymentApiEndpoint}.
   */
  public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {

    /**
     * Creates a builder for the given transport, JSON factory and request initializer.
     */
    public Builder(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
        HttpRequestInitializer httpRequestInitializer) {
      // Base address is root URL plus paymentApi/v1/.
      super(
          transport,
          jsonFactory,
          DEFAULT_ROOT_URL,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
      // Batch requests go to root URL plus "batch".
      setBatchPath("batch");
    }

    /** Builds a new instance of {@code PaymentApiEndpoint}. */
    public PaymentApiEndpoint build() {
      return new PaymentApiEndpoint(this);
    }

    public Builder setApplicationName(String applicationName) {
      // Cast needed since the parent returns its own builder type.
      return (Builder) super.setApplicationName(applicationName);
    }

    public Builder setBatchPath(String batchPath) {
      super.setBatchPath(batchPath);
      return this;
    }

    @Override
    public Builder setGoogleClientRequestInitializer(
        com.google.api.client.googleapis.services.GoogleClientRequestInitializer googleClientRequestInitializer) {
      return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }

    @Override
    public Builder setRootUrl(String value) {
      return (Builder) super.setRootUrl(value);
    }

    @Override
    public Builder setServicePath(String value) {
      return (Builder) super.setServicePath(value);
    }
  }
}
