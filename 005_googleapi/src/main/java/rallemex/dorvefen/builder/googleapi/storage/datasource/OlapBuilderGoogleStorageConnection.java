/*
 * Builds the Google Cloud Storage JSON client for a data source and answers the scope questions of
 * the shared Google API connection base. It reports the read-only storage scope and uses the data
 * source's bucket name as the sub-scope. A static check builds a separate client straight from a
 * given credential and fetches the bucket's metadata, turning any I/O failure into a runtime
 * exception, so a credential can be validated before any data source exists.
 */
package rallemex.dorvefen.builder.googleapi.storage.datasource;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.storage.Storage;

import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleApiConnection;

import java.io.IOException;

public class OlapBuilderGoogleStorageConnection extends OlapBuilderGoogleApiConnection<Storage, OlapBuilderGoogleStorageDataSource>
{
   public OlapBuilderGoogleStorageConnection(OlapBuilderGoogleStorageDataSource dataSource)
   {
      super(dataSource);
   }

   @Override
   protected Storage buildClient(HttpRequestInitializer initializer, HttpTransport httpTransport, JsonFactory jsonFactory)
   {
      Storage.Builder builder = new Storage.Builder(httpTransport, jsonFactory, initializer);
      // The library's default root URL is kept unless getRootUrl returns a non-null override.
      if (getRootUrl() != null)
      {
         builder.setRootUrl(getRootUrl());
      }
      return builder.setApplicationName("dorveFen Local App").build();
   }

   @Override
   public String getAccountScope()
   {
      return "https://www.googleapis.com/auth/devstorage.read_only";
   }

   @Override
   public String getSubSccope()
   {
      return dataSource.getBucketName();
   }

   String getBucketName()
   {
      return dataSource.getBucketName();
   }

   /**
    * Uses the shared HTTP_TRANSPORT and JSON_FACTORY with the credential as request initializer;
    * returning normally means the bucket was readable with that credential.
    */
   public static void checkCredentialAndThrow(Credential cred, String bucketName)
   {
      try
      {
         Storage.Builder builder = new Storage.Builder(HTTP_TRANSPORT, JSON_FACTORY, cred);
         if (getRootUrl() != null)
         {
            builder.setRootUrl(getRootUrl());
         }
         Storage storage = builder.setApplicationName("dorveFen Local App").build();
         // The returned bucket metadata is discarded, since only whether the call throws matters;
         // a missing bucket or refused access surfaces as an IOException.
         storage.buckets().get(bucketName).execute();
      }
      catch (IOException ex)
      {
         // Only the original message is kept in the text; the IOException is not attached as the
         // cause.
         throw new RuntimeException("No Authorization to access Storage bucket [" + bucketName + "] : " + ex.getMessage());
      }
   }
}
