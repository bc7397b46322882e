package rallemex.dorvefen.directories.impl;

import rallemex.dorvefen.directories.OlapDirectoryConfiguration;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "dataDirectory")
public class OlapDataDirectoryConfiguration extends OlapDirectoryConfiguration {

    /**
     * For JAXB, which needs a no-argument constructor.
     */
    public OlapDataDirectoryConfiguration() {
    }

    public OlapDataDirectoryConfiguration(String directory) {
        super(directory);
    }

    @Override
    public String getName() {
        return "dataDirectory";
    }

}
