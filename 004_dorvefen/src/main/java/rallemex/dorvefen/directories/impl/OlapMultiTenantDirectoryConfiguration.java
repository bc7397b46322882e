package rallemex.dorvefen.directories.impl;

import rallemex.dorvefen.directories.OlapDirectoryConfiguration;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "multiTenantDirectory")
public class OlapMultiTenantDirectoryConfiguration extends OlapDirectoryConfiguration {

    /**
     * For JAXB, which needs a no-argument constructor.
     */
    public OlapMultiTenantDirectoryConfiguration() {
    }

    public OlapMultiTenantDirectoryConfiguration(String directory) {
        super(directory);
    }

    @Override
    public String getName() {
        return "multiTenantDirectory";
    }

}
