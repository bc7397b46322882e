package rallemex.dorvefen.directories.impl;

import rallemex.dorvefen.directories.OlapDirectoryConfiguration;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "repositoryDirectory")
public class OlapRepositoryDirectoryConfiguration extends OlapDirectoryConfiguration {

    /**
     * For JAXB, which needs a no-argument constructor.
     */
    public OlapRepositoryDirectoryConfiguration() {
    }

    public OlapRepositoryDirectoryConfiguration(String directory) {
        super(directory);
    }

    @Override
    public String getName() {
        return "repositoryDirectory";
    }

}
