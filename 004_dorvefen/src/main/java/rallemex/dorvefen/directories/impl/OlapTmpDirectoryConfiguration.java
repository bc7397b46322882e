package rallemex.dorvefen.directories.impl;

import rallemex.dorvefen.directories.OlapDirectoryConfiguration;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "tmpDirectory")
public class OlapTmpDirectoryConfiguration extends OlapDirectoryConfiguration {

    /**
     * For JAXB, which needs a no-argument constructor.
     */
    public OlapTmpDirectoryConfiguration() {
    }

    public OlapTmpDirectoryConfiguration(String directory) {
        super(directory);
    }

    @Override
    public String getName() {
        return "tmpDirectory";
    }

}
