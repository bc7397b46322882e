/*
 * Binds the javaMdxConfiguration element: an active flag, a class-repository switch with its
 * paths, and allow-lists of packages, classes and methods. Each list getter returns an empty list
 * when the element is absent, and otherwise returns the bound list itself. addAllowedClasses is
 * the only mutator and builds the class list lazily.
 */
package rallemex.dorvefen.configuration.component;

import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@XmlRootElement(name = "javaMdxConfiguration")
public class OlapEngineJavaMdxConfiguration {

    /**
     * Required.
     */
    @XmlAttribute(name = "active", required = true)
    private boolean active;

    /**
     * Optional.
     */
    @XmlElement(name = "classRepositoryActive", required = false)
    private boolean classRepositoryActive;

    /**
     * Optional.
     */
    @XmlElement(name = "classRepositoryPath", required = false)
    private List<String> classRepositoryPaths;

    /**
     * Optional. Used to define allowed java MDX packages.
     */
    @XmlElement(name = "allowedPackage", required = false)
    private List<String> allowedPackages;

    /**
     * Optional. Used to define allowed java MDX classes.
     */
    @XmlElement(name = "allowedClass", required = false)
    private List<String> allowedClasses;

    /**
     * Optional. Used to define allowed java MDX methods.
     */
    @XmlElement(name = "allowedMethod", required = false)
    private List<String> allowedMethods;

    /**
     * No checks are made, so any content is accepted as it was bound.
     */
    public void validate() throws OlapConfigurationException {
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isClassRepositoryActive() {
        return this.classRepositoryActive;
    }

    public List<String> getClassRepositoryPaths() {
        // Returns the bound list, not a copy, when classRepositoryPath elements were present.
        return this.classRepositoryPaths == null ? Collections.emptyList() : this.classRepositoryPaths;
    }

    public List<String> getAllowedPackages() {
        return this.allowedPackages == null ? Collections.emptyList() : this.allowedPackages;
    }

    /**
     * Creates the list on first use and appends without a duplicate check, so adding the same name
     * twice stores it twice. The returned list is the live field.
     */
    public List<String> addAllowedClasses(final String name) {
        if (this.allowedClasses == null) {
            this.allowedClasses = new ArrayList<>();
        }

        this.allowedClasses.add(name);
        return this.allowedClasses;
    }

    public List<String> getAllowedClasses() {
        // This returns the same list that addAllowedClasses adds to, so names added there show up
        // here.
        return this.allowedClasses == null ? Collections.emptyList() : this.allowedClasses;
    }

    public List<String> getAllowedMethods() {
        return this.allowedMethods == null ? Collections.emptyList() : this.allowedMethods;
    }
}
