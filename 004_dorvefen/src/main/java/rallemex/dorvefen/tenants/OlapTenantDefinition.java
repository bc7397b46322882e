package rallemex.dorvefen.tenants;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import org.jetbrains.annotations.Nullable;

/**
 * A tenant: its name and the directory (under the tenants root) holding its data; the directory
 * defaults to the name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tenant")
public class OlapTenantDefinition {

  @XmlAttribute(name = "uuid")
  @Nullable
  private String uuid;

  /**
   * Field access: JAXB fills the fields directly, without the getters.
   */
  @XmlAttribute(name = "name")
  private String name;

  @XmlAttribute(name = "directory")
  @Nullable
  private String directory;

  /**
   * Needed by JAXB to create instances when reading the file.
   */
  public OlapTenantDefinition() {
  }

  public OlapTenantDefinition(@Nullable String uuid, String name, @Nullable String directory) {
    this.uuid = uuid;
    this.name = name;
    this.directory = directory;
  }

  @Nullable
  public String getUUID() {
    return uuid;
  }

  public String getName() {
    return name;
  }

  public String getDirectory() {
    // An empty or missing directory falls back to the name, e.g. name "acme" without directory
    // uses "acme".
    return directory != null && !directory.isEmpty() ? directory : name;
  }

  @Override
  public String toString() {
    return name;
  }
}
