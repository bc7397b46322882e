/*
 * Defines a view over one underlying table that names address columns to geocode, with an option
 * to add a formatted address and a language for the lookup. The XML binding stores column
 * references only. Reference solving first clears the resolved column list, and column solving
 * then rebuilds it against the underlying table. The package-private getters hand the resolved
 * columns and options to OlapBuilderGeoDataViewLogic and OlapBuilderGeoViewValidator, so column
 * solving must have run before either of them reads the address columns.
 */
package rallemex.dorvefen.builder.model.impl.view.geo;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.executor.common.OlapBuilderSchedulingPolicy;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.dorvefen.builder.model.impl.view.common.OlapBuilderSingleTableDataView;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;
import rallemex.dorvefen.builder.ux.meta.dataview.UxBuilderDataViewTypeGroupId;
import rallemex.dorvefen.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.List;

@XmlRootElement(name="geoDataView")
public class OlapBuilderGeoDataView extends OlapBuilderSingleTableDataView<OlapBuilderGeoDataView, OlapBuilderGeoDataViewLogic>
{
  /**
   * Property descriptors that carry the field names; the validator attaches its column-type errors
   * to ADDRESS_COL.
   */
  public static final CdProperty ADDRESS_COL = new CdReadWriteProperty(OlapBuilderGeoDataView.class, "addressColRefs");
  public static final CdProperty ADDFORMATTEDADDRESS = new CdReadWriteProperty(OlapBuilderGeoDataView.class, "addFormattedAddress");  
  public static final CdProperty LANGUAGE = new CdReadWriteProperty(OlapBuilderGeoDataView.class, "language");
  
  /**
   * Required in XML; each entry later produces two or three generated output columns.
   */
  @XmlElement(name="addressColRef", required = true)
  private List<OlapBuilderDataColumnRef> addressColRefs;
  
  @XmlElement(name="addFormattedAddress")
  private boolean addFormattedAddress;
  
  @XmlElement(name="language")
  private String language;
  
  /**
   * Not serialized; stays null until solveDirectReferencesColumns runs, and is reset by
   * solveDirectReferences.
   */
  @XmlTransient
  private List<IOlapBuilderDataColumnDef> addressColDefs;

  @Override
  public UxBuilderDataViewTypeGroupId getUxGroupId() 
  { 
    return UxBuilderDataViewTypeGroupId.dvTypeGroupOthers; 
  }

  @Override
  protected OlapBuilderGeoDataViewLogic createLogic()
  {
    return new OlapBuilderGeoDataViewLogic(this);
  }

  @Override
  public OlapBuilderSchedulingPolicy schedulingPolicy() 
  {
    return OlapBuilderSchedulingPolicy.NONE;
  }

  @Override
  public String getInternalFriendlyTypeName()
  {
    // Falls back to "<null>" so a name can still be built before the underlying table is resolved.
    return "Google Geo View ( "+ (underlying != null ? underlying.getName() : "<null>") +" )";
  }

  @Override
  public OlapValidator<OlapBuilderValidationContext, IOlapBuilderSchemaDef, OlapBuilderGeoDataView> getValidator()
  {
    return new OlapBuilderGeoViewValidator();
  }

  @Override
  public void solveDirectReferences(OlapBuilderReferenceSolver referenceSolver)
  {
    super.solveDirectReferences(referenceSolver);
    // Drops the columns from any earlier solve; they are rebuilt only in
    // solveDirectReferencesColumns, which must follow.
    addressColDefs = null;
  }

  @Override
  public void solveDirectReferencesColumns(OlapBuilderReferenceSolver referenceSolver)
  {
    super.solveDirectReferencesColumns(referenceSolver);
    // Resolved against the underlying table in the order of addressColRefs, and the logic's
    // generated columns follow that same order.
    addressColDefs = referenceSolver.getColumns(underlying, addressColRefs);
  }
  
  /**
   * Null if column references have not been solved yet.
   */
  List<IOlapBuilderDataColumnDef> getAddressColDefs()
  {
    return addressColDefs;
  }
  
  boolean isAddFormattedAddress()
  {
    return addFormattedAddress;
  }
  
  String getLanguage()
  {
    return language;
  }
}
