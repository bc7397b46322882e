/*
 * Directory configuration that JAXB binds to the root element gviServiceDirectory, and getName
 * reports the same name; JAXB needs the empty constructor, while the other one passes the
 * directory to the superclass.
 */
package rallemex.dorvefen.directories.impl;

import rallemex.dorvefen.directories.OlapDirectoryConfiguration;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "gviServiceDirectory")
public class OlapGviServiceDirectoryConfiguration extends OlapDirectoryConfiguration {

    public OlapGviServiceDirectoryConfiguration() {
    }

    public OlapGviServiceDirectoryConfiguration(String directory) {
        super(directory);
    }

    @Override
    public String getName() {
        return "gviServiceDirectory";
    }

}
