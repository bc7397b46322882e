/*
 * Builds the MDX console's home reply. It creates the actions the console needs for its file,
 * debug, schema, completion, export and script features. It collects every engine function name,
 * with help links for the Java-backed ones, and adds a fixed table of keyword help topics. All of
 * this goes into one UxMdxConsoleReplyPayload, which is returned as a success reply.
 * setupMdxTokens is public and static, so the keyword table can be built without a query instance.
 * attachUseCase tags the reply with the console-home use case.
 */
package rallemex.dorvefen.ux.mdx.queries.init;

import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapJavaFunction;
import rallemex.dorvefen.plugin.function.OlapPluginUserJavaFunction;
import rallemex.dorvefen.plugin.function.OlapPluginUserJavaFunctionUtils;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.completion.UxCompleteQueryMeta;
import rallemex.dorvefen.ux.admin.queries.completion.UxCompletionType;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.mdx.UxMdxConsoleQuery;
import rallemex.dorvefen.ux.mdx.queries.browser.UxBrowseSchemaQueryMeta;
import rallemex.dorvefen.ux.mdx.queries.completion.UxMdxCompletionKind;
import rallemex.dorvefen.ux.mdx.queries.completion.UxMdxCompletionQueryMeta;
import rallemex.dorvefen.ux.mdx.queries.data.UxExportMdxResultToExcelQueryMeta;
import rallemex.dorvefen.ux.mdx.queries.debug.UxBrowseMdxDebugDetailsQueryMeta;
import rallemex.dorvefen.ux.mdx.queries.debug.UxBrowseMdxDebugQueryMeta;
import rallemex.dorvefen.ux.mdx.queries.execute.UxExecuteMdxScriptQueryMeta;
import rallemex.dorvefen.ux.mdx.queries.files.UxCreateMdxFileDirectoryQueryMeta;
import rallemex.dorvefen.ux.mdx.queries.files.UxDeleteMdxFileQueryMeta;
import rallemex.dorvefen.ux.mdx.queries.files.UxGetMdxFileContentQueryMeta;
import rallemex.dorvefen.ux.mdx.queries.files.UxGetMdxFilesQueryMeta;
import rallemex.dorvefen.ux.mdx.queries.files.UxMoveMdxFileQueryMeta;
import rallemex.dorvefen.ux.mdx.queries.files.UxSaveMdxFileContentQueryMeta;
import rallemex.dorvefen.ux.mdx.usecase.UxMdxConsoleUseCaseName;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class UxMdxConsoleHomeQuery extends UxMdxConsoleQuery {

    protected UxMdxConsoleHomeQuery(UxQueryMeta meta, OlapRequestId requestId) {
        super(meta, requestId);
    }

    @Override
    protected UxReply executeQuery(UxQueryContext queryContext) {
        // Every action is built from the same query context; save and save-as come from one meta
        // and differ only in the boolean flag, as do executeScript and debugScript below.
        UxAction mdxQueryGetFiles = UxGetMdxFilesQueryMeta.createAction(queryContext);
        UxAction mdxQueryGetFileContent = UxGetMdxFileContentQueryMeta.createAction(queryContext);
        UxAction mdxQuerySaveFileContent = UxSaveMdxFileContentQueryMeta.createAction(queryContext, false);
        UxAction mdxQuerySaveAsFileContent = UxSaveMdxFileContentQueryMeta.createAction(queryContext, true);
        UxAction mdxQueryDeleteFile = UxDeleteMdxFileQueryMeta.createAction(queryContext);
        UxAction mdxQueryCreateDirectory = UxCreateMdxFileDirectoryQueryMeta.createAction(queryContext);
        UxAction mdxQueryMove = UxMoveMdxFileQueryMeta.createAction(queryContext);
        UxAction browseDebug = UxBrowseMdxDebugQueryMeta.createAction(queryContext);
        UxAction browseDebugDetails = UxBrowseMdxDebugDetailsQueryMeta.createAction(queryContext);
        UxAction browseSchema = UxBrowseSchemaQueryMeta.createAction(queryContext);
        UxAction completion = UxMdxCompletionQueryMeta.createAction(queryContext, UxMdxCompletionKind.CONSOLE_QUERY);
        UxAction exportToExcel = UxExportMdxResultToExcelQueryMeta.createAction(queryContext);
        UxAction executeScript = UxExecuteMdxScriptQueryMeta.createAction(queryContext, false);
        UxAction debugScript = UxExecuteMdxScriptQueryMeta.createAction(queryContext, true);
        UxAction schemas = UxCompleteQueryMeta.createAction(queryContext, false, UxCompletionType.loadedSchema);

        OlapEngineComponent engine = queryContext.getOlapEngineComponent();
        // Every registered function adds its name to mdxFunctions, but only those wrapped as
        // OlapJavaFunction also get a help link.
        Collection<OlapFunction> eFunctions = engine.getAllFunctions();

        // Filled as a side effect inside the stream's map step below; this works because
        // Collection.stream() is sequential, and HashMap is not safe for concurrent writes.
        Map<String, String> mdxFunctionsLinks = new HashMap<>();
        List<String> mdxFunctions = eFunctions.stream().map(f -> {
            if (f instanceof OlapJavaFunction jFunction) {
                OlapPluginUserJavaFunction underlying = jFunction.getFunction();
                String cname = underlying.getClass().getName();
                // The plugin function's runtime class may be nested or anonymous; splitting on '$'
                // keeps the outer class name, so a.b.Funcs$Sum gives a.b.Funcs, and a name with no
                // '$' is kept whole.
                String[] cnames = cname.split("\\$");
                String link = OlapPluginUserJavaFunctionUtils.getGroupLink(cnames[0]);
                // Keys are lower-cased while mdxFunctions keeps the original case, so lookups must
                // lower-case the name; two names differing only in case share one key, and the
                // later one wins.
                mdxFunctionsLinks.put(f.getName().toLowerCase(), link);
            }
            // Functions that are not Java-backed still appear in the list, just with no link
            // entry.
            return f.getName();
        }).collect(Collectors.toList());

        Map<String, String> mdxTokens = setupMdxTokens();

        // Arguments are positional and most share the UxAction type, so swapping two of them still
        // compiles; this order must match the payload constructor's parameter list.
        return UxReply.success(new UxMdxConsoleReplyPayload(mdxQueryGetFiles,
                mdxQueryGetFileContent,
                mdxQuerySaveFileContent,
                mdxQuerySaveAsFileContent,
                mdxQueryDeleteFile,
                mdxQueryCreateDirectory,
                mdxQueryMove,
                browseDebug,
                browseDebugDetails,
                browseSchema,
                completion,
                exportToExcel,
                executeScript,
                debugScript,
                schemas,
                mdxFunctions,
                mdxFunctionsLinks,
                mdxTokens));
    }

    /**
     * Builds a fresh map from MDX keyword to help-topic reference on every call. Most keywords get
     * the MDX help prefix followed by a topic name; for example, "where" maps to that prefix plus
     * Where Clause. The three execution commands go through addMdxTokenX instead. If a token were
     * listed twice, the later entry would overwrite the earlier one.
     */
    public static Map<String, String> setupMdxTokens() {
        Map<String, String> tokens = new HashMap<>();
        addMdxToken(tokens, "Calculated Members", "member");
        addMdxToken(tokens, "Create (Member)", "create");
        addMdxToken(tokens, "Drillthrough", "drillthrough");
        addMdxToken(tokens, "Drop (Member)", "drop");
        addMdxToken(tokens, "Existing", "existing");
        addMdxToken(tokens, "Declared Functions", "function");
        addMdxToken(tokens, "Update Cube", "update");
        addMdxToken(tokens, "Where Clause", "where");
        // The varargs parameter lets ten cell-property tokens share this one topic.
        addMdxToken(tokens, "Cell Properties", "action_type", "back_color", "cell_ordinal", "font_flags", "font_name", "font_size", "fore_color", "formatted_value", "updateable", "value");
        addMdxToken(tokens, "cellProperties.CLASSNAME", "classname");
        addMdxToken(tokens, "cellProperties.FORMAT_STRING", "format_string");
        addMdxToken(tokens, "cellProperties.LANGUAGE", "language");
        addMdxToken(tokens, "cellProperties.REQUEST_CACHED", "request_cached");
        addMdxToken(tokens, "cellProperties.SOLVE_ORDER", "solve_order");
        addMdxToken(tokens, "cellProperties.STYLE", "style");
        addMdxTokenX(tokens, "user_guide.using.exec_commands#result_cache", "result_cache");
        addMdxTokenX(tokens, "user_guide.using.exec_commands#cancel_all_requests", "cancel_all_requests");
        addMdxTokenX(tokens, "user_guide.using.exec_commands#expr", "expr");
        return tokens;
    }

    /**
     * Maps every given token to the same topic reference; if no tokens are given, nothing is
     * added.
     */
    private static void addMdxToken(Map<String, String> allTokens, String link, String... tokens) {
        for (String token : tokens) {
            allTokens.put(token, "help?ic3topic=server.mdx." + link);
        }
    }

    /**
     * Unlike addMdxToken, this takes a single token and uses the shorter server prefix without the
     * mdx segment, so the link is appended directly under server.
     */
    private static void addMdxTokenX(Map<String, String> allTokens, String link, String token) {
        allTokens.put(token, "help?ic3topic=server." + link);
    }

    /**
     * Tags the reply with the MdxConsoleHome use case looked up from the query context.
     */
    @Override
    protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
        reply.withUseCase(queryContext.getUseCase(UxMdxConsoleUseCaseName.MdxConsoleHome));
    }
}
