/*
 * Describes one transport service read from XML: an id, the class to use for the service, and an
 * optional list of name/value params. validate has to run before the params are read. It checks
 * that id and service-class are present and rewrites each param value in place through
 * CdConfigurationUtils.substVars, and the lookup methods then return the substituted values.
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
@XmlRootElement(name = "transportService")
public class OlapNotificationTransportServiceDefinition {
    @XmlElement(name = "id", required = true)
    private String id;
    @XmlElement(name = "service-class", required = true)
    private String serviceClass;
    @XmlElement(name = "param", required = false)
    private List<Param> params;

    /**
     * The namespace keeps this paramType apart from OlapNotificationTransporterDefinition.Param,
     * which has the same type name, so the two XML type names do not collide in one JAXB context.
     */
    @XmlType(namespace = "transportService", name = "paramType")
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
        if (CdStringUtils.isEmpty(serviceClass))
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "service-class");

        // A missing param list is accepted. Values are replaced in place, so a second call to
        // validate runs substVars again on text that was already substituted.
        if (params != null) {
            for (Param param : params) {
                param.value = CdConfigurationUtils.substVars(param.value);
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getServiceClass() {
        return serviceClass.trim();
    }

    /**
     * When no param elements were read the field is null, so an empty list is returned instead and
     * callers can loop without a null check.
     */
    public List<Param> getParams() {
        return params == null ? Collections.emptyList() : params;
    }

    public void setParams(List<Param> params) {
        this.params = params;
    }

    /**
     * Names come in document order, and duplicates and null names are kept.
     */
    public List<String> getConfigurationProperties() {
        List<String> names = new ArrayList<>();
        for (Param param : getParams()) {
            names.add(param.getName());
        }
        return names;
    }

    /**
     * Returns the value of the first param whose name equals the argument, or null when none
     * matches. Params without a name are skipped, and a null argument matches nothing.
     */
    public @Nullable String getConfigurationProperty(String name) {
        for (Param param : getParams()) {
            if (param.name != null && param.name.equals(name))
                return param.value;
        }
        return null;
    }
}
