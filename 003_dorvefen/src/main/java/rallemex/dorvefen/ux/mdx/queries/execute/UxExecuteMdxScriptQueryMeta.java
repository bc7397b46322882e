/*
 * Defines the ExecuteMdxScript query type. parseQuery builds a UxExecuteMdxScriptQuery from
 * request parameters, and createAction describes the same inputs as fields of a UI action. Both
 * apply the rule that a debug run needs a session.
 */
package rallemex.dorvefen.ux.mdx.queries.execute;

import rallemex.common.gvi.GviConstants;
import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.field.UxField;
import rallemex.dorvefen.ux.common.field.UxFieldMeta;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.field.UxFieldValue;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.mdx.UxMdxConsoleQueryMeta;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class UxExecuteMdxScriptQueryMeta extends UxMdxConsoleQueryMeta {

    /**
     * Shared instance passed as the meta to each parsed query and to the action builder.
     */
    public static final UxExecuteMdxScriptQueryMeta ExecuteMdxScript =
            new UxExecuteMdxScriptQueryMeta();

    protected UxExecuteMdxScriptQueryMeta() {
        super(UxConsoleConstants.QueryName.ExecuteMdxScript);
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
        // With no tableFormat parameter the ic3 format is used, which asResult renders as Google
        // Visualization JSON.
        GviConstants.TableFormat tableFormat =
                params.getEnumParameter(GviConstants.TableFormat.class,
                                        "tableFormat",
                                        GviConstants.TableFormat.ic3);
        String schemaName = params.getExistingStringParameter("schemaName");
        // Falls back to "n/a" when no script name is sent.
        String scriptName = params.getStringParameter("scriptName", "n/a");
        // A new random value on every parse, so two requests carrying the same script get
        // different hashes.
        String mdxHash = UUID.randomUUID().toString();
        // Defaults to 0 when absent.
        int scriptOffset = params.getIntegerParameter("scriptOffset", 0);
        // May be absent; the query constructor turns null into an empty string.
        String script = params.getStringParameter("script");
        // Kept as a nullable Integer, like timeoutS below, so an absent value reaches the engine
        // request properties as null.
        Integer cellCountMax = params.getIntegerParameter("cellCountMax");
        Integer timeoutS = params.getIntegerParameter("timeoutS");
        boolean debug = params.getBooleanParameter("debug");

        return new UxExecuteMdxScriptQuery(this,
                                           params.getRequestId(),
                                           tableFormat,
                                           schemaName,
                                           scriptName,
                                           mdxHash,
                                           scriptOffset,
                                           script,
                                           cellCountMax,
                                           timeoutS,
                                           debug);
    }

    @Nullable
    public static UxAction createAction(UxQueryContext context, boolean debug) {
        // Mirrors the rejection in executeQuery: no debug action is offered without a session.
        if (debug && context.isSessionLess()) {
            return null;
        }

        UxBabylonService babylon = context.getUxBabylonService();
        // Distinct ids let the plain and debug actions exist side by side. The fields match the
        // parameters read in parseQuery, except tableFormat, which is left out. Only the debug
        // field is pre-filled, with the flag given here, and the action continues with a result.
        return new UxActionBuilder(context, ExecuteMdxScript)
                .withId(!debug ? "ExecuteMdxScript" : "ExecuteMdxScript_d")
                .withParams(new UxField(babylon,
                                        "schemaName",
                                        new UxFieldMeta(UxFieldTypes.STRING, true, false, true),
                                        new UxFieldValue()),
                            new UxField(babylon,
                                        "scriptName",
                                        new UxFieldMeta(UxFieldTypes.MDX, false, false, false),
                                        new UxFieldValue()),
                            new UxField(babylon,
                                        "scriptOffset",
                                        new UxFieldMeta(UxFieldTypes.INTEGER, true, false, false),
                                        new UxFieldValue()),
                            new UxField(babylon,
                                        "script",
                                        new UxFieldMeta(UxFieldTypes.MDX, true, false, true),
                                        new UxFieldValue()),
                            new UxField(babylon,
                                        "cellCountMax",
                                        new UxFieldMeta(UxFieldTypes.INTEGER, true, false, false),
                                        new UxFieldValue()),
                            new UxField(babylon,
                                        "timeoutS",
                                        new UxFieldMeta(UxFieldTypes.INTEGER, true, false, false),
                                        new UxFieldValue()),
                            new UxField(babylon,
                                        "debug",
                                        new UxFieldMeta(UxFieldTypes.BOOLEAN, false, true, false),
                                        new UxFieldValue(Boolean.valueOf(debug)))
                           )
                .withContinuation(UxActionContinuationKind.RESULT)
                .build();
    }
}
