package rallemex.dorvefen.configuration.component;

import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The Java permissions granted to user code (e.g. "java.io.FilePermission /tmp/- read").
 */
@XmlRootElement(name = "permissions")
public class OlapEngineJavaPermissionsConfiguration {

    @XmlElement(name = "grant")
    private List<String> grants = new ArrayList<>();

    public void validate() throws OlapConfigurationException {
        for (String grant : grants) {
            // A null or blank grant fails; the text of a grant is not parsed here, and an empty
            // list passes.
            if (grant == null || grant.trim().isEmpty()) {
                throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "permissions.grant");
            }
        }
    }

    public List<String> getGrants() {
        // The live list, not a copy.
        return grants;
    }
}
