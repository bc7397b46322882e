/*
 * Holds the bucket name entered in the wizard's web-token step; BUCKET_NAME describes the field,
 * and the getter feeds both the credential sub-scope and the data source the wizard builds.
 */
package rallemex.dorvefen.builder.googleapi.storage.datasource;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderUxModel;

public class OlapBuilderGoogleStorageUxModel implements OlapBuilderUxModel
{
   public static final CdProperty BUCKET_NAME = new CdReadWriteProperty(OlapBuilderGoogleStorageUxModel.class, "bucketName");

   private String bucketName;

   public String getBucketName()
   {
      return bucketName;
   }
}
