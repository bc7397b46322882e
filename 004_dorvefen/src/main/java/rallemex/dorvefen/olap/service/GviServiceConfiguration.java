/*
 * XML-bound description of one service: the class to instantiate, an optional active flag and
 * name/value parameters. validate must run before createService, since it rejects a missing or
 * blank class name and replaces variables in parameter values in place. createService then loads
 * the class by name, checks that it implements GviService, instantiates it through its no-argument
 * constructor and hands it a configuration view over the parameters.
 */
package rallemex.dorvefen.olap.service;

import rallemex.common.configuration.CdConfigurationUtils;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import static rallemex.dorvefen.configuration.OlapConfigurationErrorCode.COMPONENT_IS_MISSING;
import static rallemex.dorvefen.configuration.OlapConfigurationErrorCode.GENERAL_ERROR;

@XmlRootElement(name = "gviService")
public class GviServiceConfiguration {
    @XmlAttribute(name = "active", required = false)
    private Boolean active;

    @XmlElement(name = "service-class", required = true)
    private String serviceClass;

    @XmlElement(name = "param", required = false)
    private List<Param> params;

    public void validate() throws OlapConfigurationException {
        // A class name made only of spaces counts as missing, matching the trim applied when the
        // class is loaded.
        if (serviceClass == null || serviceClass.trim().isEmpty()) {
            throw new OlapConfigurationException(COMPONENT_IS_MISSING, "GVI service : service-class");
        }
        if (params != null) {
            for (Param param : params) {
                // Overwrites the stored value, so the substitution happens once and later lookups
                // read the substituted text.
                param.value = CdConfigurationUtils.substVars(param.value);
            }
        }
    }

    public boolean isActive() {
        // An absent attribute means active; only an explicit false disables the service.
        return active == null || active;
    }

    private List<Param> getParams() {
        return params == null ? Collections.emptyList() : params;
    }

    public GviService createService() throws OlapConfigurationException {
        try {
            Class<?> clazz = Class.forName(serviceClass.trim());
            // Checked before instantiation, so a wrong class is reported as a type mismatch rather
            // than as a ClassCastException.
            if (!GviService.class.isAssignableFrom(clazz)) {
                throw new OlapConfigurationException(GENERAL_ERROR, "GVI service error : type mismatch (expected:" + GviService.class.getName() + ") (actual:" + clazz.getName() + ")");
            }
            GviService instance = (GviService) clazz.newInstance();

            IOlapServiceConfiguration configuration = createServiceConfiguration();
            instance.configure(configuration);

            return instance;
        } catch (IllegalAccessException | InstantiationException | ClassNotFoundException ex) {
            throw new OlapConfigurationException(ex, GENERAL_ERROR, "GVI Service Error : " + ex.getLocalizedMessage());
        }
    }

    public IOlapServiceConfiguration createServiceConfiguration() {
        // The view reads the parameter list on each call instead of copying it.
        return new IOlapServiceConfiguration() {
            @Override
            public List<String> getConfigurationProperties() {
                List<String> names = new ArrayList<>();
                for (Param param : getParams()) {
                    names.add(param.getName());
                }
                return names;
            }

            @Override
            public @Nullable String getConfigurationProperty(String name) {
                for (Param param : getParams()) {
                    // Returns the value of the first parameter with a matching name, so a
                    // duplicated name resolves to its first occurrence. Parameters with a null
                    // name never match, and an unknown name gives null.
                    if (param.name != null && param.name.equals(name)) {
                        return param.value;
                    }
                }
                return null;
            }
        };
    }

    @XmlType(name = "paramType", namespace = "gviService")
    @XmlRootElement(name = "param")
    public static class Param {
        @XmlElement(name = "name", required = true)
        private String name;

        @XmlElement(name = "value", required = true)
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

        @Override
        public String toString() {
            return name + "/" + value;
        }
    }
}
