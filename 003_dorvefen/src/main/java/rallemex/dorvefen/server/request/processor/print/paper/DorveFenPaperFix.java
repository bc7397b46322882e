/*
 * Holds one per-OS override bound from an XML fix element: a required os attribute plus optional
 * zoom and dpi strings. validate enforces os, and the getters turn an empty zoom or dpi into null
 * so callers handle a single absent case.
 */
package rallemex.dorvefen.server.request.processor.print.paper;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "fix")
public class DorveFenPaperFix {
    @XmlAttribute(name = "os", required = true)
    private String os;

    @XmlAttribute(name = "zoom", required = false)
    private String zoom;

    @XmlAttribute(name = "dpi", required = false)
    private String dpi;

    /**
     * Only os is required; a fix without zoom or dpi is valid and simply contributes nothing.
     */
    public void validate() throws OlapConfigurationException {
        if (CdStringUtils.isEmpty(os)) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "os");
        }
    }

    public String getOs() {
        return os;
    }

    @Nullable
    public String getZoom() {
        if (CdStringUtils.isEmpty(zoom)) {
            return null;
        }

        return zoom;
    }

    @Nullable
    public String getDpi() {
        if (CdStringUtils.isEmpty(dpi)) {
            return null;
        }

        return dpi;
    }
}
