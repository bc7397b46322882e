package rallemex.dorvefen.olap.entity.member;

import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureIndex;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureRef;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperties;
import rallemex.dorvefen.olap.facts.IOlapFactMeasureGroupManagerForEval;
import rallemex.dorvefen.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.dorvefen.olap.schema.localization.OlapSchemaLocalization;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Member of the [Measures] dimension bound to a column of the facts of a measure group.
 */
public class OlapMeasureMember extends OlapTerminalMember {
  private static final long serialVersionUID = 1L;

  private final S_MeasureIndex measureIndex;
  private final IOlapBuilderBaseFactsDef measureGroup;
  private final OlapBuilderInputType cubeDataType;
  protected final OlapAggregationType hierarchyAggregationType;
  protected boolean emptyIsZero;
  protected boolean emptyIsZeroAsDouble;

  /**
   * Creates the copies of this measure (e.g. for the no empty variants); null when not copyable.
   */
  @Nullable
  private final OlapNoEmptyMeasureMemberFactory factory;

  @Nullable
  protected OlapCellProperties cellProperties;

  @Nullable
  private OlapHierarchy rollupHierarchy;

  @Nullable
  private S_MeasureRef clusterRef;

  protected OlapMeasureMember(OlapLevel level,
                              S_MeasureIndex measureIndex,
                              String name,
                              IOlapBuilderBaseFactsDef measureGroup,
                              OlapBuilderInputType cubeDataType,
                              OlapAggregationType hierarchyAggregationType,
                              boolean emptyIsZero,
                              @Nullable OlapNoEmptyMeasureMemberFactory factory) {
    // The key is the name as a string, so a measure always has a key.
    super(null, level, null, name, OlapMemberKey.create(OlapBuilderInputType.STRING, name));
    this.measureIndex = measureIndex;
    this.measureGroup = measureGroup;
    this.cubeDataType = cubeDataType;
    this.hierarchyAggregationType = hierarchyAggregationType;
    this.emptyIsZero = emptyIsZero;
    // Depends only on the cube type. Later changes to emptyIsZero through cell properties leave it
    // as it is.
    this.emptyIsZeroAsDouble = cubeDataType != null && cubeDataType.isFloatDouble();
    this.factory = factory;
  }

  @Override
  protected boolean useDataHandler() {
    // Name, key and properties are kept in this member, not in the data handler of its level.
    return false;
  }

  @Override
  public boolean isMeasure() {
    return true;
  }

  @Override
  public boolean existAllways() {
    // A measure never filters out facts.
    return true;
  }

  /**
   * A new measure like this one but for the given index (same name, group and settings).
   */
  public OlapMeasureMember copy(S_MeasureIndex index) {
    // Without a factory a plain OlapMeasureMember is built, even from a subclass. emptyIsZero
    // passes its current value, including any cell property override. Cell properties, rollup
    // hierarchy and cluster reference are not carried over.
    if (factory == null) {
      return new OlapMeasureMember(getLevel(), index, getNameX(), measureGroup, cubeDataType, hierarchyAggregationType, emptyIsZero, null);
    }
    return factory.create(getLevel(), index, getNameX(), measureGroup, cubeDataType, hierarchyAggregationType, emptyIsZero);
  }

  public S_MeasureIndex getMeasureIndex() {
    return measureIndex;
  }

  public IOlapBuilderBaseFactsDef getMeasureGroup() {
    return measureGroup;
  }

  @Override
  public String getMeasureGroupName() {
    return measureGroup.getMeasureGroupName();
  }

  public String getMeasureGroupCaption(Locale locale, OlapNameContext nameContext) {
    OlapSchemaLocalization localization = getDimension().getSchema().getLocalization();
    String caption = localization.getMeasureGroupCaption(locale, getCube(), getMeasureGroupName());
    // Falls back to the group name when the localization gives no caption or an empty one.
    return caption == null || caption.isEmpty() ? getMeasureGroupName() : caption;
  }

  public OlapBuilderInputType getCubeDataType() {
    return cubeDataType;
  }

  public OlapAggregationType getHierarchyAggregationType() {
    return hierarchyAggregationType;
  }

  public boolean isEmptyIsZero() {
    return emptyIsZero;
  }

  @Nullable
  public OlapHierarchy getRollupHierarchy() {
    return rollupHierarchy;
  }

  public void setRollupHierarchy(@Nullable OlapHierarchy rollupHierarchy) {
    this.rollupHierarchy = rollupHierarchy;
  }

  @Override
  @Nullable
  public OlapCellProperties getCellProperties() {
    return cellProperties;
  }

  public void setCellProperties(@Nullable OlapCellProperties cellProperties) {
    this.cellProperties = cellProperties;
    // Only a defined empty-is-zero setting overrides the current value. Passing null keeps the
    // last value.
    if (cellProperties != null && cellProperties.isEmptyIsZeroDefined()) {
      this.emptyIsZero = cellProperties.isEmptyIsZero();
    }
  }

  @Override
  @Nullable
  protected String doGetCaption(Locale locale) {
    String caption = getDimension().getSchema().getLocalization().getMeasureCaption(locale, this);
    // The localized measure caption comes first, then the cell properties caption. The result may
    // still be null, in which case getCaption uses the name.
    if ((caption == null || caption.isEmpty()) && cellProperties != null) {
      caption = cellProperties.getCaption(locale);
    }
    return caption;
  }

  /**
   * The facts of the measure group; null when not loaded.
   */
  @Nullable
  public OlapFactMeasureGroupBaseManager getMeasureGroupForNonEmptyBehavior() {
    // Also null when the fact manager is of another kind.
    return getFactManager() instanceof OlapFactMeasureGroupBaseManager manager ? manager : null;
  }

  public IOlapFactMeasureGroupManagerForEval getFactManager() {
    return getDimension().getSchema().getFactManager(this);
  }

  /**
   * The reference of the measure in the cluster (resolved by name by the measure groups).
   */
  protected S_MeasureRef resolveClusterMeasureRef() {
    S_MeasureRef ref = clusterRef;
    // Built from the loaded name on first use and cached afterwards.
    if (ref == null) {
      clusterRef = ref = new S_MeasureRef(getNameX());
    }
    return ref;
  }

  public S_MeasureRef[] getClusterRefs() {
    // Returns a new one element array on each call.
    return new S_MeasureRef[]{resolveClusterMeasureRef()};
  }
}
