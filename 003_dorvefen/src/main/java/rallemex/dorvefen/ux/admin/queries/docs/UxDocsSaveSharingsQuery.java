package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsLabelPath;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsPermissions;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsSharing;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Replaces the sharings of a folder of a docs repository: for each one a role and its permissions
 * (READ or WRITE).
 */
public class UxDocsSaveSharingsQuery extends UxAbstractDocsQuery {

  /**
   * Left unchecked by the parser. Each element is validated only when the query runs.
   */
  private final List<?> sharings;

  protected UxDocsSaveSharingsQuery(UxQueryMeta meta, OlapRequestId requestId, UxDocsRepositoryType type, @Nullable UxDocsEntryPath path,
                                    List<?> sharings) {
    super(meta, requestId, type, path);
    this.sharings = sharings;
  }

  @Override
  protected UxReply doExecuteQuery(UxQueryContext queryContext, OlapDocsRepository repository, IOlapDocsRequestContext docsContext)
      throws OlapDocsErrorException {
    List<OlapDocsSharing> docsSharings = new ArrayList<>();
    // Every entry is converted before anything is written. The first bad entry returns an error,
    // and updateLabelSharings is never reached, so no sharing is saved.
    for (Object sharing : sharings) {
      Object roleName = sharing instanceof Map<?, ?> map ? map.get("roleName") : null;
      Object permissions = sharing instanceof Map<?, ?> map ? map.get("permissions") : null;
      // An entry that is not a map, or lacks either key, or has a non-string value, is rejected
      // and echoed as text in the error.
      if (!(roleName instanceof String role) || !(permissions instanceof String perms)) {
        return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_UNEXPECTED_VALUE, "sharings", String.valueOf(sharing)));
      }
      try {
        // valueOf needs the exact constant name, so a lowercase value such as "read" is rejected
        // below.
        docsSharings.add(new OlapDocsSharing(role, OlapDocsPermissions.valueOf(perms)));
      } catch (IllegalArgumentException ex) {
        return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_UNEXPECTED_VALUE, "sharings", perms));
      }
    }
    // An empty list is passed on as it is. Only the folder's own sharings are sent; inherited ones
    // are not part of the request.
    repository.updateLabelSharings(docsContext, new OlapDocsLabelPath(path), docsSharings);
    return UxReply.actionSuccess();
  }
}
