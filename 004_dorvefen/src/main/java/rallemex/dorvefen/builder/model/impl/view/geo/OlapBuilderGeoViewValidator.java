/*
 * Validates a geo view by first running the base view checks, then checking that the geocoding
 * service can be obtained from the application context, and reporting an error if that lookup
 * throws. It then reports one error, attached to the address-column property, for each resolved
 * address column whose type is not a string.
 */
package rallemex.dorvefen.builder.model.impl.view.geo;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;
import rallemex.dorvefen.builder.model.validation.view.OlapBuilderBaseDataViewValidator;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;

public class OlapBuilderGeoViewValidator extends OlapBuilderBaseDataViewValidator<OlapBuilderGeoDataView>
{
  @Override
  protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderSchemaDef schemaDef, OlapBuilderGeoDataView view)
  {
    super.doValidate(context, schemaDef, view);
    try
    {
      // The returned service is discarded; only whether the lookup throws matters here.
      OlapEngineApplicationContext.get().getOlapEngineComponent().getGviServiceManager().getGeoService();
    }
    catch(Exception ex)
    {
      context.addError(OlapBuilderErrorCode.UNEXPECTED_ERROR, "GeoService is not available, active the GeoService to use this view");
    }
    // Iterates the resolved definitions, so column references must already be solved for the view.
    for(IOlapBuilderDataColumnDef columnRef : view.getAddressColDefs())
    {
      // Non-string columns are rejected because the logic casts each address value to String.
      if(columnRef.getType().isString() == false)
      {
        context.addError(OlapBuilderGeoDataView.ADDRESS_COL, OlapBuilderErrorCode.UNEXPECTED_ERROR, "All columns need to be of type String, column '"+columnRef.getName()+"' is of type "+columnRef.getType().getName()); 
      }
    }
  }
  
}
