package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderMeasureDef;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Facts columns of one facts definition: measures reading the same data column with compatible
 * aggregations (see S_MeasureColumn.isOkForMeasure) share the column of the first of them.
 */
public class S_FactsMeasureColumns {

    private final Map<IOlapBuilderMeasureDef, S_MeasureColumn> columnByMeasure;

    private S_FactsMeasureColumns(Map<IOlapBuilderMeasureDef, S_MeasureColumn> columnByMeasure) {
        this.columnByMeasure = columnByMeasure;
    }

    public static S_FactsMeasureColumns create(IOlapBuilderBaseFactsDef facts) {
        // Identity map: getColumn must be given the same def instance that facts.getMeasures()
        // returned, not an equal one.
        Map<IOlapBuilderMeasureDef, S_MeasureColumn> columnByMeasure = new IdentityHashMap<>();
        List<S_MeasureColumn> columns = new ArrayList<>();
        List<? extends IOlapBuilderMeasureDef> measures = facts.getMeasures();
        for (int measureDefIndex = 0; measureDefIndex < measures.size(); measureDefIndex++) {
            IOlapBuilderMeasureDef measure = measures.get(measureDefIndex);
            S_MeasureColumn column = null;
            // The first compatible column wins, in measure order.
            for (S_MeasureColumn existing : columns) {
                if (existing.isOkForMeasure(measure)) {
                    column = existing;
                    break;
                }
            }
            if (column == null) {
                // The column takes the index of its first measure. For example, for measures 0, 1
                // and 2 where 2 fits the column of 0, the columns are numbered 0 and 1.
                column = new S_MeasureColumn(measure, measureDefIndex);
                columns.add(column);
            }
            columnByMeasure.put(measure, column);
        }
        return new S_FactsMeasureColumns(columnByMeasure);
    }

    public S_MeasureColumn getColumn(IOlapBuilderMeasureDef measureDef) {
        S_MeasureColumn column = columnByMeasure.get(measureDef);
        // A measure that is not from the facts given to create() has no column, and this is
        // treated as an internal error.
        if (column == null) {
            throw new RuntimeException("internal error: missing facts column for measure [" + measureDef.getName() + "]");
        }
        return column;
    }
}
