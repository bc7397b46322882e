/*
 * Builds Search Console clients for a data source from a service-account credential file. Opening
 * and closing hold nothing. Each getSearchConsole call creates a new client through
 * createDataClient, which reads the key file named by the data source and scopes it to read-only
 * webmasters access. It also applies a shared root URL override when one is set. The HTTP
 * transport and JSON factory are static and shared by every client, and a main method builds a
 * client and runs one query without any data source.
 */
package rallemex.dorvefen.builder.googleapi.searchconsole.datasource;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.searchconsole.v1.SearchConsole;
import com.google.api.services.searchconsole.v1.model.SearchAnalyticsQueryRequest;
import com.google.api.services.searchconsole.v1.model.SearchAnalyticsQueryResponse;

import rallemex.common.xml.CdXmlParametersUtils;
import rallemex.dorvefen.builder.datasource.OlapBuilderAbstractConnection;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleApiConnection;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OlapBuilderGoogleSearchConsoleConnection extends OlapBuilderAbstractConnection<OlapBuilderGoogleSearchConsole4DataSource> {

    /**
     * Shared by every client this class creates, including the one built in main.
     */
    public static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();

    public static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

    public static final String APPLICATION_NAME = "dorveFen Local App";

    public OlapBuilderGoogleSearchConsoleConnection(OlapBuilderGoogleSearchConsole4DataSource dataSource) {
        super(dataSource);
    }

    /**
     * Nothing is opened here; instead, a client is created on each call to getSearchConsole.
     */
    @Override
    protected void onOpen(OlapRuntimeContext context) throws OlapBuilderErrorException {

    }

    /**
     * Any IOException, from a missing file to an unreadable credential, is rethrown as an
     * OlapBuilderErrorException with IO_ERROR.
     */
    private SearchConsole createDataClient() {
        // The data source value is used as the path of a JSON credential file, after it passes
        // through CdXmlParametersUtils.replace.
        String secret = dataSource.getServiceAccountPrivateKey();
        secret = CdXmlParametersUtils.replace(secret);
        // try-with-resources closes the file once fromStream has read the credential, and the
        // built client does not use the stream afterwards.
        try (FileInputStream stream = new FileInputStream(secret)) {
            // create the required scopes
            List<String> scopes = Collections.singletonList("https://www.googleapis.com/auth/webmasters.readonly");
            GoogleCredential credentials = GoogleCredential.fromStream(stream)
                    .createScoped(scopes);

            // create new search console client
            final SearchConsole.Builder builder = new SearchConsole.Builder(HTTP_TRANSPORT, JSON_FACTORY, credentials)
                    .setApplicationName(APPLICATION_NAME);
            // The library's default root URL is kept unless the shared Google API connection
            // provides one.
            if (OlapBuilderGoogleApiConnection.getRootUrl() != null) {
                builder.setRootUrl(OlapBuilderGoogleApiConnection.getRootUrl());
            }
            return builder.build();
        } catch (IOException e) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, e);
        }
    }

    @Override
    protected void onClose() {
    }

    /**
     * Each call builds a fresh client and rereads the credential file, so a caller making many
     * requests can keep the returned client.
     */
    public SearchConsole getSearchConsole() {
        return createDataClient();
    }

    /**
     * Runs one search analytics query against a fixed site with a fixed key path, a fixed date
     * range, the page, query and date dimensions and a row limit of 25000. It touches no data
     * source and does not read the response.
     */
    public static void main(String[] args) throws Exception {

        String key = "/Users/jdoe/Development/dorveFenServer/plugins/ic3-plugin-google-analytics/src/test/java/rallemex/dorvefen/builder/googleapi/analytics/dorveFenDev4GA.json";

        // create the required scopes
        List<String> scopes = Collections.singletonList("https://www.googleapis.com/auth/webmasters.readonly");
        GoogleCredential credentials = GoogleCredential.fromStream(new FileInputStream(key))
                .createScoped(scopes);

        // create new search console client
        SearchConsole searchConsole = new SearchConsole.Builder(HTTP_TRANSPORT, JSON_FACTORY, credentials)
                .setApplicationName(APPLICATION_NAME)
                .build();

        SearchConsole.Searchanalytics searchAnalytics = searchConsole.searchanalytics();

        SearchAnalyticsQueryRequest queryRequest = new SearchAnalyticsQueryRequest();
        queryRequest.setStartDate("2024-01-01");
        queryRequest.setEndDate("2025-01-01");
        queryRequest.setRowLimit(25000);

        List<String> dimensions = Arrays.asList("page", "query", "date");
        queryRequest.setDimensions(dimensions);

        SearchAnalyticsQueryResponse response = searchAnalytics
                .query("https://www.site.example/", queryRequest)
                .execute();

        int count = 0;
    }
}
