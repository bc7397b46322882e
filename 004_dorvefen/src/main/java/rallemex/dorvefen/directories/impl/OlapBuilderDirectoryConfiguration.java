package rallemex.dorvefen.directories.impl;

import rallemex.dorvefen.directories.OlapDirectoryConfiguration;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "builderDirectory")
public class OlapBuilderDirectoryConfiguration extends OlapDirectoryConfiguration {

    /**
     * For JAXB, which needs a no-argument constructor.
     */
    public OlapBuilderDirectoryConfiguration() {
    }

    public OlapBuilderDirectoryConfiguration(String directory) {
        super(directory);
    }

    @Override
    public String getName() {
        return "builderDirectory";
    }

}
