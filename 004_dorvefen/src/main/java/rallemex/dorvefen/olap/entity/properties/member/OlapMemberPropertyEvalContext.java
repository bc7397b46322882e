package rallemex.dorvefen.olap.entity.properties.member;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * What is needed to evaluate member properties (captions are localized, values filtered by the
 * permissions).
 */
public class OlapMemberPropertyEvalContext {
  private final Locale locale;
  private final OlapNameContext nameContext;
  private final IOlapDimensionsPermission permissions;
  private final String cubeName;

  /**
   * permissions must not be null: getSchemaPermissionsFilter dereferences it.
   */
  public OlapMemberPropertyEvalContext(Locale locale, OlapNameContext nameContext, IOlapDimensionsPermission permissions, String cubeName) {
    this.locale = locale;
    this.nameContext = nameContext;
    this.permissions = permissions;
    this.cubeName = cubeName;
  }

  public Locale getLocale() {
    return locale;
  }

  public OlapNameContext getNameContext() {
    return nameContext;
  }

  public IOlapDimensionsPermission getDimensionsPermissions() {
    return permissions;
  }

  public String getCubeName() {
    return cubeName;
  }

  @Nullable
  public OlapMemberFilter getSchemaPermissionsFilter() {
    // May be null. It is passed as is to the member calls that count children or read property
    // values.
    return permissions.getMemberFilter();
  }
}
