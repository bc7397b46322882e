package rallemex.dorvefen.ux.common.meta;

import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.file.UxFileUploadMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParser;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Describes one UX query: its name, URL, authorization, actions and how it is parsed from the
 * request parameters. Each meta is registered as the parser of its query name.
 */
public abstract class UxQueryMeta implements UxQueryParser {

    protected final UxConsoleConstants.QueryName queryName;

    protected UxQueryMeta(UxConsoleConstants.QueryName queryName) {
        this.queryName = queryName;
    }

    public UxConsoleConstants.QueryName queryName() {
        return queryName;
    }

    public abstract boolean isAuthorized(UxQueryContext context);

    /**
     * Throws QUERY_NOT_AUTHORIZED with the query name as argument. UxActionBuilder.build instead
     * returns null for the same check.
     */
    public void assertAuthorized(UxQueryContext context) throws OlapRoleAuthorizationException {
        if (!isAuthorized(context)) {
            throw new OlapRoleAuthorizationException(OlapRoleDefinitionErrorCode.QUERY_NOT_AUTHORIZED, queryName.name());
        }
    }

    public abstract UxUrl createQueryUrl();

    /**
     * Default meta: no help URL, not home, no group, no file upload and no actions.
     */
    @Nullable
    public UxUrl helpUrl() {
        return null;
    }

    public boolean isHome() {
        return false;
    }

    /**
     * True when the reply is sent as a file attachment.
     */
    public boolean isReplyAttached() {
        return false;
    }

    @Nullable
    public String[] getGroup() {
        return null;
    }

    @Nullable
    public UxFileUploadMeta createFileUpload(UxQueryContext context) {
        return null;
    }

    /**
     * Collections.emptyList cannot be modified. Override this to offer actions.
     */
    public List<UxAction> createActions(UxQueryContext context) {
        return Collections.emptyList();
    }

    /**
     * Metas that do not override this cannot be built from request parameters. Parsing fails with
     * REQUEST_UNKNOWN and the query name.
     */
    @Override
    public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
        throw new UxQueryParserException(UxErrorCode.REQUEST_UNKNOWN, queryName.name());
    }
}
