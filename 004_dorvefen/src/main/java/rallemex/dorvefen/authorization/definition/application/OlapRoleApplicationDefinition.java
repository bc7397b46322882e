/*
 * Abstract JAXB-mapped description of one application's feature permissions within a role.
 * Subclasses supply the name, the full feature list through createAllFeatures(enabled), and new
 * instances through create. createAsDisabled, createAsEnabled and copy all build their results
 * through create. fixForEdition swaps in a fresh full feature list adjusted against persisted
 * features, and equality depends only on the runtime class and the features.
 */
package rallemex.dorvefen.authorization.definition.application;

import rallemex.common.exception.programming.CdProgrammingException;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class OlapRoleApplicationDefinition {
	/**
	 * Field access maps this list directly. It stays null after the no-argument constructor or
	 * when the XML holds no feature elements.
	 */
	@XmlElement(name = "feature", required = true)
	@Nullable
	private List<OlapRoleApplicationFeatureDefinition> features;

	public OlapRoleApplicationDefinition() {
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show through this object.
	 */
	public OlapRoleApplicationDefinition(List<OlapRoleApplicationFeatureDefinition> features) {
		this.features = features;
	}

	/**
	 * The varargs array is copied into a new list. Calling with no arguments gives an empty list,
	 * while passing a null array leaves features null.
	 */
	public OlapRoleApplicationDefinition(OlapRoleApplicationFeatureDefinition... features) {
		if (features != null) {
			List<OlapRoleApplicationFeatureDefinition> myFeatures = new ArrayList<>();
			for (OlapRoleApplicationFeatureDefinition feature : features) {
				myFeatures.add(feature);
			}
			this.features = myFeatures;
		}
	}

	public abstract String getName();

	public String getGroupLocalizationTag() {
		return "app.ui";
	}

	public boolean isSingleSelectionFeature() {
		return false;
	}

	@Nullable
	public List<OlapRoleApplicationFeatureDefinition> getFeatures() {
		return features;
	}

	@Nullable
	public OlapRoleApplicationFeatureDefinition getFeature(String name) {
		if (features != null) {
			for (OlapRoleApplicationFeatureDefinition feature : features) {
				// A null name throws here; when names are duplicated, the first match wins.
				if (name.equals(feature.getName())) {
					return feature;
				}
			}
		}
		return null;
	}

	/**
	 * For callers that require features to have been set: a null list is treated as an internal
	 * error and throws CdProgrammingException.
	 */
	public List<OlapRoleApplicationFeatureDefinition> getValidatedFeatures() {
		if (features == null) {
			throw new CdProgrammingException("internal error: missing application features permissions");
		} else {
			return features;
		}
	}

	public void setFeatures(@Nullable List<OlapRoleApplicationFeatureDefinition> features) {
		this.features = features;
	}

	protected abstract List<OlapRoleApplicationFeatureDefinition> createAllFeatures(boolean enabled);

	public final OlapRoleApplicationDefinition createAsDisabled() {
		return create(createAllFeatures(false));
	}

	public final OlapRoleApplicationDefinition createAsEnabled() {
		return create(createAllFeatures(true));
	}

	/**
	 * Only the first persisted application with the same name is used. Every feature of a fresh
	 * all-enabled list adjusts itself against that application's features. With no match or a null
	 * list, features become the plain all-enabled list.
	 */
	public void fixForEdition(List<OlapRoleApplicationDefinition> persistentApplications) {
		if (persistentApplications != null) {
			for (OlapRoleApplicationDefinition persistentApplication : persistentApplications) {
				if (getName().equals(persistentApplication.getName())) {
					List<OlapRoleApplicationFeatureDefinition> fixedFeatures = createAllFeatures(true);
					for (OlapRoleApplicationFeatureDefinition feature : fixedFeatures) {
						feature.fixForEdition(persistentApplication.getFeatures());
					}
					features = fixedFeatures;
					return;
				}
			}
		}
		features = createAllFeatures(true);
	}

	protected abstract OlapRoleApplicationDefinition create(List<OlapRoleApplicationFeatureDefinition> features);

	/**
	 * Each feature is copied through its own copy method. A null features list yields an empty
	 * list, so that copy does not equal the original under equals.
	 */
	public OlapRoleApplicationDefinition copy() {
		List<OlapRoleApplicationFeatureDefinition> clone = new ArrayList<>();
		if (features != null) {
			for (OlapRoleApplicationFeatureDefinition feature : features) {
				clone.add(feature.copy());
			}
		}
		return create(clone);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Requires the exact same runtime class and compares only features, never getName.
		if (o != null && getClass() == o.getClass()) {
			OlapRoleApplicationDefinition that = (OlapRoleApplicationDefinition) o;
			if (features != null ? !features.equals(that.features) : that.features != null) {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes only features, matching what equals compares.
		return (features != null) ? features.hashCode() : 0;
	}

	@Override
	public String toString() {
		return ((getName() == null) ? "<null>" : getName()) + " : " + (features == null ? "<null>" : features);
	}
}
