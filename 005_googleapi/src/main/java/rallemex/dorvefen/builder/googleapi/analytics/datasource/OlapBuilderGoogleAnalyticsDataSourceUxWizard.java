package rallemex.dorvefen.builder.googleapi.analytics.datasource;

import com.google.api.client.auth.oauth2.Credential;

import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleApiDataSource;
import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleDataSourceUxWizard;
import rallemex.dorvefen.builder.googleapi.common.OlapBuilderWizardWebTokenUxModel;

import org.jetbrains.annotations.NotNull;

class OlapBuilderGoogleAnalyticsDataSourceUxWizard extends OlapBuilderGoogleDataSourceUxWizard<OlapBuilderGoogleAnalyticsDataSource, OlapBuilderGAWebsiteUxModel, OlapBuilderWizardWebTokenUxModel> {

    OlapBuilderGoogleAnalyticsDataSourceUxWizard(OlapBuilderGoogleAnalyticsDataSource ds, String dataSourceTypeId) {
        super(dataSourceTypeId, createUxCreateWizardSteps(), ds);
    }

    @Override
    @NotNull
    public OlapBuilderGAWebsiteUxModel createWebTokenModel() {
        return new OlapBuilderGAWebsiteUxModel();
    }

    @Override
    protected String getCredentialSubScope(OlapBuilderGAWebsiteUxModel info) {
        return info.getWebsite();
    }

    @Override
    protected void checkCredentialAndThrow(Credential cred, String subScope) {
        // Called only to throw: no account, or no account matching the website, raises an error;
        // the result is ignored.
        OlapBuilderGoogleAnalyticsConnection.getExistingMatchingAccount(cred, subScope);
    }

    /**
     * Builds a data source holding only the website; the account id stays null and is found when
     * the connection opens.
     */
    @Override
    public OlapBuilderGoogleApiDataSource getDataSourceFromUIForWebtoken() {
        OlapBuilderGAWebsiteUxModel websiteModel = getStepModelFor(OlapBuilderGAWebsiteUxModel.class);

        OlapBuilderGoogleAnalyticsDataSource dataSource = new OlapBuilderGoogleAnalyticsDataSource();
        // No website step means a data source without a URL, so opening the connection skips the
        // profile lookup.
        if (websiteModel != null) {
            dataSource.setWebsiteUrl(websiteModel.getWebsite());
        }

        return dataSource;
    }
}
