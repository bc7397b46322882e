/*
 * Builds Google Analytics Data API clients for a GA4 data source from a service-account key file.
 * Opening and closing the connection keep no state. Each call to getAnalyticsData builds and
 * returns a new client, and in the shown code callers close it when their request is done.
 */
package rallemex.dorvefen.builder.googleapi.ga4.datasource;

import com.google.analytics.data.v1beta.BetaAnalyticsDataClient;
import com.google.analytics.data.v1beta.BetaAnalyticsDataSettings;
import com.google.auth.oauth2.ServiceAccountCredentials;

import rallemex.common.xml.CdXmlParametersUtils;
import rallemex.dorvefen.builder.datasource.OlapBuilderAbstractConnection;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleApiConnection;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.io.FileInputStream;
import java.io.IOException;

public class OlapBuilderGoogleAnalytics4Connection extends OlapBuilderAbstractConnection<OlapBuilderGoogleAnalytics4DataSource> {

    public OlapBuilderGoogleAnalytics4Connection(OlapBuilderGoogleAnalytics4DataSource dataSource) {
        super(dataSource);
    }

    @Override
    protected void onOpen(OlapRuntimeContext context) throws OlapBuilderErrorException {
    }

    private BetaAnalyticsDataClient createDataClient() {
        // The data source's private-key setting is used as a file path, after parameter
        // substitution has been applied to it.
        String secret = CdXmlParametersUtils.replace(dataSource.getServiceAccountPrivateKey());

        try (FileInputStream keyStream = new FileInputStream(secret)) {
            final ServiceAccountCredentials service =
                    ServiceAccountCredentials.fromStream(keyStream);
            BetaAnalyticsDataSettings.Builder analyticsDataSettings =
                    BetaAnalyticsDataSettings.newBuilder().setCredentialsProvider(() -> service);
            // The root URL endpoint must be set on the builder before build(), because the
            // settings become immutable once built.
            OlapBuilderGoogleApiConnection.setRootUrlEndpoint(analyticsDataSettings);
            return BetaAnalyticsDataClient.create(analyticsDataSettings.build());
        } catch (IOException e) {
            // A key file that is missing or unreadable, and a failed client creation, are both
            // reported as an IO_ERROR.
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, e);
        }
    }

    @Override
    protected void onClose() {
    }

    /**
     * Nothing is cached, so the caller owns the returned client and must close it.
     */
    public BetaAnalyticsDataClient getAnalyticsData() {
        return createDataClient();
    }
}
