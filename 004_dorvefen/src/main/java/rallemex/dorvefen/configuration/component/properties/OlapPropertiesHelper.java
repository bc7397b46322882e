package rallemex.dorvefen.configuration.component.properties;

import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;

/**
 * Reads properties from their textual form (configuration files, XMLA requests, annotations).
 */
public final class OlapPropertiesHelper {

    private OlapPropertiesHelper() {
    }

    /**
     * The property named from its text; throws for an unknown name or an invalid value.
     */
    public static OlapProperty unmarshall(String location, String name, String value) throws OlapConfigurationException {
        // An unknown name gives null here.
        final OlapPropertyDescription<?> description = OlapPropertyDescriptions.getDescription(name);
        if (description == null) {
            throw new OlapConfigurationException(location, OlapConfigurationErrorCode.PROPERTY_IS_UNKNOWN, name);
        }
        // The text is trimmed there; a value that does not parse gives PROPERTY_TYPE_ERROR at
        // location.
        return description.asPropertyFromString(location, value);
    }
}
