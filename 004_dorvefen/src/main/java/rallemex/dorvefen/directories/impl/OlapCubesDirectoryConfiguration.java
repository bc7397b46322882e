package rallemex.dorvefen.directories.impl;

import rallemex.dorvefen.directories.OlapDirectoryConfiguration;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "cubesDirectory")
public class OlapCubesDirectoryConfiguration extends OlapDirectoryConfiguration {

    /**
     * For JAXB, which needs a no-argument constructor.
     */
    public OlapCubesDirectoryConfiguration() {
    }

    public OlapCubesDirectoryConfiguration(String directory) {
        super(directory);
    }

    @Override
    public String getName() {
        return "cubesDirectory";
    }

}
