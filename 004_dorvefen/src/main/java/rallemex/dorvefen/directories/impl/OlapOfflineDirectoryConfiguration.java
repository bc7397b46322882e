package rallemex.dorvefen.directories.impl;

import rallemex.dorvefen.directories.OlapDirectoryConfiguration;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "offlineDirectory")
public class OlapOfflineDirectoryConfiguration extends OlapDirectoryConfiguration {

    /**
     * For JAXB, which needs a no-argument constructor.
     */
    public OlapOfflineDirectoryConfiguration() {
    }

    public OlapOfflineDirectoryConfiguration(String directory) {
        super(directory);
    }

    @Override
    public String getName() {
        return "offlineDirectory";
    }

}
