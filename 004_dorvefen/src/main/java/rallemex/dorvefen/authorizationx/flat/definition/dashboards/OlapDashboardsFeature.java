package rallemex.dorvefen.authorizationx.flat.definition.dashboards;

/**
 * The features of the dashboards editor a role may be denied (one a line of the dashboards
 * permissions, e.g. "EDIT_MDX").
 */
public enum OlapDashboardsFeature {
  /**
   * The permissions text names a feature by the constant name as written (e.g. EDIT_MDX), so
   * renaming a constant changes the accepted text.
   */
  EDIT_QUERY,
  EDIT_MDX,
  EDIT_CHART,
  EDIT_FILTER,
  EDIT_STYLE,
  EDIT_LAYOUT,
  EDIT_INTERACTIONS,
  EXPORT,
  PRINT,
  SAVE
}
