package rallemex.dorvefen.directories.impl;

import rallemex.dorvefen.directories.OlapDirectoryConfiguration;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "auditDirectory")
public class OlapAuditDirectoryConfiguration extends OlapDirectoryConfiguration {

    /**
     * For JAXB, which needs a no-argument constructor.
     */
    public OlapAuditDirectoryConfiguration() {
    }

    public OlapAuditDirectoryConfiguration(String directory) {
        super(directory);
    }

    @Override
    public String getName() {
        return "auditDirectory";
    }

}
