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
 * The schema definition files having revisions (deleted definitions included).
 */
@SuppressWarnings("unused")
public class UxBuilderRevDirectoriesQueryMeta extends UxBuilderQueryMeta {

    /**
     * Single shared instance registered under the BuilderRevDirectories query name.
     */
    public static final UxBuilderRevDirectoriesQueryMeta BuilderRevDirectories = new UxBuilderRevDirectoriesQueryMeta();

    protected UxBuilderRevDirectoriesQueryMeta() {
        super(UxConsoleConstants.QueryName.BuilderRevDirectories);
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
        // The table options may be null. The query then falls back on its own defaults.
        return new UxBuilderRevDirectoriesQuery(this, params.getRequestId(), params.getTableOptions());
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context) {
        UxBabylonService babylon = context.getUxBabylonService();
        // No parameters or continuation are set; the list needs no input.
        return new UxActionBuilder(context, BuilderRevDirectories)
            .build();
    }
}
