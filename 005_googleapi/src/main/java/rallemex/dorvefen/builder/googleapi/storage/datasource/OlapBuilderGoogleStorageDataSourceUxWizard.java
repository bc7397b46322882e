/*
 * Adapts the shared Google data-source wizard to Cloud Storage. Its web-token step uses a storage
 * UI model, whose bucket name becomes the credential sub-scope. Credentials are checked with the
 * connection's static bucket lookup. When asked for a data source from the UI, it builds a fresh
 * data source carrying only the bucket name from that step, and only if the step model exists.
 */
package rallemex.dorvefen.builder.googleapi.storage.datasource;

import com.google.api.client.auth.oauth2.Credential;

import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleApiDataSource;
import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleDataSourceUxWizard;
import rallemex.dorvefen.builder.googleapi.common.OlapBuilderWizardWebTokenUxModel;

import org.jetbrains.annotations.NotNull;

class OlapBuilderGoogleStorageDataSourceUxWizard extends OlapBuilderGoogleDataSourceUxWizard<OlapBuilderGoogleStorageDataSource, OlapBuilderGoogleStorageUxModel, OlapBuilderWizardWebTokenUxModel>
{
   OlapBuilderGoogleStorageDataSourceUxWizard(OlapBuilderGoogleStorageDataSource ds, String dataSourceTypeId)
   {
      super(dataSourceTypeId, createUxCreateWizardSteps(), ds);
   }

   @Override
   @NotNull
   public OlapBuilderGoogleStorageUxModel createWebTokenModel()
   {
      return new OlapBuilderGoogleStorageUxModel();
   }

   @Override
   protected String getCredentialSubScope(OlapBuilderGoogleStorageUxModel info)
   {
      return info.getBucketName();
   }

   @Override
   protected void checkCredentialAndThrow(Credential cred, String subScope)
   {
      // Throws a RuntimeException when the bucket cannot be fetched with cred; returning normally
      // counts as a passed check.
      OlapBuilderGoogleStorageConnection.checkCredentialAndThrow(cred, subScope);
   }

   @Override
   public OlapBuilderGoogleApiDataSource getDataSourceFromUIForWebtoken()
   {
      OlapBuilderGoogleStorageUxModel websiteModel = getStepModelFor(OlapBuilderGoogleStorageUxModel.class);
      OlapBuilderGoogleStorageDataSource dataSource = new OlapBuilderGoogleStorageDataSource();
      // Without a storage step model, the returned data source keeps a null bucket name.
      if (websiteModel != null)
      {
         dataSource.setBucketName(websiteModel.getBucketName());
      }
      return dataSource;
   }
}
