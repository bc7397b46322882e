package rallemex.dorvefen.tenants;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The tenants file (dorveFenTenants.icc-tenants).
 */
@XmlRootElement(name = "tenants")
@XmlAccessorType(XmlAccessType.FIELD)
public class OlapTenantDefinitions {

  @XmlElement(name = "tenant")
  private List<OlapTenantDefinition> definitions = new ArrayList<>();

  public List<OlapTenantDefinition> getTenantDefinitions() {
    // Returns the list itself, not a copy: changes to it change these definitions.
    return definitions;
  }

  public List<String> getTenantNamesForUX() {
    final List<String> names = new ArrayList<>();
    for (OlapTenantDefinition definition : getSortedTenantDefinitionsForUX()) {
      names.add(definition.getName());
    }
    return names;
  }

  public List<OlapTenantDefinition> getSortedTenantDefinitionsForUX() {
    final List<OlapTenantDefinition> sorted = new ArrayList<>(definitions);
    // Sorts a copy, so the file order is kept. The sort is stable, so names equal ignoring case
    // keep their file order.
    sorted.sort(Comparator.comparing(OlapTenantDefinition::getName, String.CASE_INSENSITIVE_ORDER));
    return sorted;
  }

  @Nullable
  public OlapTenantDefinition getTenantDefinitionByUUID(String uuid) {
    for (OlapTenantDefinition definition : definitions) {
      // Definitions without a UUID never match. With duplicates, the first in file order wins.
      if (uuid.equals(definition.getUUID())) {
        return definition;
      }
    }
    return null;
  }

  @Nullable
  public OlapTenantDefinition getTenantDefinitionByName(String name) {
    for (OlapTenantDefinition definition : definitions) {
      // Exact, case-sensitive match, unlike the UX sort; the first in file order wins.
      if (name.equals(definition.getName())) {
        return definition;
      }
    }
    return null;
  }
}
