/*
 * Holds a tenant's name and the directory it maps to, using the name as the directory when none is
 * supplied; info builds a log suffix naming the tenant, or an empty string for a null tenant.
 */
package rallemex.dorvefen.pub.tenant;

import rallemex.common.utils.CdStringUtils;

import org.jetbrains.annotations.Nullable;

public class OlapTenant {

  public static final String NO_TENANT_KEY = "$IC3_NO_TENANT_KEY$";
  private final String name;
  private final String directory;

  public OlapTenant(String name) {
    this(name, null);
  }

  public OlapTenant(String name, String directory) {
    this.name = name;
    // When CdStringUtils.isNotEmpty rejects the given directory, the tenant name is used as the
    // directory instead.
    this.directory = CdStringUtils.isNotEmpty(directory) ? directory : name;
  }

  public static String info(@Nullable OlapTenant tenant) {
    return tenant != null ? " [tenant:" + tenant.getName() + "]" : "";
  }

  public String getName() {
    return name;
  }

  public String getDirectory() {
    return directory;
  }

  @Override
  public String toString() {
    return name;
  }

}
