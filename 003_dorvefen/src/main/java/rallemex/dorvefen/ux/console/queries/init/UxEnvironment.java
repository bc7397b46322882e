package rallemex.dorvefen.ux.console.queries.init;

import rallemex.dorvefen.ux.UxSerializable;

import org.jetbrains.annotations.Nullable;

/**
 * The banner telling which server the console is on (e.g. "TEST" in orange), with the tenant of
 * the user on a multi-tenant server.
 */
@SuppressWarnings("unused")
public class UxEnvironment implements UxSerializable {

  private final String name;
  @Nullable
  private final String color;
  @Nullable
  private final String tenant;

  /**
   * name is required; color and tenant may be null.
   */
  public UxEnvironment(String name, @Nullable String color, @Nullable String tenant) {
    this.name = name;
    this.color = color;
    this.tenant = tenant;
  }
}
