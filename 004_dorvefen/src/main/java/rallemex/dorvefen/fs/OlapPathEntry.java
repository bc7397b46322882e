package rallemex.dorvefen.fs;

import java.util.Objects;

/**
 * One name of an OlapPath.
 */
public final class OlapPathEntry {

  private final String name;

  private OlapPathEntry(String name) {
    this.name = name;
  }

  /**
   * The name is taken as given; nothing is checked or trimmed.
   */
  public static OlapPathEntry create(String name) {
    return new OlapPathEntry(name);
  }

  public String getName() {
    return name;
  }

  public int length() {
    return name.length();
  }

  public boolean startsWith(OlapPathEntry prefix) {
    // A plain string prefix of the name, e.g. "report" starts with "rep".
    return name.startsWith(prefix.name);
  }

  public boolean endsWith(OlapPathEntry suffix) {
    return name.endsWith(suffix.name);
  }

  /**
   * The path made of this name only.
   */
  public OlapPath toPath() {
    return OlapPath.create(this);
  }

  /**
   * The name as shown in an error message.
   */
  public String toErrorPath() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    // Equality is by name and case-sensitive; hashCode() uses the same name.
    return this == o || (o instanceof OlapPathEntry && Objects.equals(name, ((OlapPathEntry) o).name));
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }

  @Override
  public String toString() {
    return name;
  }
}
