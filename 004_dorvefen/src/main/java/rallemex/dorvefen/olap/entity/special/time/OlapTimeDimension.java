package rallemex.dorvefen.olap.entity.special.time;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;
import rallemex.dorvefen.olap.schema.OlapSchema;

import org.jetbrains.annotations.Nullable;

/**
 * A time dimension (its members are dates or date-times); one of them may be the default time
 * dimension of the schema (used by the time functions without explicit hierarchy).
 */
public class OlapTimeDimension extends OlapDimension {
  /**
   * Fixed at construction and returned by isDefaultTimeDimension.
   */
  private final boolean defaultTimeDimension;

  /**
   * DATETIME when one of the levels holds a time information, DATE otherwise; null until set up.
   */
  @Nullable
  private OlapBuilderInputType keyType;

  /**
   * isFactIndexing and name are passed to the super constructor in the opposite order from this
   * constructor's parameters.
   */
  public OlapTimeDimension(@Nullable IOlapBuilderDimensionDef dimensionDef, OlapSchema schema, IOlapFactListFactory listFactory, int dimensionIndex, String name, boolean defaultTimeDimension, boolean isFactIndexing, boolean indexingByRange) {
    super(dimensionDef, schema, listFactory, dimensionIndex, isFactIndexing, name, indexingByRange);
    this.defaultTimeDimension = defaultTimeDimension;
  }

  @Override
  public boolean isTime() {
    return true;
  }

  @Override
  public boolean isDefaultTimeDimension() {
    return defaultTimeDimension;
  }

  /**
   * Until this is called, getKeyType returns null. A later call replaces the previous type.
   */
  public void setKeyType(boolean hasTimeLevel) {
    this.keyType = hasTimeLevel ? OlapBuilderInputType.DATETIME : OlapBuilderInputType.DATE;
  }

  @Nullable
  public OlapBuilderInputType getKeyType() {
    return keyType;
  }
}
