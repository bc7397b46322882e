/*
 * Builds the startup data for the web console front end. executeQuery first works out which app
 * (admin, builder, console or mdx) is shown from the request path. It then gathers the user's
 * identity and the user-menu actions the context allows. It also collects that app's sorted use
 * cases, its title and search action, the switchable apps, localization, an optional environment
 * banner and table paging defaults, and returns them all in one success reply. The static setup
 * helpers read only the query context, so callers outside this query can use them too.
 */
package rallemex.dorvefen.ux.console.queries.init;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsWebReportingHelper;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.server.configuration.DorveFenServerConfiguration;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.ux.admin.queries.runtime.request.UxCancelRequestExQueryMeta;
import rallemex.dorvefen.ux.admin.queries.runtime.request.UxRequestQueryMeta;
import rallemex.dorvefen.ux.admin.queries.users.UxUserPhotoQueryMeta;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.builder.usecase.UxBuilderUseCaseName;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.app.UxApp;
import rallemex.dorvefen.ux.common.app.UxAppType;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.common.url.UxUrlConstants;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;
import rallemex.dorvefen.ux.common.usecase.repository.UxUseCaseRepository;
import rallemex.dorvefen.ux.console.UxConsoleQuery;
import rallemex.dorvefen.ux.console.queries.browsing.UxSetBrowsingLocaleQueryMeta;
import rallemex.dorvefen.ux.console.queries.logout.UxLogoutQueryMeta;
import rallemex.dorvefen.ux.console.queries.profile.UxUserProfileQueryMeta;
import rallemex.dorvefen.ux.console.queries.search.UxSearchScope;
import rallemex.dorvefen.ux.console.queries.search.UxSearchSuggestionsQueryMeta;
import rallemex.dorvefen.ux.console.queries.tenant.UxSetTenantQueryMeta;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class UxConsoleInitDataQuery extends UxConsoleQuery {
  /**
   * Request path used only to choose the app type; it may be null, which is handled as an empty
   * string.
   */
  private final String pathInfo;
  @Nullable
  private final UxSchemaId schemaId;

  UxConsoleInitDataQuery(UxQueryMeta meta, OlapRequestId requestId,
                         String pathInfo, @Nullable UxSchemaId schemaId) {
    super(meta, requestId);
    this.pathInfo = pathInfo;
    this.schemaId = schemaId;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // The app type is worked out first because the use cases, title, search action, app list and
    // localization all depend on it.
    UxAppType appType = setupAppType();
    String tenantName = queryContext.getUserTenantName();
    String roleName = queryContext.getUserRoleName();
    String usersRevision = queryContext.getUsersRevision();
    String userName = queryContext.getUserName();
    UxUrl userPhoto = UxUserPhotoQueryMeta.UserPhoto.createQueryUrl(userName, usersRevision);
    // Each action factory below returns null when its action does not apply to the current user,
    // so only non-null actions are kept. The order in which they are added (profile, tenant,
    // locale, logout) is the order they reach the reply.
    List<UxAction> actions = new ArrayList<>();
    UxAction editProfile = UxUserProfileQueryMeta.createAction(queryContext);
    if (editProfile != null) {
      actions.add(editProfile);
    }
    UxAction setTenant = UxSetTenantQueryMeta.createAction(queryContext);
    if (setTenant != null) {
      actions.add(setTenant);
    }
    UxAction setBrowsingLocale = UxSetBrowsingLocaleQueryMeta.createAction(queryContext);
    if (setBrowsingLocale != null) {
      actions.add(setBrowsingLocale);
    }
    UxAction logout = UxLogoutQueryMeta.createAction(queryContext);
    if (logout != null) {
      actions.add(logout);
    }

    UxBabylonService babylon = queryContext.getUxBabylonService();
    List<UxUseCase> useCases = setupUseCases(queryContext, appType, schemaId);
    String consoleURL = UxUrlConstants.APP_URL_CONSOLE.toUrl() + "/";
    String appTitle;
    UxUseCase appTitleUC;
    UxAction searchAction;
    String searchActionText;
    // Each known app type gets its own translated title and a search action scoped to that app.
    // Only builder also sets a title use case, BuilderHome; the others leave it null.
    switch (appType) {
      case admin:
        appTitle = babylon.translate("appAdminTitle");
        appTitleUC = null;
        searchAction = UxSearchSuggestionsQueryMeta.createAction(queryContext, UxSearchScope.admin);
        searchActionText = babylon.translate("appAdminSearch");
        break;
      case builder:
        appTitle = babylon.translate("appBuilderTitle");
        appTitleUC = queryContext.getUseCase(UxBuilderUseCaseName.BuilderHome);
        searchAction = UxSearchSuggestionsQueryMeta.createAction(queryContext, UxSearchScope.builder);
        searchActionText = babylon.translate("appBuilderSearch");
        break;
      case console:
        appTitle = babylon.translate("appConsoleTitle");
        appTitleUC = null;
        searchAction = UxSearchSuggestionsQueryMeta.createAction(queryContext, UxSearchScope.console);
        searchActionText = babylon.translate("appConsoleSearch");
        break;
      case mdx:
        appTitle = babylon.translate("appMdxConsoleTitle");
        appTitleUC = null;
        searchAction = UxSearchSuggestionsQueryMeta.createAction(queryContext, UxSearchScope.mdx);
        searchActionText = babylon.translate("appMdxConsoleSearch");
        break;
      default:
        // Any other app type falls back to the console title and sends null search action and text
        // in the payload.
        appTitle = babylon.translate("appConsoleTitle");
        appTitleUC = null;
        searchAction = null;
        searchActionText = null;
        break;
    }
    List<UxApp> apps = setupApps(queryContext, appType);
    Object localization = UxConsoleLocalization.setup(queryContext, appType);
    UxEnvironment environment = setupEnvironment(queryContext);
    // A new random UUID is produced on every init call and sent to the client next to the request
    // cancel and monitor actions.
    String ic3_clt_req_uuid_seed = UUID.randomUUID().toString();
    UxAction ic3_clt_req_cancel = UxCancelRequestExQueryMeta.createAction(queryContext);
    UxAction ic3_clt_req_monitor = UxRequestQueryMeta.createActionForMonitor(queryContext);
    // Paging defaults for tables are sent to the client so it starts with the server's default
    // page size and choices.
    UxConsoleInitProperties properties = new UxConsoleInitProperties(UxTableOptions.UX_DEFAULT_PAGE_SIZE, UxTableOptions.UX_DEFAULT_PAGE_SIZES);
    return UxReply.success(new UxConsoleInitDataReplyPayload(ic3_clt_req_uuid_seed, ic3_clt_req_cancel, ic3_clt_req_monitor,
        consoleURL, appType, appTitle, appTitleUC, useCases, usersRevision,
        tenantName, roleName, userName, userPhoto, apps, actions, searchAction, searchActionText,
        localization, environment, properties));
  }

  /**
   * Returns the app switcher entries in a fixed order: admin, builder, mdxConsole, then at most
   * one reporting entry, then help. Each entry's enabled flag comes from the context, except help,
   * which is always enabled.
   */
  public static List<UxApp> setupApps(UxQueryContext queryContext, UxAppType appType) {
    UxBabylonService babylon = queryContext.getUxBabylonService();
    List<UxApp> apps = new ArrayList<>();
    apps.add(new UxApp("admin", babylon.translate("appAdmin"), UxUrlConstants.APP_URL_ADMIN, queryContext.isAppAdminEnabled()));
    apps.add(new UxApp("builder", babylon.translate("appBuilder"), UxUrlConstants.APP_URL_BUILDER, queryContext.isAppBuilderEnabled()));
    apps.add(new UxApp("mdxConsole", babylon.translate("appMdxConsole"), UxUrlConstants.APP_URL_MDX, queryContext.isAppMdxIdeEnabled()));

    // The two reporting flags pick a single entry: with both active or only MF active it is
    // "dashboards", with only VIZ active it is "reporting", and with neither no entry is added.
    // Both entries use the same reporting-enabled flag.
    if (OlapDocsWebReportingHelper.VIZ_REPORTING_ACTIVE && OlapDocsWebReportingHelper.MF_REPORTING_ACTIVE) {
      apps.add(new UxApp("dashboards", babylon.translate("appDashboards"), UxUrlConstants.APP_URL_DASHBOARDS, queryContext.isAppReportingEnabled()));
    } else if (OlapDocsWebReportingHelper.VIZ_REPORTING_ACTIVE) {
      apps.add(new UxApp("reporting", babylon.translate("appReporting"), UxUrlConstants.APP_URL_REPORTING, queryContext.isAppReportingEnabled()));
    } else if (OlapDocsWebReportingHelper.MF_REPORTING_ACTIVE) {
      apps.add(new UxApp("dashboards", babylon.translate("appDashboards"), UxUrlConstants.APP_URL_DASHBOARDS, queryContext.isAppReportingEnabled()));
    }

    apps.add(new UxApp("help", babylon.translate("appHelp"), UxUrlConstants.APP_URL_HELP, true));
    return apps;
  }

  /**
   * Dispatches on the app type, passing schemaId only to the builder case. Any type not matched by
   * the switch falls through to a new empty list.
   */
  public static List<UxUseCase> setupUseCases(UxQueryContext queryContext, UxAppType appType,
                                              @Nullable UxSchemaId schemaId) {
    switch (appType) {
      case admin:
        return setupAdminUseCases(queryContext);
      case builder:
        return setupBuilderUseCases(queryContext, schemaId);
      case console:
        return setupConsoleUseCases(queryContext);
      case mdx:
        return setupMdxConsoleUseCases(queryContext);
    }
    return new ArrayList<>();
  }

  /**
   * Sorting happens on a new ArrayList copy, so the repository's own collection keeps its order;
   * MENU_COMPARATOR gives the menu order the client displays.
   */
  public static List<UxUseCase> setupAdminUseCases(UxQueryContext queryContext) {
    UxUseCaseRepository repository = queryContext.getOrCreateAdminUseCaseRepository();
    List<UxUseCase> useCases = new ArrayList<>(repository.getUseCases());
    useCases.sort(UxUseCase.MENU_COMPARATOR);
    return useCases;
  }

  public static List<UxUseCase> setupBuilderUseCases(UxQueryContext queryContext, @Nullable UxSchemaId schemaId) {
    UxUseCaseRepository repository;
    // A schema id switches to that schema's builder repository; without one the general builder
    // repository is used.
    if (schemaId != null) {
      repository = queryContext.getOrCreateSchemaBuilderUseCaseRepository(schemaId);
    } else {
      repository = queryContext.getOrCreateBuilderUseCaseRepository();
    }
    List<UxUseCase> useCases = new ArrayList<>(repository.getUseCases());
    useCases.sort(UxUseCase.MENU_COMPARATOR);
    return useCases;
  }

  /**
   * Same copy-then-sort pattern as the admin and builder lists, over the MDX console repository.
   */
  private static List<UxUseCase> setupMdxConsoleUseCases(UxQueryContext queryContext) {
    UxUseCaseRepository repository = queryContext.getOrCreateMdxConsoleUseCaseRepository();
    List<UxUseCase> useCases = new ArrayList<>(repository.getUseCases());
    useCases.sort(UxUseCase.MENU_COMPARATOR);
    return useCases;
  }

  /**
   * Same copy-then-sort pattern, over the console repository.
   */
  private static List<UxUseCase> setupConsoleUseCases(UxQueryContext queryContext) {
    UxUseCaseRepository repository = queryContext.getOrCreateConsoleUseCaseRepository();
    List<UxUseCase> useCases = new ArrayList<>(repository.getUseCases());
    useCases.sort(UxUseCase.MENU_COMPARATOR);
    return useCases;
  }

  /**
   * Picks the app type from pathInfo by prefix matching, logging the path at debug level first.
   */
  private UxAppType setupAppType() {
    String info = pathInfo;
    if (pathInfo == null) {
      info = "";
    }
    OlapLoggers.UX_REQUEST.debug("[UX] ConsoleInitData(" + info + ")");

    // Any path outside the init prefix, including a null path turned into "", falls back to
    // console.
    if (!info.startsWith("/console/ConsoleInitData")) {
      return UxAppType.console;
    }
    // The app is chosen from what follows the fixed prefix. For
    // "/console/ConsoleInitData/dorveFen/console/builder/x" the rest is "/dorveFen/console/builder/x",
    // which gives builder.
    info = info.substring("/console/ConsoleInitData".length());
    // These are plain prefix tests checked in order, so any remainder beginning with the admin
    // path matches admin, and a remainder matching none of the three gives console.
    if (info.startsWith("/dorveFen/console/admin")) {
      return UxAppType.admin;
    }
    if (info.startsWith("/dorveFen/console/builder")) {
      return UxAppType.builder;
    }
    if (info.startsWith("/dorveFen/console/mdx")) {
      return UxAppType.mdx;
    }
    return UxAppType.console;
  }

  @Nullable
  private UxEnvironment setupEnvironment(UxQueryContext queryContext) {
    DorveFenServerApplicationContext applicationContext = queryContext.getApplicationContext();
    DorveFenServerConfiguration configuration = applicationContext.getConfiguration();
    String envName = configuration.getEnvironmentName();
    if (CdStringUtils.isEmpty(envName)) {
      return null;
    }
    String envColor = configuration.getEnvironmentColor();
    String tenantName = null;
    // The tenant name is filled in only in multi-tenant mode and only when the user has a tenant;
    // in every other case it stays null.
    if (queryContext.isWithMultiTenant()) {
      OlapTenant tenant = queryContext.getUserTenant();
      if (tenant != null) {
        tenantName = tenant.getName();
      }
    }
    return new UxEnvironment(envName, envColor, tenantName);
  }
}
