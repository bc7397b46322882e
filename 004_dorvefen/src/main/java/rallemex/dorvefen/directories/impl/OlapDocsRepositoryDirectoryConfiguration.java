package rallemex.dorvefen.directories.impl;

import rallemex.dorvefen.directories.OlapDirectoryConfiguration;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "docsRepositoryDirectory")
public class OlapDocsRepositoryDirectoryConfiguration extends OlapDirectoryConfiguration {

    /**
     * For JAXB, which needs a no-argument constructor.
     */
    public OlapDocsRepositoryDirectoryConfiguration() {
    }

    public OlapDocsRepositoryDirectoryConfiguration(String directory) {
        super(directory);
    }

    @Override
    public String getName() {
        return "docsRepositoryDirectory";
    }

}
