/*
 * Maps each base facts definition to its measure columns. The constructor is private, so instances
 * come only from create().
 */
package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;

import java.util.HashMap;
import java.util.Map;

public class S_SchemaMeasureColumns {

    //@formatter:off
    private final Map<
            IOlapBuilderBaseFactsDef,
            S_FactsMeasureColumns
        > columns;
    //@formatter:on

    private S_SchemaMeasureColumns(Map<IOlapBuilderBaseFactsDef, S_FactsMeasureColumns> columns) {
        this.columns = columns;
    }

    /**
     * Every instance starts with a new, empty HashMap of its own.
     */
    public static S_SchemaMeasureColumns create() {
        //@formatter:off
        Map<
                IOlapBuilderBaseFactsDef,
                S_FactsMeasureColumns
        > columns = new HashMap<>();
        //@formatter:on

        return new S_SchemaMeasureColumns(columns);
    }

}
