package rallemex.dorvefen.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * A feature of an application (e.g. "app.reportDashboard.editor") and whether the role has it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "feature")
public class OlapRoleApplicationFeatureDefinition {

	/**
	 * Both attributes are required in the XML. A null name makes fixForEdition throw.
	 */
	@XmlAttribute(name = "name", required = true)
	private String name;

	@XmlAttribute(name = "enabled", required = true)
	private boolean enabled;

	public OlapRoleApplicationFeatureDefinition() {
	}

	public OlapRoleApplicationFeatureDefinition(String name, boolean enabled) {
		this.name = name;
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Takes the state of the persistent feature of the same name (disabled when there is none).
	 */
	public void fixForEdition(@Nullable List<OlapRoleApplicationFeatureDefinition> persistentFeatures) {
		if (persistentFeatures != null) {
			for (OlapRoleApplicationFeatureDefinition feature : persistentFeatures) {
				// The first persistent feature with the same name wins.
				if (name.equals(feature.getName())) {
					enabled = feature.isEnabled();
					return;
				}
			}
		}
		// With no persistent list, or no feature of this name, the feature ends up disabled.
		enabled = false;
	}

	public OlapRoleApplicationFeatureDefinition copy() {
		return new OlapRoleApplicationFeatureDefinition(name, enabled);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// The classes must match exactly, so a subclass instance never equals a base instance.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final OlapRoleApplicationFeatureDefinition that = (OlapRoleApplicationFeatureDefinition) o;
		return enabled == that.enabled && Objects.equals(name, that.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, enabled);
	}

	@Override
	public String toString() {
		// For example, "app.alert.access[x]" when enabled and "app.alert.access[ ]" when not.
		return name + (enabled ? "[x]" : "[ ]");
	}
}
