package rallemex.dorvefen.authorizationx.definition.dashboards;

/**
 * The dashboards permissions of a role as text (one denied feature a line or comma separated).
 */
public interface IOlapRoleDashboardsDefinition {

  /**
   * The text is returned unparsed; splitting it into lines or comma-separated features happens
   * elsewhere.
   */
  String getDefinition();
}
