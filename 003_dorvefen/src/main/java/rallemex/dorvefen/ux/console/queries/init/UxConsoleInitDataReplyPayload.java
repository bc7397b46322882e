package rallemex.dorvefen.ux.console.queries.init;

import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.app.UxApp;
import rallemex.dorvefen.ux.common.app.UxAppType;
import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * What a console page needs at start-up: the app and its menu, the user, the header actions,
 * the app switcher, the translations and the actions used to cancel and follow its requests.
 */
@SuppressWarnings("unused")
public class UxConsoleInitDataReplyPayload extends UxReplyPayload {

  /**
   * Nothing in Java reads these fields; they only carry the reply to the page.
   */
  private final String ic3_clt_req_uuid_seed;
  @Nullable
  private final UxAction ic3_clt_req_cancel;
  @Nullable
  private final UxAction ic3_clt_req_monitor;
  private final String consoleURL;
  private final UxAppType appType;
  @Nullable
  private final UxUseCase appTitleUC;
  @Nullable
  private final String usersRevision;
  @Nullable
  private final String tenantName;
  private final String roleName;
  private final String userName;
  private final UxUrl userPhoto;
  private final List<UxAction> actions;
  @Nullable
  private final UxAction searchAction;
  @Nullable
  private final String searchActionText;
  /**
   * This holds the texts map built by UxConsoleLocalization.setup, keyed by text name.
   */
  private final Object localization;
  /**
   * It is null when no environment banner is shown.
   */
  @Nullable
  private final UxEnvironment environment;
  private final UxConsoleInitProperties properties;

  /**
   * appTitle, useCases and apps are not kept here; they go to the base payload through
   * attachUseCases and attachApps.
   */
  public UxConsoleInitDataReplyPayload(String ic3_clt_req_uuid_seed, @Nullable UxAction ic3_clt_req_cancel, @Nullable UxAction ic3_clt_req_monitor,
                                       String consoleURL, UxAppType appType, String appTitle, @Nullable UxUseCase appTitleUC,
                                       List<UxUseCase> useCases, @Nullable String usersRevision,
                                       @Nullable String tenantName, String roleName, String userName, UxUrl userPhoto,
                                       List<UxApp> apps, List<UxAction> actions, @Nullable UxAction searchAction, @Nullable String searchActionText,
                                       Object localization, @Nullable UxEnvironment environment, UxConsoleInitProperties properties) {
    this.ic3_clt_req_uuid_seed = ic3_clt_req_uuid_seed;
    this.ic3_clt_req_cancel = ic3_clt_req_cancel;
    this.ic3_clt_req_monitor = ic3_clt_req_monitor;
    this.consoleURL = consoleURL;
    this.appType = appType;
    this.appTitleUC = appTitleUC;
    this.usersRevision = usersRevision;
    this.tenantName = tenantName;
    this.roleName = roleName;
    this.userName = userName;
    this.userPhoto = userPhoto;
    // appTitle, useCases and apps are the fields of the base payload
    attachUseCases(appTitle, useCases, null);
    attachApps(apps);
    this.actions = actions;
    this.searchAction = searchAction;
    this.searchActionText = searchActionText;
    this.localization = localization;
    this.environment = environment;
    this.properties = properties;
  }
}
