/*
 * JAXB-bound settings for the api element: a list of filter entries and a flag that turns CSRF
 * handling off. validate() rejects a missing, empty or blank filter list before the list is used.
 */
package rallemex.dorvefen.ux.processor.conf;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.List;

@XmlRootElement(name = "api")
public class UxApiComponentConfiguration {

    /**
     * An absent element leaves this false, so CSRF stays on unless csrfOff is set to true.
     */
    @XmlElement(name = "csrfOff", required = false)
    private boolean csrfOff;

    @XmlElement(name = "filter", required = true)
    private List<String> filters;

    /**
     * Rejects a null or empty list and any blank entry, raising the same COMPONENT_IS_MISSING
     * error in each case.
     */
    public void validate() throws OlapConfigurationException {
        if ((filters == null) || filters.isEmpty()) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, new Serializable[]{"UX (api) authentication filter"});
        } else {
            for (String filter : filters) {
                if (CdStringUtils.isEmpty(filter)) {
                    throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, new Serializable[]{"UX (api) authentication filter"});
                }
            }
        }
    }

    public List<String> getFilterConfiguration() {
        return filters;
    }

    /**
     * Inverts the stored flag, so the default csrfOff=false gives true.
     */
    public boolean isWithCSRF() {
        return !csrfOff;
    }
}
