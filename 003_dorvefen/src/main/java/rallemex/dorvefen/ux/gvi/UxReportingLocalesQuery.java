/*
 * Lists every locale available to the Java runtime whose name is not empty, as reporting locale
 * infos. Each info holds a display caption and the decimal and thousand separators obtained for
 * that locale from the request context. Captions are shown in the locale given to the constructor,
 * or in the babylon service's locale when none was given. The list is sorted before it is wrapped
 * in a successful action reply.
 */
package rallemex.dorvefen.ux.gvi;

import rallemex.common.utils.CdLocaleUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.server.gvi.request.report.GviGetReportingMetaInfoQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Query to retrieve all reporting locales on server.
 * <p>
 * Replies a list of {@link UxReportingLocaleInfo}.
 */
public class UxReportingLocalesQuery extends UxQuery {
  @Nullable private final Locale locale;

  protected UxReportingLocalesQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String locale) {
    super(meta, requestId);
    // A null name stays null, so executeQuery falls back to the service locale; a non-null name is
    // parsed with CdLocaleUtils.fromName.
    this.locale = locale != null ? CdLocaleUtils.fromName(locale) : null;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // load all
    Locale[] locales = Locale.getAvailableLocales();
    OlapEngineRequestContext requestContext = queryContext.getOlapEngineRequestContext();
    OlapBabylonService babylonService = requestContext.getBabylonService();

    // setup result
    List<UxReportingLocaleInfo> infos = new ArrayList<>();

    Locale inLocale = locale != null ? locale : babylonService.getLocale();
    // The loop variable shadows the field, so inside the loop locale is the locale being listed;
    // the field was already read into inLocale just above.
    for (Locale locale : locales) {
      String localeInternalName = locale.toString();
      // Locale.ROOT has an empty toString and is skipped here.
      if (!CdStringUtils.isEmpty(localeInternalName)) {
        String caption = locale.getDisplayName(inLocale);
        GviGetReportingMetaInfoQuery.Separators separators = GviGetReportingMetaInfoQuery.Separators
            .getSeparators(requestContext, locale);
        infos.add(new UxReportingLocaleInfo(localeInternalName, caption, separators.decimalSeparator,
            separators.thousandSeparator));
      }
    }
    infos.sort(Comparator.comparing(o -> o.c));
    return UxReply.actionSuccess(new UxReportingLocaleInfos(infos));
  }
}
