/*
 * Answers an MDX autocomplete request with a two-column data table of suggestions. doExecute
 * builds a completion context from the loaded schema and the request's context type and value. It
 * then passes that context, the statement and the cursor position to
 * OlapCodeCompletion.getSuggestions and writes one table row per suggestion. The context falls
 * back from cube to schema when the named cube is not found, and to an empty context when no
 * schema is loaded.
 */
package rallemex.dorvefen.server.gvi.request.getautocomplete;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.TableRow;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.dorvefen.olap.component.OlapMissingSchemaException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.goodies.codecompletion.OlapCodeCompletion;
import rallemex.dorvefen.olap.goodies.codecompletion.OlapCodeCompletionContextInfo;
import rallemex.dorvefen.olap.goodies.codecompletion.OlapCodeCompletionCubeContextInfo;
import rallemex.dorvefen.olap.goodies.codecompletion.OlapCodeCompletionEmptyContextInfo;
import rallemex.dorvefen.olap.goodies.codecompletion.OlapCodeCompletionSchemaContextInfo;
import rallemex.dorvefen.olap.goodies.codecompletion.OlapCodeCompletionSuggestion;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.GviSchemaOlapEngineQuery;
import rallemex.dorvefen.server.gvi.request.common.errors.GviException;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GviGetAutocompleteQuery extends GviSchemaOlapEngineQuery {
    //--------------------------------------------------------------------------
    // Private Variables
    //--------------------------------------------------------------------------

    @Nullable
    private final String mdxStatement;
    /**
     * Position within mdxStatement at which suggestions are wanted; it is passed to the completion
     * engine unchanged.
     */
    private final int cursorPos;
    /**
     * Requested number of suggestions; doExecute raises zero or negative values to 1 before use.
     */
    private final int numSuggestions;
    @Nullable
    private final String autocompleteContextType;
    @Nullable
    private final String autocompleteContextValue;
    @Nullable
    private final String autocompleteEmptyToken;

    //--------------------------------------------------------------------------
    // Construction
    //--------------------------------------------------------------------------

    public GviGetAutocompleteQuery(DataSourceParameters dsParameters, String uuid, String schema, @Nullable String mdxStatement, int cursorPos,
                                   int numSuggestions, @Nullable String autocompleteContextType, @Nullable String autocompleteContextValue,
                                   @Nullable String autocompleteEmptyToken) {
        super(dsParameters, uuid, schema);

        this.mdxStatement = (mdxStatement == null) ? "" : mdxStatement; // avoid null reference
        this.cursorPos = cursorPos;
        this.numSuggestions = numSuggestions;
        this.autocompleteContextType = autocompleteContextType;
        this.autocompleteContextValue = autocompleteContextValue;
        this.autocompleteEmptyToken = autocompleteEmptyToken;
    }

    //--------------------------------------------------------------------------
    // Core Implementation
    //--------------------------------------------------------------------------

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Autocomplete";
    }

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapMissingSchemaException, TypeMismatchException, GviException {
        // Get the request context.
        final OlapEngineRequestContext olapEngineRequestContext = queryContext.getOlapEngineRequestContext();

        // Get the completion suggestions.
        final OlapCodeCompletionContextInfo contextInfo = setupCompletionContextInfo(olapEngineRequestContext);
        // Math.max keeps the limit at least 1, so a numSuggestions of 0 or -5 asks for one
        // suggestion. mdxStatement cannot be null here because the constructor replaces null with
        // an empty string.
        final List<OlapCodeCompletionSuggestion> options = OlapCodeCompletion.getSuggestions(olapEngineRequestContext.getCurrentPermissions(),
                olapEngineRequestContext.getNameContext(), Math.max(1, numSuggestions), contextInfo, mdxStatement, cursorPos);

        // Build the output table.
        final DataTable table = new DataTable();
        // Each row puts the suggestion's caption in the first cell and its completion text in the
        // second, matching the order in which these columns are added. Both columns carry the same
        // label "Name".
        table.addColumn(new ColumnDescription("caption", ValueType.TEXT, "Name"));
        table.addColumn(new ColumnDescription("completion", ValueType.TEXT, "Name"));

        // Rows keep the order of the list returned by getSuggestions; an empty list gives a table
        // with both columns but no rows.
        for (OlapCodeCompletionSuggestion option : options) {
            final TableRow trow = new TableRow();
            trow.addCell(option.getCaption());
            trow.addCell(option.getCompletion());
            table.addRow(trow);
        }

        return new GviDataTableResponse(queryContext, dsParameters, table);
    }

    //--------------------------------------------------------------------------
    // Private Implementation
    //--------------------------------------------------------------------------

    /**
     * The 'autocompleteEmptyToken' request parameter ("true" when the completion is asked on an
     * empty token, e.g. right after a dot).
     */
    private boolean isEmptyToken() {
        // Boolean.parseBoolean ignores case and trim drops surrounding whitespace, so " TRUE "
        // counts as true. Any other text, or a missing parameter, counts as false.
        return autocompleteEmptyToken != null && Boolean.parseBoolean(autocompleteEmptyToken.trim());
    }

    /**
     * Setup auto complete context info from context parameters.
     *
     * @param olapEngineRequestContext Request context to work with.
     * @return Context info to work with.
     */
    private OlapCodeCompletionContextInfo setupCompletionContextInfo(OlapEngineRequestContext olapEngineRequestContext) {
        OlapCodeCompletionContextInfo contextInfo;

        // Get the actual schema instance to use.
        final OlapSchema loadedSchema = getLoadedSchema(olapEngineRequestContext, DorveFenSchemaAccessLockMode.READ);
        // Without a loaded schema there is nothing to look cubes up in, so the context type and
        // value are ignored and an empty context is used.
        if (loadedSchema == null) {
            contextInfo = new OlapCodeCompletionEmptyContextInfo(olapEngineRequestContext);
        } else if ("cube".equals(autocompleteContextType)) {
            final IOlapSchemaPermission schemaPermissions = olapEngineRequestContext.getSchemasPermissions().getSchemaPermissions(olapEngineRequestContext,
                    loadedSchema, true);

            // The cube is looked up by the context value under the current schema permissions and
            // the request's name context.
            final OlapCube cube = loadedSchema.lookupCubeByName(schemaPermissions, olapEngineRequestContext.getNameContext(), autocompleteContextValue);
            // A context value that finds no cube falls back to schema context, as a non-cube type
            // would, and still carries the empty-token flag.
            if (cube == null) {
                contextInfo = new OlapCodeCompletionSchemaContextInfo(olapEngineRequestContext, loadedSchema, isEmptyToken());
            } else {
                contextInfo = new OlapCodeCompletionCubeContextInfo(olapEngineRequestContext, loadedSchema, cube, isEmptyToken());
            }
        } else {
            // Any type other than exactly "cube", including null, gets schema context with the
            // empty token.
            contextInfo = new OlapCodeCompletionSchemaContextInfo(olapEngineRequestContext, loadedSchema, isEmptyToken());
        }

        return contextInfo;
    }

    //--------------------------------------------------------------------------
}
