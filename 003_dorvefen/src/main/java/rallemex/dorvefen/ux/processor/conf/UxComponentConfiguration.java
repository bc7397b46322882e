package rallemex.dorvefen.ux.processor.conf;

import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

/**
 * Configuration of the UX component: the static resources (console), the UX API (/ux-api) and the
 * REST API (/api). Each part is optional; a missing part is not served.
 */
@XmlRootElement(name = "uxComponentConfiguration")
public class UxComponentConfiguration {

    /**
     * The three parts are independent. Any may be absent from the XML and is then null.
     */
    @XmlElement(name = "static", required = false)
    @Nullable
    private UxStaticComponentConfiguration uxStaticConf;

    @XmlElement(name = "api", required = false)
    @Nullable
    private UxApiComponentConfiguration uxApiConf;

    /**
     * Same type as the UX API part; the two are told apart only by element name.
     */
    @XmlElement(name = "restApi", required = false)
    @Nullable
    private UxApiComponentConfiguration restApiConf;

    /**
     * Validates only the parts that are present; an empty configuration passes.
     */
    public void validate() throws OlapConfigurationException {
        if (uxStaticConf != null) {
            uxStaticConf.validate();
        }
        if (uxApiConf != null) {
            uxApiConf.validate();
        }
        if (restApiConf != null) {
            restApiConf.validate();
        }
    }

    @Nullable
    public UxStaticComponentConfiguration getUxStaticConf() {
        return uxStaticConf;
    }

    @Nullable
    public UxApiComponentConfiguration getUxApiConf() {
        return uxApiConf;
    }

    @Nullable
    public UxApiComponentConfiguration getRestApiConf() {
        return restApiConf;
    }
}
