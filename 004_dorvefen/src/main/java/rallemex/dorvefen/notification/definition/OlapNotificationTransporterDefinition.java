/*
 * Describes one transporter read from XML: its id, the name of the service it refers to, and
 * optional name/value params, such as the addresses the eMail service reads. validate checks that
 * id and service are non-empty and then rewrites each param value in place with
 * CdConfigurationUtils.substVars. It must therefore run before values are looked up.
 */
package rallemex.dorvefen.notification.definition;

import rallemex.common.configuration.CdConfigurationUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "transporter")
public class OlapNotificationTransporterDefinition {
    @XmlElement(name = "id", required = true)
    private String id;
    @XmlElement(name = "service", required = true)
    private String service;
    @XmlElement(name = "param", required = false)
    private List<Param> params;

    /**
     * The namespace separates this paramType from the transport service's Param type, which has
     * the same name.
     */
    @XmlType(namespace = "transporter", name = "paramType")
    @XmlRootElement(name = "param")
    public static class Param {
        @XmlElement(name = "name", required = true)
        private String name;
        @XmlElement(name = "value", required = true)
        private String value;

        /**
         * JAXB needs this no-argument constructor to create the object before it fills the fields.
         */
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

    public void validate() throws OlapConfigurationException {
        if (CdStringUtils.isEmpty(id))
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "id");
        if (CdStringUtils.isEmpty(service))
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "service");

        // Params are optional. Each value is overwritten with its substituted form, so repeated
        // calls substitute again.
        if (params != null) {
            for (Param param : params) {
                param.value = CdConfigurationUtils.substVars(param.value);
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getService() {
        return service;
    }

    /**
     * Returns an empty list rather than null when no param elements were read.
     */
    public List<Param> getParams() {
        return params == null ? Collections.emptyList() : params;
    }

    /**
     * Collects names in document order and keeps duplicates and null names.
     */
    public List<String> getConfigurationProperties() {
        List<String> names = new ArrayList<>();
        for (Param param : getParams()) {
            names.add(param.getName());
        }
        return names;
    }

    /**
     * When a name repeats, the first match wins: params from=a and from=b give a for "from".
     * Returns null when the name is absent, and never matches a param whose name is null.
     */
    public @Nullable String getConfigurationProperty(String name) {
        for (Param param : getParams()) {
            if (param.name != null && param.name.equals(name))
                return param.value;
        }
        return null;
    }
}
