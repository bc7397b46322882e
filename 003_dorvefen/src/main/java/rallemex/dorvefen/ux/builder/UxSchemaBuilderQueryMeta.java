package rallemex.dorvefen.ux.builder;

import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.util.Collections;
import java.util.List;

/**
 * Base of the builder queries on one schema definition: the schema (schemaName or schemaFile
 * parameter) is required and is part of the query URL.
 */
public abstract class UxSchemaBuilderQueryMeta extends UxBuilderQueryMeta {

    protected UxSchemaBuilderQueryMeta(UxConsoleConstants.QueryName name) {
        super(name);
    }

    /**
     * Final, so each subclass gets a schema id that was already parsed. A request without the
     * schema parameter fails here with a parser exception.
     */
    @Override
    public final UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
        return doParseQuery(params, params.getExistingSchemaIdParameter());
    }

    protected abstract UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException;

    /**
     * Both schemaName and schemaFile are always added. The parser then gets back the same id,
     * whichever of the two identifies the schema.
     */
    public UxUrl createQueryUrl(UxSchemaId schemaId) {
        return createQueryUrl()
            .addParam("schemaName", schemaId.schemaName)
            .addParam("schemaFile", schemaId.schemaFile);
    }

    public List<UxAction> createActions(UxQueryContext context, UxSchemaId schemaId) {
        return doCreateActions(context, schemaId);
    }

    /**
     * By default a schema page has no actions. Subclasses override this to add theirs.
     */
    protected List<UxAction> doCreateActions(UxQueryContext context, UxSchemaId schemaId) {
        return Collections.emptyList();
    }
}
