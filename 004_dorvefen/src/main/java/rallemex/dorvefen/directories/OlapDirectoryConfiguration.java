/*
 * Base for one configured server directory. It holds the raw path from the XML value attribute
 * and, after validate, the resolved File and whether that directory counts as newly created.
 * validate substitutes variables in the path, rejects a path that exists but is not a directory,
 * creates a missing directory through the virtual file system unless the subclass reports JCR, and
 * records the result. asFile refuses to answer before that has happened.
 */
package rallemex.dorvefen.directories;

import rallemex.common.configuration.CdConfigurationUtils;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.io.IOException;

public abstract class OlapDirectoryConfiguration {

    @XmlAttribute(name = "value", required = true)
    private String value;

    /**
     * Stays null until validate succeeds; asFile relies on that to detect use before validation.
     */
    @XmlTransient
    private File asFile;

    /**
     * Not reset when validate runs again on an existing directory without override, so a true
     * value from an earlier run is kept.
     */
    @XmlTransient
    private boolean created;

    protected OlapDirectoryConfiguration() {
    }

    protected OlapDirectoryConfiguration(String value) {
        this.value = value;
    }

    public String getFullName() {
        return "dorveFen.directories." + getName();
    }

    public abstract String getName();

    public String getValue() {
        return value;
    }

    public boolean isJcr() {
        return false;
    }

    public boolean wasCreated() {
        return created;
    }

    public void validate(CdVFileSystem vfs, boolean overridden) throws OlapConfigurationException {
        if (value == null) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, getName() + ":value");
        }

        // Errors below report both the raw value and the absolute form of the substituted path,
        // which helps when a variable expanded unexpectedly.
        var xvalue = CdConfigurationUtils.substVars(value);
        var file = new File(xvalue);

        OlapLoggers.SERVER.debug("[directory] validating [" + System.identityHashCode(this) + "] [" + value + "][" + xvalue + "][" + file.getAbsolutePath() + "][existing:" + file.exists() + "]");

        if (file.exists() && !file.isDirectory()) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.INVALID_DIRECTORY, getName(), value, file.getAbsolutePath());
        }

        if (!file.exists()) {
            OlapLoggers.SERVER.debug("[directory] validating [" + System.identityHashCode(this) + "] [" + file.getAbsolutePath() + "] not existing");

            if (!isJcr()) {
                try {
                    // The file system reports whether it had to create the directory; an
                    // IOException becomes INVALID_DIRECTORY with the cause kept.
                    var createdNow = vfs.validateDirectoryOnStartup(file);
                    asFile = file;
                    created = createdNow;
                } catch (IOException ex) {
                    throw new OlapConfigurationException(ex, OlapConfigurationErrorCode.INVALID_DIRECTORY, getName(), value, file.getAbsolutePath());
                }
            } else {
                // A JCR-backed directory is not created on disk here and never counts as created.
                asFile = file;
                created = false;
            }
        } else if (overridden) {
            OlapLoggers.SERVER.debug("[directory] validating [" + System.identityHashCode(this) + "] [" + file.getAbsolutePath() + "] overridden");

            // Under the development override, an existing folder that is empty, or whose listing
            // returns null, counts as created, e.g. a fresh /srv/d/cubes.
            asFile = file;

            var files = asFile.listFiles();

            if (files == null || files.length == 0) {
                created = true;
            }
        } else {
            OlapLoggers.SERVER.debug("[directory] validating [" + System.identityHashCode(this) + "] [" + file.getAbsolutePath() + "] nop");
            asFile = file;
        }

        OlapLoggers.SERVER.debug("[directory] validated [" + System.identityHashCode(this) + "] [" + file.getAbsolutePath() + "][created:" + created + "]");
    }

    public File asFile() {
        if (asFile == null) {
            throw new CdProgrammingException(getName() + ":value - not validated!");
        }

        return asFile;
    }

}
