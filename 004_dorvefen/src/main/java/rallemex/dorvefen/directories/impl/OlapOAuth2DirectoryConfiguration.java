package rallemex.dorvefen.directories.impl;

import rallemex.dorvefen.directories.OlapDirectoryConfiguration;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "oauth2Directory")
public class OlapOAuth2DirectoryConfiguration extends OlapDirectoryConfiguration {

    /**
     * For JAXB, which needs a no-argument constructor.
     */
    public OlapOAuth2DirectoryConfiguration() {
    }

    public OlapOAuth2DirectoryConfiguration(String directory) {
        super(directory);
    }

    @Override
    public String getName() {
        return "oauth2Directory";
    }

}
