/*
 * JAXB-bound settings for the static element: required filter entries plus name/value parameter
 * pairs. validate() checks the filters the same way the api configuration does. getInitParameter
 * lets a servlet look up a configured parameter by name, and a null result means no pair has that
 * name.
 */
package rallemex.dorvefen.ux.processor.conf;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "static")
public class UxStaticComponentConfiguration {

    /**
     * One name/value pair from a param element. The enclosing class reads both fields directly.
     */
    @XmlRootElement(name = "param")
    public static class IParam {
        @XmlElement(name = "name", required = true)
        private String name;

        @XmlElement(name = "value", required = true)
        private String value;
    }

    @XmlElementRef(type = IParam.class)
    private List<IParam> params;

    @XmlElement(name = "filter", required = true)
    private List<String> filters;

    public void validate() throws OlapConfigurationException {
        if ((filters == null) || filters.isEmpty()) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, new Serializable[]{"UX (static) authentication filter"});
        } else {
            for (String filter : filters) {
                if (CdStringUtils.isEmpty(filter)) {
                    throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, new Serializable[]{"UX (static) authentication filter"});
                }
            }
        }
    }

    /**
     * Scans the pairs in order and returns the value of the first one whose name equals key, so
     * with duplicate names the earlier pair wins. Returns null when there are no params or no
     * match.
     */
    @Nullable
    public String getInitParameter(String key) {
        if (params != null) {
            for (IParam param : params) {
                if (param.name.equals(key)) {
                    return param.value;
                }
            }
        }
        return null;
    }

    public List<String> getFilterConfiguration() {
        return filters;
    }
}
