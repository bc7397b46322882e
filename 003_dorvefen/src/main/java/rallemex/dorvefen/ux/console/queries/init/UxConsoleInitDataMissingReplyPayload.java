package rallemex.dorvefen.ux.console.queries.init;

import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The reply of every query while the server runs without a licence: the console shows only the
 * user, the logout and (for administrators) the action registering a licence.
 */
@SuppressWarnings("unused")
public class UxConsoleInitDataMissingReplyPayload extends UxReplyPayload {

  /**
   * This is always true: it marks the reply sent while the server runs without a licence.
   */
  private final boolean missing = true;
  private final String roleName;
  private final String userName;
  private final List<UxAction> actions;
  @Nullable
  private final UxAction register;

  /**
   * register is null for users who may not register a licence. No use cases and no apps are
   * attached, so the console shows only what this payload carries.
   */
  public UxConsoleInitDataMissingReplyPayload(String appTitle, String roleName, String userName, List<UxAction> actions, @Nullable UxAction register) {
    // appTitle is the field of the base payload
    attachUseCases(appTitle, null, null);
    this.roleName = roleName;
    this.userName = userName;
    this.actions = actions;
    this.register = register;
  }
}
