package rallemex.dorvefen.configuration.component;

import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.olap.entity.result.tidy.serialize.OlapSerializedTidyResourceCompression;
import rallemex.dorvefen.olap.entity.result.tidy.serialize.OlapSerializedTidyResourceMode;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * How (serialized) results are kept: in memory or swapped to files, and their compression.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "resultSerializationConfiguration")
public class OlapEngineResultSerializationConfiguration {

    @XmlAttribute(name = "mode", required = true)
    private OlapSerializedTidyResourceMode mode;

    @XmlAttribute(name = "compression", required = true)
    private OlapSerializedTidyResourceCompression compression;

    public OlapEngineResultSerializationConfiguration() {
    }

    public OlapEngineResultSerializationConfiguration(OlapSerializedTidyResourceMode mode, OlapSerializedTidyResourceCompression compression) {
        this.mode = mode;
        this.compression = compression;
    }

    /**
     * Checked here because an object built with the no-argument constructor, as JAXB does, may
     * leave either attribute null.
     */
    public void validate() throws OlapConfigurationException {
        if (mode == null) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "resultSerializationConfiguration:mode");
        }
        // Mode is checked first, so only the first missing attribute is reported.
        if (compression == null) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "resultSerializationConfiguration:compression");
        }
    }

    public OlapSerializedTidyResourceMode getMode() {
        return mode;
    }

    public OlapSerializedTidyResourceCompression getCompression() {
        return compression;
    }
}
