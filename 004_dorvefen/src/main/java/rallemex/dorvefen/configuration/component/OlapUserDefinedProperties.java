/*
 * Holds free-form name/value properties read from a "userDefinedProperties" XML element. It offers
 * lookups by name: a plain string, an int with a default, and two checks of the "r.active" and
 * "r.visibility" properties. The properties list is nullable, and each reader treats a null list
 * as empty.
 */
package rallemex.dorvefen.configuration.component;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataSourceVisibility;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.runtime.OlapRuntime;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "userDefinedProperties")
public class OlapUserDefinedProperties {

    @XmlElement(name = "property", required = false)
    @Nullable
    private List<OlapUserDefinedProperty> properties;

    @XmlTransient
    private boolean preValidated;

    //
    // ctors
    //

    public OlapUserDefinedProperties() {
    }

    public OlapUserDefinedProperties(List<OlapUserDefinedProperty> properties) {
        this.properties = properties;
    }

    //
    // public
    //

    public void validate(OlapRuntime runtime) throws OlapConfigurationException {

        // Only records that validation ran; the properties themselves are not checked here.
        if (!preValidated) {
            preValidated = true;
        }
    }

    //
    // replace
    //

    private void replaceProperty(String property, String value) {
        List<OlapUserDefinedProperty> newProperties = new ArrayList<>();
        for (OlapUserDefinedProperty p : getProperties()) {
            if (p.getName().equals(property)) {
                newProperties.add(new OlapUserDefinedProperty(property, value));
            } else {
                newProperties.add(p);
            }
        }
        this.properties = newProperties;
    }

    //
    // getters
    //

    public List<OlapUserDefinedProperty> getProperties() {
        // Returns the live list, not a copy, when one is present.
        return properties == null ? Collections.emptyList() : properties;
    }

    @Nullable
    public String getProperty(String name) {
        if (properties != null) {
            for (OlapUserDefinedProperty property : properties) {
                // The first property with a matching name wins if a name is repeated.
                if (name.equals(property.getName())) {
                    return property.getValue();
                }
            }
        }
        return null;
    }

    public int getIntProperty(String name, int defaultValue) {

        String val = getProperty(name);

        // A missing property gives the default. A value that is not an int, such as "ten", makes
        // Integer.parseInt throw NumberFormatException.
        if (CdStringUtils.isEmpty(val)) {
            return defaultValue;
        }

        return Integer.parseInt(val);
    }

    //
    // internal: R
    //

    public boolean isRActive() {
        String value = getProperty("r.active");
        // Case-insensitive, so "TRUE" counts as active. Any other value, or none, counts as
        // inactive.
        return value != null && value.equalsIgnoreCase("true");
    }

    public boolean isRActiveForReporting() {
        if (isRActive()) {
            String value = getProperty("r.visibility");
            // Both must hold: "r.active" true and "r.visibility" equal to "REPORTING" ignoring
            // case. With r.active="true" and r.visibility="reporting" the result is true. With
            // r.active missing the result is false whatever the visibility is.
            return value != null && value.equalsIgnoreCase(OlapBuilderDataSourceVisibility.REPORTING.name());
        } else {
            return false;
        }
    }

}
