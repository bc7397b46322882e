package rallemex.dorvefen.restapi.client.request;

/**
 * How the parameters of a request are sent: in the URL (GET) or as a JSON body (POST).
 */
public enum RestApiClientRequestKind {
    /**
     * Parameters are added to the URL, as addParams does.
     */
    GET,
    /**
     * Parameters are sent as the JSON text of getJsonParams.
     */
    POST
}
