package rallemex.dorvefen.builder.googleapi.errors;

import com.google.api.client.auth.oauth2.TokenErrorResponse;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;

import org.jetbrains.annotations.PropertyKey;

/**
 * Error codes of the Google API data sources (Analytics, BigQuery, Drive, Storage).
 */
public class OlapGoogleApiError extends OlapBuilderErrorCode {

    /**
     * Each key is PREFIX plus the name and has to exist in the resource bundle named on the
     * constructor.
     */
    public static final OlapGoogleApiError IO_ERROR = new OlapGoogleApiError(PREFIX + "GOOGLE_IO_ERROR");
    public static final OlapGoogleApiError UNEXPECTED_ERROR = new OlapGoogleApiError(PREFIX + "GOOGLE_UNEXPECTED_ERROR");
    public static final OlapGoogleApiError GOOGLE_OAUTH_IO_ERROR = new OlapGoogleApiError(PREFIX + "GOOGLE_OAUTH_IO_ERROR");
    public static final OlapGoogleApiError GOOGLE_API_ERROR = new OlapGoogleApiError(PREFIX + "GOOGLE_API_ERROR");
    public static final OlapGoogleApiError GOOGLE_TOKEN_ERROR = new OlapGoogleApiError(PREFIX + "GOOGLE_TOKEN_ERROR");
    public static final OlapGoogleApiError GA_WEBSITE_NOT_FOUND = new OlapGoogleApiError(PREFIX + "GA_WEBSITE_NOT_FOUND");
    public static final OlapGoogleApiError GA_INTERNAL_ERROR = new OlapGoogleApiError(PREFIX + "GA_INTERNAL_ERROR");
    public static final OlapGoogleApiError GA_INVALID_GADATE_TYPE = new OlapGoogleApiError(PREFIX + "GA_INVALID_GADATE_TYPE");

    /**
     * Kept fixed so the serialized form of these codes stays compatible when the class changes.
     */
    private static final long serialVersionUID = 4412781659035127211L;

    /**
     * The annotation ties the key to that bundle, so a key missing from it can be caught while
     * editing.
     */
    protected OlapGoogleApiError(@PropertyKey(resourceBundle = "rallemex.dorvefen.builder.googleapi.errors.OlapGoogleApiError") String key) {
        super(key);
    }

    /**
     * @param entityType "Table" or "Datasource"
     * @param name       the table or data source name
     * @param ex         the error answered by the Google API
     */
    public static OlapBuilderErrorException error(String entityType, String name, GoogleJsonResponseException ex) {
        final GoogleJsonError details = ex.getDetails();
        // An error body that Google did not send as JSON leaves no details. The HTTP status
        // message is used then.
        final String message = details != null ? details.getMessage() : ex.getStatusMessage();
        // Both error methods pass the same arguments in the same order: entity type, name, HTTP
        // status, message.
        return new OlapBuilderErrorException(ex, GOOGLE_API_ERROR, entityType, name, ex.getStatusCode(), message);
    }

    /**
     * @param entityType "Table" or "Datasource"
     * @param name       the table or data source name
     * @param ex         the error answered while refreshing or exchanging an OAuth token
     */
    public static OlapBuilderErrorException error(String entityType, String name, TokenResponseException ex) {
        final TokenErrorResponse details = ex.getDetails();
        // For example error "invalid_grant" with description "Bad Request" gives "invalid_grant :
        // Bad Request". Without a description it gives "invalid_grant".
        final String message = details == null ? ex.getStatusMessage()
                : details.getErrorDescription() == null ? details.getError() : details.getError() + " : " + details.getErrorDescription();
        return new OlapBuilderErrorException(ex, GOOGLE_TOKEN_ERROR, entityType, name, ex.getStatusCode(), message);
    }
}
