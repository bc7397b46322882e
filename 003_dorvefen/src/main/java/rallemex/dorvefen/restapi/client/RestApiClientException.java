package rallemex.dorvefen.restapi.client;

/**
 * An error reported by the server in the reply of a REST API request.
 */
public class RestApiClientException extends Exception {
    private static final long serialVersionUID = 5004417436624926185L;

    /**
     * Carries only the message; no cause is attached.
     */
    public RestApiClientException(String error) {
        super(error);
    }
}
