/*
 * Describes one reporter: its class name, an optional active flag and a list of name/value
 * parameters bound from XML. validate requires the class name and replaces each parameter value
 * with the result of CdConfigurationUtils.substVars. createParams then copies the parameters into
 * a new map for the caller.
 */
package rallemex.dorvefen.server.bigbrother;

import rallemex.common.configuration.CdConfigurationUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

@XmlRootElement( name="reporter" )
public class IcBigBrotherReporterConfiguration
{
    @XmlAttribute( name="active", required=false )
    @Nullable
    public Boolean active;

    @XmlElement( name="className", required=true )
    public String className;

    @XmlElement( name="param", required=false )
    private List<Param> params;

    //
    // constructors
    //

    public IcBigBrotherReporterConfiguration() {
    }

    public IcBigBrotherReporterConfiguration( String className )
    {
        this.className = className;
    }

    //
    // public methods
    //

    public boolean isActive() {
        // An absent "active" attribute counts as active; only an explicit false disables the
        // reporter.
        return active == null || active;
    }

    public void validate() throws OlapConfigurationException
    {
        if (CdStringUtils.isEmpty( className )) {
            throw new OlapConfigurationException( OlapConfigurationErrorCode.COMPONENT_IS_MISSING, new Serializable[]{ "className" } );
        }

        if (params != null )
        {
            for (Param param : params) {
                // Values are replaced in place, so each call to validate substitutes the already
                // substituted text again.
                param.value = CdConfigurationUtils.substVars( param.value );
            }
        }
    }

    public Map<String,String> createParams()
    {
        // A new map on each call lets callers add entries without changing this configuration.
        Map<String,String> properties = new HashMap<>();

        if (params != null )
        {
            for (Param param : params) {
                // With duplicate parameter names the later one overwrites the earlier.
                properties.put( param.name, param.value );
            }
        }

        return properties;
    }

    //
    // configuration elements
    //

    @XmlRootElement( name="param", namespace="reporter" )
    @XmlType( name="reporterParam" )
    public static class Param
    {
        @XmlElement( name="name", required=true )
        private String name;

        @XmlElement( name="value", required=true )
        private String value;

        //
        // constructors
        //

        public Param() {

        }
        public Param( String name, String value )
        {
            this.name = name;
            this.value = value;
        }
    }
}
