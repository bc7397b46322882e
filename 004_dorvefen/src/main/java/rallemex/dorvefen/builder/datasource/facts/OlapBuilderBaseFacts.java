/*
 * Holds a fact table definition bound to XML: a data table reference by id, measures, a row
 * aggregation mode, the behaviour for unresolved rows, and links to dimensions. The links list is
 * the persisted form. Two transient maps split the resolved links into NOT_MAPPED links and all
 * others. solveReference rebuilds the maps from the id-based list, and addLink and removeLink keep
 * them in step. afterUnmarshal fills defaults for older documents, and beforeMarshal marks the
 * output as new generation and sorts the links. solveReference must run before dataView or
 * dimensionMap can be used.
 */
package rallemex.dorvefen.builder.datasource.facts;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManagerHelper;
import rallemex.dorvefen.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderChangeDefinitionListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderValidationEnabled;
import rallemex.dorvefen.builder.model.def.OlapBuilderDataViewLinksType;
import rallemex.dorvefen.builder.model.impl.OlapBuilderManyToManyFacts;
import rallemex.dorvefen.builder.model.impl.OlapBuilderMeasure;
import rallemex.dorvefen.builder.model.impl.OlapBuilderNamedDefinitionHelper;
import rallemex.dorvefen.cluster.shared.schema.S_DimensionDef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaDef;
import rallemex.dorvefen.enums.OlapFactRowAggregationType;
import rallemex.dorvefen.enums.OlapUnresolvedRowsBehavior;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import jakarta.xml.bind.annotation.XmlAccessOrder;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorOrder;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public abstract class OlapBuilderBaseFacts<T extends IOlapBuilderTabularDataDef,
                                           PARENT extends IOlapBuilderValidationEnabled,
                                           P extends IOlapBuilderBaseFactsDef>
  implements IOlapBuilderBaseFactsDef<PARENT,P>, IOlapBuilderJaxbListener
{
  public static final CdProperty  DISABLE_REVERSE_LINK  = new CdReadWriteProperty(OlapBuilderBaseFacts.class,
                                                                                  "disableReverseLink");

  @XmlAttribute(required = false)
  private Boolean                 newGeneration;

  @XmlAttribute(name = "dataTableId")
  private String                                  dataTableId;

  /**
   * This field is read only by afterUnmarshal, to derive rowFactAggregationType when that element
   * is missing.
   */
  @XmlAttribute(name = "aggregateDataSourceFacts", required = false)
  private boolean                                 aggregateDataSourceFacts;

  @XmlElement(required = false)
  private OlapFactRowAggregationType              rowFactAggregationType;

  /**
   * The getter also maps a null value to ERROR.
   */
  @XmlAttribute(name = "unresolvedRowsBehavior", required = false)
  private OlapUnresolvedRowsBehavior              unresolvedRowsBehavior  = OlapUnresolvedRowsBehavior.ERROR;

  @XmlElementRefs( {
      @XmlElementRef(name = "measure", type = OlapBuilderMeasure.class)})
  private List<IOlapBuilderMeasureDef>            measures;

  @XmlElement(required = false)
  private Boolean                                 disableReverseLink;

  /**
   * There is one entry per addLink call, and duplicate dimensions are not checked.
   */
  @XmlElement
  private List<OlapBuilderLinkXmlDefinition>      links                   = new ArrayList<OlapBuilderLinkXmlDefinition>();

  @XmlTransient
  private Map<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> dimensionMap            =
                  new HashMap<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef>();

  @XmlTransient
  private Map<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> dimensionNotMap            =
                  new HashMap<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef>();

  @XmlTransient
  private T                                     dataView;

  @Nullable
  @XmlTransient
  private IOlapBuilderCubeDef cube;

  public OlapBuilderBaseFacts()
  {}

  /**
   * The constructor sets the aggregation type directly from the flag. The aggregateDataSourceFacts
   * field itself keeps its default of false, and the list is stored as given.
   */
  public OlapBuilderBaseFacts(boolean aggregateDataSourceFacts, List<IOlapBuilderMeasureDef> measures)
  {
    setAggrType(aggregateDataSourceFacts);
    this.measures = measures;
  }

  @Override
  public void beforeMarshal()
  {
    // Every written object is marked as new generation, so reloading it keeps isNewGeneration
    // true.
    newGeneration = true;
  }

  @Override
  public void beforeMarshal(List<IOlapBuilderDimensionDef> dimensions)
  {
    // The links are reordered in place by OlapBuilderLinkXmlDefinition.sort against the given
    // dimensions before writing.
    OlapBuilderLinkXmlDefinition.sort(links, dimensions);
  }

  @Override
  public void afterUnmarshal()
  {
    // Documents written without the attribute load as old generation.
    if (newGeneration == null) {
      newGeneration = false;
    }
    // When no explicit element is present, the boolean decides the type: true gives SUM_ON_CELL
    // and false gives ADD_ROW.
    if (rowFactAggregationType == null)
    {
      setAggrType(aggregateDataSourceFacts);
    }
  }

  @Override
  public boolean isNewGeneration()
  {
    return newGeneration == null || newGeneration;
  }

  @Override
  public Set<S_DimensionDef> getDimensionsWithReverseIndex(S_SchemaDef cSchema)
  {
    // The flag must be exactly TRUE here, so a null flag does not qualify even though
    // isNewGeneration accepts it. disableReverseLink may be null. Only LAST_LEVEL links in
    // dimensionMap count, and they are looked up in the schema by name. NOT_MAPPED links are held
    // in the other map, so they are never included.
    if (newGeneration == Boolean.TRUE && disableReverseLink != Boolean.TRUE && cSchema.enableReverseLink())
    {
      Set<S_DimensionDef> set = new HashSet<S_DimensionDef>();

      dimensionMap.forEach((dim,link) -> {
        if (link != null && link.getType() == OlapBuilderDataViewLinksType.LAST_LEVEL)
        {
            set.add(cSchema.getDimension(dim.getName()));
        }
      });
      return set;
    }
    return Collections.emptySet();
  }

  /**
   * Indicates whether these facts are linked to a specific dimension
   *
   * @param dimension the dimension to look for
   * @return true if linked to provided dimension
   */
  @Override
  public boolean definesDimension(IOlapBuilderDimensionDef dimension)
  {
    // The match uses the persisted links by id, so it works before solveReference.
    // containsDimension, by contrast, uses the resolved map.
    String dimensionId = dimension.getId();
    for (OlapBuilderLinkXmlDefinition link : links)
    {
      if (link.getDimensionId().equals(dimensionId))
      {
        return true;
      }
    }
    return false;
  }

  private void setAggrType(boolean aggregateDataSourceFacts) {
    rowFactAggregationType = aggregateDataSourceFacts ? OlapFactRowAggregationType.SUM_ON_CELL :
            OlapFactRowAggregationType.ADD_ROW;
  }

  @Override
  public OlapUnresolvedRowsBehavior getUnresolvedRowsBehavior()
  {
    return unresolvedRowsBehavior == null ? OlapUnresolvedRowsBehavior.ERROR : unresolvedRowsBehavior;
  }

  public void addLink(IOlapBuilderDimensionDef dimension,
                      IOlapBuilderDataViewLinksDef linksDef)
  {
    // A null linksDef is stored in dimensionMap.
    if (linksDef != null && linksDef.getType() == OlapBuilderDataViewLinksType.NOT_MAPPED)
    {
      dimensionNotMap.put(dimension, linksDef);
    }
    else
    {
      dimensionMap.put(dimension,linksDef);
    }
    // The entry is always appended, so adding the same dimension twice leaves two entries in links
    // but one key in the map.
    links.add(new OlapBuilderLinkXmlDefinition(dimension.getId(), dimension.getName(), linksDef));
  }

  public void removeLink(IOlapBuilderDimensionDef dimension)
  {
    // Only the first entry with a matching id is removed from links.
    OlapBuilderLinkXmlDefinition linkToRemove = null;
    for (OlapBuilderLinkXmlDefinition link : links)
    {
      if (dimension.getId().equals(link.getDimensionId()))
      {
        linkToRemove = link;
        break;
      }
    }
    if (linkToRemove != null)
    {
      links.remove(linkToRemove);
    }
    dimensionMap.remove(dimension);
    dimensionNotMap.remove(dimension);
  }

  @SuppressWarnings({"unused", "UnusedParameters"})
  public void removeLink(OlapBuilderManyToManyFacts many2many)
  {
  }

  public List<OlapBuilderLinkXmlDefinition> getLinks()
  {
    return links;
  }

  /**
   * Both maps are emptied and stay empty until solveReference rebuilds them from the new list.
   */
  public void setLinks(List<OlapBuilderLinkXmlDefinition> links)
  {
    this.links = links;
    dimensionMap.clear();
    dimensionNotMap.clear();
  }

  @Override
  public Map<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> getDimensionMap()
  {
    return dimensionMap;
  }

  @Override
  public boolean containsDimension(String name)
  {
    // The name is compared without regard to case, and only against dimensionMap, so dimensions
    // with NOT_MAPPED links are not found.
    for (IOlapBuilderDimensionDef dimensionDef : dimensionMap.keySet())
    {
      String dimName = dimensionDef.getName();
      if (OlapCaseInsensitiveName.equals(dimName, name))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public String getDataTableId()
  {
    return dataTableId;
  }

  public void setDataTableId(String dataTableId)
  {
    this.dataTableId = dataTableId;
  }

  @Override
  public T getDataView()
  {
    return dataView;
  }

  public void setDataView(T dataView)
  {
    this.dataView = dataView;
    // The id is kept in step with the view, and a null view clears the id.
    this.dataTableId = dataView == null ? null : dataView.getId();
  }

  @Override
  public OlapFactRowAggregationType rowFactAggregationType()
  {
    return rowFactAggregationType;
  }

  @Override
  public IOlapBuilderMeasureDef createEmptyMeasure()
  {
    return new OlapBuilderMeasure();
  }

  @Override
  public void addOrUpdateMeasureForUx(IOlapBuilderMeasureDef measure)
  {
    if (measures == null)
    {
      measures = new ArrayList<IOlapBuilderMeasureDef>();
    }
    // An existing measure with the same name, ignoring case, is replaced, and the new one goes to
    // the end. For example, [A, B] updated with a gives [B, a]. When no name matches, remove(null)
    // leaves the list unchanged.
    measures.remove(getDefinedMeasure(measure.getName()));
    measures.add(measure);
  }

  @Override
  public void removeMeasureForUX(IOlapBuilderMeasureDef measure)
  {
    if (measures != null)
    {
      measures.remove(measure);
    }
  }

  @Override
  public @Nullable IOlapBuilderMeasureDef getDefinedMeasure(String name)
  {
    if (measures != null)
    {
      for (IOlapBuilderMeasureDef measure : measures)
      {
        // The name match ignores case, and the first hit is returned.
        if (measure.getName().equalsIgnoreCase(name))
        {
          return measure;
        }
      }
    }
    return null;
  }

  @Override
  public @Nullable IOlapBuilderMeasureDef getDefinedMeasureByUUID(String uuid)
  {
    if (measures != null)
    {
      for (IOlapBuilderMeasureDef measure : measures)
      {
        if (measure.getUUID().equals(uuid))
        {
          return measure;
        }
      }
    }
    return null;
  }

  @Override
  public List<IOlapBuilderMeasureDef> getDefinedMeasures()
  {
    return measures;
  }

  public void setDefinedMeasures(List<IOlapBuilderMeasureDef> measures)
  {
    this.measures = measures;
  }

  @Override
  public boolean orderMeasures(List<String> orderedNames) {
    // The measures are reordered by name through the shared helper, which also supplies the
    // returned flag.
    return OlapBuilderNamedDefinitionHelper.order(measures, orderedNames);
  }

  public void fixForSelectedMeasures()
  {
    // Only OlapBuilderMeasure instances marked selected are kept. A null list becomes an empty
    // one.
    List<IOlapBuilderMeasureDef> selectedMeasures = new ArrayList<IOlapBuilderMeasureDef>();
    if (measures != null)
    {
      for (IOlapBuilderMeasureDef measure : measures)
      {
        if (((measure instanceof OlapBuilderMeasure) && ((OlapBuilderMeasure) measure).isSelected()))
        {
          selectedMeasures.add(measure);
        }
      }
    }
    measures = selectedMeasures;
  }

  @Override
  public void solveReference(final OlapBuilderReferenceSolver referenceSolver)
  {
    // The view and the mapped dimensions are reset so they can be resolved again from dataTableId.
    dataView = null;
    dimensionMap.clear();

    // The lookup is by id. If it returns null, measure resolution is skipped.
    dataView = (T) referenceSolver.getTabularData(dataTableId);

    if (dataView != null && measures != null)
    {
      OlapBuilderErrorManager errorManager = referenceSolver.getErrorManager();
      final int measuresSize = measures.size();
      for (int ii = 0; ii < measuresSize; ii++)
      {
        final IOlapBuilderMeasureDef measure = measures.get(ii);
        // Each measure resolves inside performValidation, with that measure passed as the subject.
        OlapBuilderErrorManagerHelper.performValidation(errorManager, new
                        Runnable() {
                          @Override public void run() {
                            measure.solveReference(referenceSolver, dataView);
                          }
                        },
                        measure);
      }
    }

    int linksSize = links.size();
    for (int ii = 0; ii < linksSize; ii++)
    {
      OlapBuilderLinkXmlDefinition entry = links.get(ii);
      String dimensionId = entry.getDimensionId();
      // A link whose dimension id does not resolve is left in links but enters neither map.
      IOlapBuilderDimensionDef<?> dimension = referenceSolver.getDimension(dimensionId);
      if (dimension != null)
      {
        IOlapBuilderDataViewLinksDef link = entry.getLink();
        if (link != null)
        {
          // This local variable holds the dimension's view, so the facts' own view is reached
          // through this.dataView.
          IOlapBuilderTabularDataDef dataView = dimension.getDataView();
          link.solveReference(referenceSolver, dataView, this.dataView);
        }
        // Links are split the same way as in addLink.
        if (link != null && link.getType() == OlapBuilderDataViewLinksType.NOT_MAPPED)
        {
          dimensionNotMap.put(dimension, link);
        }
        else
        {
          dimensionMap.put(dimension,link);
        }
      }
    }
  }

  @Override
  public IOlapBuilderChangeDefinitionListener getDimensionListener()
  {
    return null;
  }

  protected String getDataTableName()
  {
    // The resolved view's name is used, or the raw id before resolution.
    return dataView != null ? dataView.getName() : dataTableId;
  }

  public void addMeasure(IOlapBuilderMeasureDef measure)
  {
    // Unlike addOrUpdateMeasureForUx, this method does not create the list, so measures must
    // already be set.
    measures.add(measure);
  }

  public boolean removeMeasure(IOlapBuilderMeasureDef measure) {
    return measures.remove(measure);
  }

  public void setRowFactAggregationType(OlapFactRowAggregationType rowFactAggregationType)
  {
    this.rowFactAggregationType = rowFactAggregationType;
  }

  @Nullable
  public IOlapBuilderCubeDef getCube()
  {
    return cube;
  }

  public void setCube(IOlapBuilderCubeDef cube)
  {
    this.cube = cube;
  }
}
