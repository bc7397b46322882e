/*
 * Processes rows for the geo view. Column setup outputs copies of all selected underlying columns,
 * followed by latitude and longitude doubles for each address column, plus an optional
 * formatted-address string. For each incoming row, the view geocodes every address column once and
 * then passes on a lazy row that maps each column index either back to the source row or to a
 * field of the found location. Setup must run before rows arrive because it fills
 * underlyingColCount and addFormattedAddress. onProcessingInit must also run first, since it
 * supplies geoService.
 */
package rallemex.dorvefen.builder.model.impl.view.geo;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.def.OlapBuilderAbstractTableRow;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.builder.model.impl.view.common.OlapBuilderSingleTableDataViewLogic;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.service.geocoder.GeoCoderParameters;
import rallemex.dorvefen.olap.service.geocoder.GeoLocation;
import rallemex.dorvefen.olap.service.geocoder.GeoService;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderGeoDataViewLogic extends OlapBuilderSingleTableDataViewLogic<OlapBuilderGeoDataView>
{
  /**
   * Suffixes appended to the address column's name, e.g. column "City" yields "City#Latitude" and
   * "City#Longitude".
   */
  private static final String IC3_FORMATTED_ADDRESS_NAME = "#FormattedAddressName";
  private static final String IC3_LATITUDE = "#Latitude";
  private static final String IC3_LONGITUDE = "#Longitude";

  private GeoService geoService;  
  /**
   * Generated columns, grouped per address column as latitude, longitude, then the optional
   * formatted address.
   */
  private ArrayList<OlapBuilderDataColumn> newColumns;
  /**
   * Boundary index: column indexes below it come from the underlying row, and those at or above it
   * come from geocoding.
   */
  private int underlyingColCount;
  private boolean addFormattedAddress;
  private String serviceLanguage;
  
  public OlapBuilderGeoDataViewLogic(OlapBuilderGeoDataView view)
  {
    super(view);
  }

  @SuppressWarnings("resource")
  @Override
  public List<IOlapBuilderDataColumnDef> doSetupSelectedColumns(OlapBuilderErrorManager errorManager, OlapBuilderReferenceSolver referenceSolver)
  {
    IOlapBuilderTabularDataDef underlying = view.getDirectUnderlying();
    // Without an underlying table the view has no columns, and the cached fields below stay unset.
    if(underlying == null)
    {
      return new ArrayList<>();
    }
    // Cached on the logic so the row wrapper uses the same settings that shaped the column layout.
    addFormattedAddress = view.isAddFormattedAddress();
    serviceLanguage = view.getLanguage();
    List<IOlapBuilderDataColumnDef> underlyingColumns = underlying.getSelectedColumns();
    newColumns = new ArrayList<>();
    List<IOlapBuilderDataColumnDef> addressCol = view.getAddressColDefs();
    // Example: two address columns with the formatted address on give six new columns: lat, lng,
    // address, lat, lng, address.
    for(int i = 0;i < addressCol.size();i++)
    {  
      IOlapBuilderDataColumnDef columnDef = addressCol.get(i);
      newColumns.add(new OlapBuilderDataColumn(OlapBuilderInputType.DOUBLE, "VIEW", columnDef.getName()+IC3_LATITUDE));
      newColumns.add(new OlapBuilderDataColumn(OlapBuilderInputType.DOUBLE, "VIEW", columnDef.getName()+IC3_LONGITUDE));
      if(addFormattedAddress)
      {
        newColumns.add(new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "VIEW", columnDef.getName()+IC3_FORMATTED_ADDRESS_NAME));
      }
    }

    // Underlying columns are placed first, so their indexes 0..n-1 line up with underlyingColCount
    // in onNewRow.
    underlyingColCount = underlyingColumns.size();
    List<IOlapBuilderDataColumnDef> columns = new ArrayList<>();
    underlyingColumns.forEach(col-> columns.add(col.duplicateForView(null)));
    columns.addAll(newColumns);
    return columns;
  }
 
  @Override
  protected void onProcessingInit(OlapBuilderContext context)
  {
    super.onProcessingInit(context);
    OlapEngineRequestContext engineContext = context.getEngineContext();
    // Looked up once per processing run and then reused by every lookupLocation call.
    geoService = engineContext.getGeoService();
  }

  @Override
  public boolean onNewRow(OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable,
                          IOlapBuilderTabularDataDef tabularData, List<IOlapBuilderDataColumnDef> columns,
                          @Nullable IOlapBuilderTablePartitionKey partition, int rowNb, IOlapBuilderTableRow data)
  {
    // Every address column of the row is geocoded up front, before any column is read from the
    // wrapper.
    List<GeoLocation> geoLocations = lookupLocations(data, view.getAddressColDefs());
    OlapBuilderAbstractTableRow viewDataRow = new OlapBuilderAbstractTableRow()
        {
          @Override
          public Object getDataImpl(IOlapBuilderDataColumnDef columnDef)
          {
            if(columnDef.getIndex() < underlyingColCount)
            {
              return data.getJavaNativeDataValue(columnDef);
            }
            // Example: underlyingColCount 4, formatted address on (3 columns per address), index
            // 8: relPos 4, locPos 1, locType 1, which is the longitude of the second address
            // column.
            int addCols = (addFormattedAddress ? 3 : 2);
            int relPos = columnDef.getIndex() - underlyingColCount;
            int locPos = relPos / addCols;
            int locType = relPos % addCols;
            GeoLocation geo = geoLocations.get(locPos);
            // A null address or an empty result leaves every generated column for that address
            // null.
            if(geo == null)
            {
              return null;
            }
            switch(locType)
            {
            case 0:
              return geo.lat;
            case 1:
              return geo.lng;
            // Reached only with locType 2, which requires three columns per address, i.e. the
            // formatted address.
            default:
              return geo.fAddress;
            }
          }
        };
    // The row's outcome is whatever firing the wrapped row downstream returns.
    return view.fireTableNewRow(context, originalTable, partition, rowNb, viewDataRow);
  }
  
  /**
   * The result runs parallel to addressColDefs and keeps null entries, so positions stay aligned
   * with locPos in the row wrapper.
   */
  private List<GeoLocation> lookupLocations(IOlapBuilderTableRow data, List<IOlapBuilderDataColumnDef> addressColDefs)
  {
    List<GeoLocation> locations = new ArrayList<>();
    for(int i = 0;i < addressColDefs.size();i++)
    {
      IOlapBuilderDataColumnDef columnDef = addressColDefs.get(i);
      GeoLocation loc = lookupLocation(data, columnDef);
      locations.add(loc);
    }
    return locations;
  }
  
  private GeoLocation lookupLocation(IOlapBuilderTableRow data, IOlapBuilderDataColumnDef addressCol)
  {
    // The cast relies on the validator's rule that address columns are strings.
    String lookupAddress = (String)data.getJavaNativeDataValue(addressCol);
    if(lookupAddress != null)
    {
      List<GeoLocation> res;
      try 
      {
        res = geoService.service(new GeoCoderParameters(serviceLanguage, lookupAddress));
      }
      catch(Exception ex)
      {
        // Any service failure aborts processing with an unchecked exception that carries only the
        // message text.
        throw new RuntimeException("GeoService Error :"+ex.getLocalizedMessage());
      }
      // Only the first match is used; a null or empty result counts as no location.
      if(res != null && res.isEmpty() == false)
      {
        return res.get(0);
      }
    }
    return null;
  }
}
