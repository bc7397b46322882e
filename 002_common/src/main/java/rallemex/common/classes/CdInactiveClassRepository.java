/*
 * A repository that does nothing. It always reports itself as set up, ignores setup input, and
 * answers each lookup with only the package name it was given.
 */
package rallemex.common.classes;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class CdInactiveClassRepository extends CdClassRepository {

    @Override
    public boolean isSetup() {
        return true;
    }

    @Override
    public void setup(final List<String> classPathExtra,
                      final List<String> allowedPackages, final List<String> allowedClasses, final List<String> allowedMethods) {
    }

    @Override
    public List<String> lookupQualifiedPackageNames(@Nullable final String packageName, final String className) {
        // A null package becomes the empty default package name, so callers still get one entry.
        if (packageName == null) {
            return Collections.singletonList("");
        }
        return Collections.singletonList(packageName);
    }
}
