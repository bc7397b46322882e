package rallemex.dorvefen.ux.builder.queries.revdirectories;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.builder.UxBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.action.UxActionPerformed;
import rallemex.dorvefen.ux.common.field.UxField;
import rallemex.dorvefen.ux.common.field.UxFieldMeta;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.field.UxFieldValue;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The revisions of one schema definition file (which may have been deleted).
 */
@SuppressWarnings("unused")
public class UxBuilderRevDirectoryQueryMeta extends UxBuilderQueryMeta {

    /**
     * This shared instance is the only one; the constructor is protected.
     */
    public static final UxBuilderRevDirectoryQueryMeta BuilderRevDirectory = new UxBuilderRevDirectoryQueryMeta();

    protected UxBuilderRevDirectoryQueryMeta() {
        super(UxConsoleConstants.QueryName.BuilderRevDirectory);
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
        // fileName is required. Table options may be absent, and the query then receives null and
        // falls back to its defaults.
        String fileName = params.getExistingStringParameter("fileName");
        return new UxBuilderRevDirectoryQuery(this, params.getRequestId(), fileName, params.getTableOptions());
    }
    /**
     * Builds the action that opens the revision list of one file. The file name is carried as a
     * fixed field value, so it comes back in the fileName parameter read by parseQuery.
     */
    @Nullable
    public static UxAction createAction(UxQueryContext context, String fileName) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, BuilderRevDirectory)
            .withParams(new UxField(babylon, "fileName", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue(fileName)))
            .build();
    }
}
