package rallemex.dorvefen.configuration.component;

import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The class of the result cache policy and its parameters.
 */
@XmlRootElement(name = "policy")
public class OlapEngineResultCachePolicyConfiguration {

    @XmlAttribute(name = "class", required = true)
    private String clazz;

    @XmlElement(name = "param")
    private List<Param> params = new ArrayList<>();

    public OlapEngineResultCachePolicyConfiguration() {
    }

    public OlapEngineResultCachePolicyConfiguration(String clazz, @Nullable List<Param> params) {
        this.clazz = clazz;
        // A null list becomes an empty one, so getParams and the service configuration never hand
        // out null.
        this.params = params != null ? params : new ArrayList<>();
    }

    /**
     * Only the class is checked; the names and values of the params are not.
     */
    public void validate() throws OlapConfigurationException {
        if (clazz == null || clazz.isEmpty()) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "resultCacheConfiguration.policy:class");
        }
    }

    public String getClazz() {
        return clazz;
    }

    public List<Param> getParams() {
        return params;
    }

    /**
     * The returned configuration reads the params field on each call, so later changes to the list
     * show through.
     */
    public IOlapServiceConfiguration createServiceConfiguration() {
        return new IOlapServiceConfiguration() {
            @Override
            public List<String> getConfigurationProperties() {
                final List<String> names = new ArrayList<>();
                // Names come in list order, and a repeated name shows up each time.
                for (Param param : params) {
                    names.add(param.getName());
                }
                return names;
            }

            @Override
            @Nullable
            public String getConfigurationProperty(String name) {
                // When names repeat, the first param with the name wins; an unknown name gives
                // null.
                for (Param param : params) {
                    if (name.equals(param.getName())) {
                        return param.getValue();
                    }
                }
                return null;
            }
        };
    }

    @XmlRootElement(name = "param")
    public static class Param {

        @XmlAttribute(name = "name", required = true)
        private String name;

        @XmlAttribute(name = "value", required = true)
        private String value;

        public Param() {
        }

        public Param(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
