package rallemex.dorvefen.directories.impl;

import rallemex.dorvefen.directories.OlapDirectoryConfiguration;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "pluginsDirectory")
public class OlapPluginsDirectoryConfiguration extends OlapDirectoryConfiguration {

    /**
     * For JAXB, which needs a no-argument constructor.
     */
    public OlapPluginsDirectoryConfiguration() {
    }

    public OlapPluginsDirectoryConfiguration(String directory) {
        super(directory);
    }

    @Override
    public String getName() {
        return "pluginsDirectory";
    }

}
