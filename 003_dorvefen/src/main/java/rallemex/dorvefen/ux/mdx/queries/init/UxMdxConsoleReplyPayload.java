/*
 * Holds the data sent back to the MDX console home: the actions the console can invoke, the names
 * of all engine functions, and help links for Java-backed functions keyed by lower-cased name. It
 * also carries help references for MDX keywords. UxMdxConsoleHomeQuery fills every field in a
 * single constructor call.
 */
package rallemex.dorvefen.ux.mdx.queries.init;

import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class UxMdxConsoleReplyPayload extends UxReplyPayload {

    @Nullable
    private final UxAction mdxQueryGetFiles;
    @Nullable
    private final UxAction mdxQueryGetFileContent;
    @Nullable
    private final UxAction mdxQuerySaveFileContent;
    @Nullable
    private final UxAction mdxQuerySaveAsFileContent;
    @Nullable
    private final UxAction mdxQueryDeleteFile;
    @Nullable
    private final UxAction mdxQueryCreateDirectory;
    @Nullable
    private final UxAction mdxQueryMove;
    @Nullable
    private final UxAction browseDebug;
    @Nullable
    private final UxAction browseDebugDetails;
    @Nullable
    private final UxAction browseSchema;
    @Nullable
    private final UxAction completion;
    @Nullable
    private final UxAction exportToExcel;
    @Nullable
    private final UxAction executeScript;
    @Nullable
    private final UxAction debugScript;
    @Nullable
    private final UxAction schemas;
    /**
     * Function names in the engine collection's iteration order and original case; some names have
     * no matching link.
     */
    private final List<String> mdxFunctions;
    /**
     * Keyed by lower-cased function name; each value is the group help link resolved from the
     * plugin function's outer class.
     */
    private Map<String, String> mdxFunctionsLinks;
    /**
     * Maps each keyword to its help-topic reference, as built by
     * UxMdxConsoleHomeQuery.setupMdxTokens.
     */
    private final Map<String, String> mdxTokens;

    /**
     * Parameters are positional, and fifteen of them share the UxAction type, so a misordered call
     * still compiles; keep callers in step with this order.
     */
    public UxMdxConsoleReplyPayload(@Nullable UxAction mdxQueryGetFiles,
                                    @Nullable UxAction mdxQueryGetFileContent,
                                    @Nullable UxAction mdxQuerySaveFileContent,
                                    @Nullable UxAction mdxQuerySaveAsFileContent,
                                    @Nullable UxAction mdxQueryDeleteFile,
                                    @Nullable UxAction mdxQueryCreateDirectory,
                                    @Nullable UxAction mdxQueryMove,
                                    @Nullable UxAction browseDebug,
                                    @Nullable UxAction browseDebugDetails,
                                    @Nullable UxAction browseSchema,
                                    @Nullable UxAction completion,
                                    @Nullable UxAction exportToExcel,
                                    @Nullable UxAction executeScript,
                                    @Nullable UxAction debugScript,
                                    @Nullable UxAction schemas,
                                    List<String> mdxFunctions,
                                    Map<String, String> mdxFunctionsLinks,
                                    Map<String, String> mdxTokens) {
        this.mdxQueryGetFiles = mdxQueryGetFiles;
        this.mdxQueryGetFileContent = mdxQueryGetFileContent;
        this.mdxQuerySaveFileContent = mdxQuerySaveFileContent;
        this.mdxQuerySaveAsFileContent = mdxQuerySaveAsFileContent;
        this.mdxQueryDeleteFile = mdxQueryDeleteFile;
        this.mdxQueryCreateDirectory = mdxQueryCreateDirectory;
        this.mdxQueryMove = mdxQueryMove;
        this.browseDebug = browseDebug;
        this.browseDebugDetails = browseDebugDetails;
        this.browseSchema = browseSchema;
        this.completion = completion;
        this.exportToExcel = exportToExcel;
        this.executeScript = executeScript;
        this.debugScript = debugScript;
        this.schemas = schemas;
        // The list and maps are stored by reference, not copied, so later changes made through the
        // caller's references show up here.
        this.mdxFunctions = mdxFunctions;
        this.mdxFunctionsLinks = mdxFunctionsLinks;
        this.mdxTokens = mdxTokens;
    }
}
