/*
 * Describes one facts column used by a measure and decides whether another measure definition may
 * share it. The constructor copies the column, the aggregation type, the fact data type and its
 * decoration out of the measure definition. isOkForMeasure compares these against another
 * definition. getFactsColumnIndex returns the index given at construction.
 */
package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.dorvefen.builder.type.OlapBuilderColumnDecorationType;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.enums.OlapAggregationType;

import org.jetbrains.annotations.Nullable;

public class S_MeasureColumn {
  private final IOlapBuilderMeasureDef measureDef;
  private final int measureDefIndex;
  private final IOlapBuilderDataColumnDef column;
  private final OlapAggregationType hierarchyAggregationType;
  private final OlapBuilderInputType cubeDataType;
  @Nullable
  private final OlapBuilderColumnDecorationType cubeDataTypeDecoration;

  public S_MeasureColumn(IOlapBuilderMeasureDef measureDef, int measureDefIndex) {
    this.measureDef = measureDef;
    this.measureDefIndex = measureDefIndex;

    this.column = measureDef.getColumn();
    this.hierarchyAggregationType = measureDef.getAggregationType();
    this.cubeDataType = measureDef.getFactDataType();
    this.cubeDataTypeDecoration = measureDef.getFactDataTypeDecoration();
  }

  public int getFactsColumnIndex() {
    return measureDefIndex;
  }

  /**
   * Sharing requires the same column, data type and decoration. If either side uses DISTINCT_COUNT
   * or COUNT, the aggregation types must also match. Other aggregations may differ: SUM and MAX on
   * the same column and type can share, while SUM and COUNT cannot.
   */
  public boolean isOkForMeasure(IOlapBuilderMeasureDef otherMeasureDef) {
    IOlapBuilderDataColumnDef otherColumn = otherMeasureDef.getColumn();
    if (!column.equals(otherColumn)) {
      return false;
    }

    OlapAggregationType otherHierarchyAggregationType = otherMeasureDef.getAggregationType();
    if (hierarchyAggregationType != OlapAggregationType.DISTINCT_COUNT
        && otherHierarchyAggregationType != OlapAggregationType.DISTINCT_COUNT) {
      if (hierarchyAggregationType != OlapAggregationType.COUNT
          && otherHierarchyAggregationType != OlapAggregationType.COUNT) {
        return isSameDataType(otherMeasureDef);
      } else {
        return hierarchyAggregationType==otherHierarchyAggregationType
            && isSameDataType(otherMeasureDef);
      }
    } else {
      return hierarchyAggregationType==otherHierarchyAggregationType
          && isSameDataType(otherMeasureDef);
    }
  }

  private boolean isSameDataType(IOlapBuilderMeasureDef otherMeasureDef) {
    OlapBuilderInputType otherCubeDataType = otherMeasureDef.getFactDataType();
    OlapBuilderColumnDecorationType otherCubeDataTypeDecoration
      = otherMeasureDef.getFactDataTypeDecoration();

    // Compared with ==, so both values must be the same instances. Two null decorations count as a
    // match.
    return cubeDataType==otherCubeDataType
      && cubeDataTypeDecoration==otherCubeDataTypeDecoration;
  }
}
