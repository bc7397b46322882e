package rallemex.dorvefen.builder.datasource.empty;

import rallemex.dorvefen.builder.datasource.OlapBuilderAbstractConnection;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

/**
 * Connection to nothing (tables without data source, e.g. of statistical dimensions).
 */
public class OlapBuilderEmptyConnection extends OlapBuilderAbstractConnection<OlapBuilderBaseDataSource> {

    public OlapBuilderEmptyConnection(OlapBuilderBaseDataSource dataSource) {
        super(dataSource);
    }

    /**
     * There is no underlying resource, so both hooks do nothing and opening or closing cannot fail
     * here.
     */
    @Override
    protected void onOpen(OlapRuntimeContext context) {
    }

    @Override
    protected void onClose() {
    }
}
