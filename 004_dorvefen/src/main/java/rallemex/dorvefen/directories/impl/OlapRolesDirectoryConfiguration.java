package rallemex.dorvefen.directories.impl;

import rallemex.dorvefen.directories.OlapDirectoryConfiguration;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "rolesDirectory")
public class OlapRolesDirectoryConfiguration extends OlapDirectoryConfiguration {

    /**
     * For JAXB, which needs a no-argument constructor.
     */
    public OlapRolesDirectoryConfiguration() {
    }

    public OlapRolesDirectoryConfiguration(String directory) {
        super(directory);
    }

    @Override
    public String getName() {
        return "rolesDirectory";
    }

}
