package rallemex.dorvefen.directories.impl;

import rallemex.dorvefen.directories.OlapDirectoryConfiguration;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "schedulerDirectory")
public class OlapSchedulerDirectoryConfiguration extends OlapDirectoryConfiguration {

    /**
     * For JAXB, which needs a no-argument constructor.
     */
    public OlapSchedulerDirectoryConfiguration() {
    }

    public OlapSchedulerDirectoryConfiguration(String directory) {
        super(directory);
    }

    @Override
    public String getName() {
        return "schedulerDirectory";
    }

}
