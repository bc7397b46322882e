/*
 * Holds a BigQuery data source's project id for the builder UI and exposes it through a read-write
 * property bound to the projectId field.
 */
package rallemex.dorvefen.builder.googleapi.bigquery.datasource;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderUxModel;

public class OlapBuilderGoogleBigQueryDSUxModel implements OlapBuilderUxModel {
  public static final CdProperty PROJECT_ID = new CdReadWriteProperty(OlapBuilderGoogleBigQueryDSUxModel.class, "projectId"); //NON-NLS

  private String projectId;

  public String getProjectId() {
    return projectId;
  }

}
