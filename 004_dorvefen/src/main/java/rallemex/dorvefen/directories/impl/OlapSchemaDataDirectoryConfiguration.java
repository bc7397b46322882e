package rallemex.dorvefen.directories.impl;

import rallemex.dorvefen.directories.OlapDirectoryConfiguration;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "schemaDataDirectory")
public class OlapSchemaDataDirectoryConfiguration extends OlapDirectoryConfiguration {

    /**
     * For JAXB, which needs a no-argument constructor.
     */
    public OlapSchemaDataDirectoryConfiguration() {
    }

    public OlapSchemaDataDirectoryConfiguration(String directory) {
        super(directory);
    }

    @Override
    public String getName() {
        return "schemaDataDirectory";
    }

}
