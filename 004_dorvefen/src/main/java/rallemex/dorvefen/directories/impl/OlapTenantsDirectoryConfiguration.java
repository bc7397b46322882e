package rallemex.dorvefen.directories.impl;

import rallemex.dorvefen.directories.OlapDirectoryConfiguration;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "tenantsDirectory")
public class OlapTenantsDirectoryConfiguration extends OlapDirectoryConfiguration {

    /**
     * For JAXB, which needs a no-argument constructor.
     */
    public OlapTenantsDirectoryConfiguration() {
    }

    public OlapTenantsDirectoryConfiguration(String directory) {
        super(directory);
    }

    @Override
    public String getName() {
        return "tenantsDirectory";
    }

}
