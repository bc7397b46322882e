package rallemex.dorvefen.directories.impl;

import rallemex.dorvefen.directories.OlapDirectoryConfiguration;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "webPubDirectory")
public class OlapWebPubDirectoryConfiguration extends OlapDirectoryConfiguration {

    /**
     * For JAXB, which needs a no-argument constructor.
     */
    public OlapWebPubDirectoryConfiguration() {
    }

    public OlapWebPubDirectoryConfiguration(String directory) {
        super(directory);
    }

    @Override
    public String getName() {
        return "webPubDirectory";
    }

}
