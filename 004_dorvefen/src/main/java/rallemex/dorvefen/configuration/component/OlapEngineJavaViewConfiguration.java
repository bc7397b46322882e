/*
 * Binds the javaViewConfiguration element: an active flag and a required permissions block.
 * validate enforces that the block is present and then delegates its checks to that block.
 */
package rallemex.dorvefen.configuration.component;

import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "javaViewConfiguration")
public class OlapEngineJavaViewConfiguration {

    @XmlAttribute(name = "active", required = true)
    private boolean active;

    @XmlElement(name = "permissions", required = true)
    private OlapEngineJavaPermissionsConfiguration permissions;

    public void validate() throws OlapConfigurationException {
        // A missing permissions element fails even when active is false, because the flag is not
        // consulted here.
        if (this.permissions == null) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "javaViewConfiguration.permissions");
        }

        this.permissions.validate();
    }

    public boolean isActive() {
        return this.active;
    }

    public OlapEngineJavaPermissionsConfiguration getPermissions() {
        return this.permissions;
    }
}
