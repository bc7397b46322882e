package rallemex.dorvefen.builder.model.def;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import org.jetbrains.annotations.Nullable;

/**
 * An (openable) connection to a data source.
 */
public interface IOlapBuilderConnection {

    IOlapBuilderDataSource getDataSource();

    boolean isInvalid();

    /**
     * Unlike open, this requires a context.
     */
    void openForCheckConnection(OlapRuntimeContext context) throws OlapBuilderErrorException;

    /**
     * The context may be null here, unlike in openForCheckConnection.
     */
    void open(@Nullable OlapRuntimeContext context) throws OlapBuilderErrorException;

    void close();

    boolean isClosed();
}
