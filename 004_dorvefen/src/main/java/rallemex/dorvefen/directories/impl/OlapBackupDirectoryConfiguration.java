package rallemex.dorvefen.directories.impl;

import rallemex.dorvefen.directories.OlapDirectoryConfiguration;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "backupDirectory")
public class OlapBackupDirectoryConfiguration extends OlapDirectoryConfiguration {

    /**
     * For JAXB, which needs a no-argument constructor.
     */
    public OlapBackupDirectoryConfiguration() {
    }

    public OlapBackupDirectoryConfiguration(String directory) {
        super(directory);
    }

    @Override
    public String getName() {
        return "backupDirectory";
    }

}
