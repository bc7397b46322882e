package rallemex.dorvefen.ux.admin.queries.runtime.logs;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.action.UxActionPerformed;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import org.apache.log4j.Level;

/**
 * Sets the level of a logger of the server until restored or restarted.
 */
public class UxSaveLogLevelQuery extends UxAdminQuery {

  private final String name;
  private final String level;

  protected UxSaveLogLevelQuery(UxQueryMeta meta, OlapRequestId requestId, String name, String level) {
    super(meta, requestId);
    this.name = name;
    this.level = level;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // The null default makes an unknown name fail here instead of becoming DEBUG, the log4j
    // fallback; log4j matches the name ignoring case.
    Level parsed = Level.toLevel(level, null);
    if (parsed == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_UNEXPECTED_VALUE, "level", level));
    }
    // False when the server has no such logger; nothing is recorded then.
    return UxReply.actionSuccess(new UxActionPerformed(UxLoggersHelper.setLevel(name, parsed)));
  }
}
