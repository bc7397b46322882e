/*
 * Contract for a registry that is set up from class-path properties and allow-lists, then maps a
 * simple class name to the package names holding it.
 */
package rallemex.common.classes;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class CdClassRepository {

    public abstract boolean isSetup();

    public abstract void setup(final List<String> classPathExtra,
                               final List<String> allowedPackages, final List<String> allowedClasses, final List<String> allowedMethods);

    public abstract List<String> lookupQualifiedPackageNames(@Nullable final String packageName, final String className);
}
