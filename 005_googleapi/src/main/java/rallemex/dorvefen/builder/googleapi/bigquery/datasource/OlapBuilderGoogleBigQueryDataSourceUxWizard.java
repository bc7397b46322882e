package rallemex.dorvefen.builder.googleapi.bigquery.datasource;

import com.google.api.client.auth.oauth2.Credential;

import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleApiDataSource;
import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleDataSourceUxWizard;
import rallemex.dorvefen.builder.googleapi.common.OlapBuilderWizardWebTokenUxModel;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.dorvefen.builder.ux.meta.datasource.wizard.UxBuilderCreateDataSourceWizardSteps;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Wizard for a BigQuery data source: the web token is kept under the token sub-scope, and the
 * project is asked in its own step (the scope step of a service account).
 */
class OlapBuilderGoogleBigQueryDataSourceUxWizard extends OlapBuilderGoogleDataSourceUxWizard<OlapBuilderGoogleBigqueryDataSource, OlapBuilderGoogleBigQueryUxModel, OlapBuilderWizardWebTokenUxModel> {

    OlapBuilderGoogleBigQueryDataSourceUxWizard(OlapBuilderGoogleBigqueryDataSource ds, String dataSourceTypeId) {
        super(dataSourceTypeId, createUxCreateWizardSteps(), ds);
    }

    @Override
    @NotNull
    protected OlapBuilderGoogleBigQueryUxModel createWebTokenModel() {
        // The BigQuery model carries the token sub-scope read back by getCredentialSubScope.
        return new OlapBuilderGoogleBigQueryUxModel();
    }

    @Override
    @NotNull
    protected Object createScopeModelForService() {
        // A service account needs no token sub-scope, only the project.
        return new OlapBuilderGoogleBigQueryDSUxModel();
    }

    @Override
    protected String getCredentialSubScope(OlapBuilderGoogleBigQueryUxModel info) {
        return info.getTokenSubscope();
    }

    @Override
    protected void checkCredentialAndThrow(Credential cred, String subScope) {
        // The sub-scope plays no part in the check: only the credential is probed.
        OlapBuilderGoogleBigqueryConnection.checkCredentialAndThrow(cred);
    }

    @Override
    protected boolean hasExtraStep() {
        // True, so the project step of extraSteps follows the authorization.
        return true;
    }

    @Override
    protected List<UxBuilderWizardStep> extraSteps() {
        // Once authorized with a web token, the project is asked.
        return Collections.singletonList(UxBuilderCreateDataSourceWizardSteps.props(true, new OlapBuilderGoogleBigQueryDSUxModel()));
    }

    /**
     * Used for both authorization types: each step model present sets its part of the data source.
     */
    @Override
    public OlapBuilderGoogleApiDataSource getDataSourceFromUIForWebtoken() {
        // A model is null when its step was not shown; that part of the data source is then left
        // unset.
        final OlapBuilderGoogleBigQueryUxModel tokenModel = getStepModelFor(OlapBuilderGoogleBigQueryUxModel.class);
        final OlapBuilderGoogleBigQueryDSUxModel projectModel = getStepModelFor(OlapBuilderGoogleBigQueryDSUxModel.class);

        // A new data source is built on each call; the one given to the constructor is not changed
        // here.
        final OlapBuilderGoogleBigqueryDataSource dataSource = new OlapBuilderGoogleBigqueryDataSource();
        if (tokenModel != null) {
            dataSource.setTokenSubscope(tokenModel.getTokenSubscope());
        }
        if (projectModel != null) {
            dataSource.setProjectId(projectModel.getProjectId());
        }
        return dataSource;
    }
}
