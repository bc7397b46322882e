package rallemex.dorvefen.server.bigbrother;

import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.runtime.OlapRuntime;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The monitoring section of the server configuration.
 */
@XmlRootElement( name = "monitoringConfigurations" )
public class IcBigBrotherMgrConfigurations
{
    /**
     * Defaults to true when the attribute is absent, so the section is then decided by its
     * configurations alone.
     */
    @XmlAttribute( name = "activated", required = false )
    private boolean activated = true;

    @XmlElement( name = "monitoringConfiguration", required = false )
    private List<IcBigBrotherMgrConfiguration> configurations = new ArrayList<>();

    public IcBigBrotherMgrConfigurations()
    {
    }

    /**
     * Validates each configuration in order; the first failure stops with its exception. An empty
     * list passes.
     */
    public void validate( OlapRuntime runtime ) throws OlapConfigurationException
    {
        for (IcBigBrotherMgrConfiguration configuration : configurations) {
            configuration.validate( runtime );
        }
    }

    /**
     * Active when switched on and one of its configurations is.
     */
    public boolean isActivated()
    {
        if (!activated) {
            return false;
        }
        // With no configuration switched on, or none at all, the section counts as off.
        for (IcBigBrotherMgrConfiguration configuration : configurations) {
            if (configuration.activated) {
                return true;
            }
        }
        return false;
    }

    public List<IcBigBrotherMgrConfiguration> getConfigurations()
    {
        return configurations;
    }
}
