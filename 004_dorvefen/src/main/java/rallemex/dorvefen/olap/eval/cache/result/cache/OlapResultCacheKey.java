package rallemex.dorvefen.olap.eval.cache.result.cache;

import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Results are shared between the requests of the same role on the same schema (and, when given,
 * the same locale and schema permissions).
 */
public class OlapResultCacheKey {
  private final OlapSchema schema;
  private final String roleName;
  @Nullable
  private final Locale locale;
  @Nullable
  private final IOlapSchemaPermission schemaPermission;

  public OlapResultCacheKey(OlapSchema schema, String roleName) {
    // Locale and permission stay null and match only other keys with null there.
    this(schema, roleName, null, null);
  }

  public OlapResultCacheKey(OlapSchema schema, String roleName, @Nullable Locale locale, @Nullable IOlapSchemaPermission schemaPermission) {
    this.schema = schema;
    this.roleName = roleName;
    this.locale = locale;
    this.schemaPermission = schemaPermission;
  }

  public OlapSchema getSchema() {
    return schema;
  }

  public String getSchemaName() {
    return schema.getName();
  }

  public String getSchemaId() {
    return schema.getUuid();
  }

  @Nullable
  public Date getSchemaRefreshTime() {
    return schema.getNullableLastRefreshTime();
  }

  public String getRoleName() {
    return roleName;
  }

  @Nullable
  public Locale getLocale() {
    return locale;
  }

  @Nullable
  public IOlapSchemaPermission getSchemaPermission() {
    return schemaPermission;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof OlapResultCacheKey that)) {
      return false;
    }
    // Locale and permission may be null, hence Objects.equals for them; two nulls match.
    return schema.equals(that.schema) && roleName.equals(that.roleName) && Objects.equals(locale, that.locale)
        && Objects.equals(schemaPermission, that.schemaPermission);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal keys hash alike.
    return Objects.hash(schema, roleName, locale, schemaPermission);
  }

  @Override
  public String toString() {
    // The permission is left out, so two different keys can print the same text.
    return "[schema:" + schema.getName() + "][role:" + roleName + "][locale:" + locale + "]";
  }
}
