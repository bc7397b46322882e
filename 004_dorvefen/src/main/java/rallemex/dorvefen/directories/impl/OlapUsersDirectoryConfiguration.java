package rallemex.dorvefen.directories.impl;

import rallemex.dorvefen.directories.OlapDirectoryConfiguration;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "usersDirectory")
public class OlapUsersDirectoryConfiguration extends OlapDirectoryConfiguration {

    /**
     * For JAXB, which needs a no-argument constructor.
     */
    public OlapUsersDirectoryConfiguration() {
    }

    public OlapUsersDirectoryConfiguration(String directory) {
        super(directory);
    }

    @Override
    public String getName() {
        return "usersDirectory";
    }

}
