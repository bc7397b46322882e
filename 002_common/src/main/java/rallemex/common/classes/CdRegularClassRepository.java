/*
 * Builds an index from simple class names to the packages holding them and answers lookups from
 * it. setup reads each named system property, splits its value by the path separator, and scans
 * the directories and .jar files among those paths for .class entries. Classes starting with
 * com.sun, com.oracle or sun are skipped, while allowed classes and the classes of allowed methods
 * are added. Lookups return nothing until setup has filled the index and set the volatile flag.
 */
package rallemex.common.classes;

import rallemex.common.collection.CdPair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class CdRegularClassRepository extends CdClassRepository {

    public static final Logger LOGGER = Logger.getLogger("dorveFen.resourceRepository");

    /**
     * Each pair holds a system property name and its value at setup time; the value is null when
     * the property is unset.
     */
    private final List<CdPair<String, String>> classPaths;
    private final Map<String, List<String>> packagesBySimpleClassName;
    /**
     * Written last in setup, so a reader that sees true also sees the filled index.
     */
    private volatile boolean setup;

    public CdRegularClassRepository() {
        this.classPaths = new ArrayList<>();
        this.packagesBySimpleClassName = new HashMap<>();
    }

    @Override
    public void setup(final List<String> properties,
                      final List<String> allowedPackages, final List<String> allowedClasses, final List<String> allowedMethods) {
        // Each entry is a property name, such as java.class.path, trimmed before it is read.
        for (String property : properties) {
            property = property.trim();
            classPaths.add(new CdPair<>(property, System.getProperty(property)));
        }
        // Sets drop duplicate packages for a simple name during the scan and become lists only at
        // the end.
        final Map<String, Set<String>> packages = new HashMap<>();
        for (final CdPair<String, String> pair : classPaths) {
            setupClassPath(packages, pair);
        }
        // now adding special packages ...
        for (final String allowedClass : allowedClasses) {
            registerClassName(packages, allowedClass);
        }
        for (final String allowedMethod : allowedMethods) {
            // A method is qualified by its class, so java.lang.Math.max registers Math in
            // java.lang; an entry without a dot is skipped.
            final int pos = allowedMethod.lastIndexOf(".");
            if (pos > -1) {
                registerClassName(packages, allowedMethod.substring(0, pos));
            }
        }
        for (final Map.Entry<String, Set<String>> entry : packages.entrySet()) {
            final String clazz = entry.getKey();
            final Set<String> packs = entry.getValue();
            packagesBySimpleClassName.put(clazz, new ArrayList<>(packs));
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("resource repository : registered (" + packagesBySimpleClassName.size() + ") classes");
        }
        setup = true;
    }

    @Override
    public boolean isSetup() {
        return setup;
    }

    public boolean containsClassPath(final String classPath) {
        for (final CdPair<String, String> path : classPaths) {
            if (path.fst.equals(classPath)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<String> lookupQualifiedPackageNames(@Nullable final String packageName, final String className) {
        // Before setup, and for an unknown simple name, the result is empty.
        if (!setup) {
            return Collections.emptyList();
        }
        final List<String> qualifiedPackageNames = packagesBySimpleClassName.get(className);
        if (qualifiedPackageNames == null) {
            return Collections.emptyList();
        }
        // A null package returns every package for the name, and an empty one returns them all
        // only if the default package is among them. Otherwise the first package containing the
        // text wins: for Logger in [org.apache.log4j, java.util.logging], "log4j" gives
        // [org.apache.log4j].
        for (final String qualifiedPackageName : qualifiedPackageNames) {
            if (packageName == null) {
                return Collections.unmodifiableList(qualifiedPackageNames);
            }
            if (packageName.isEmpty()) {
                if (qualifiedPackageName.isEmpty()) {
                    return Collections.unmodifiableList(qualifiedPackageNames);
                }
            } else if (qualifiedPackageName.contains(packageName)) {
                return Arrays.asList(qualifiedPackageName);
            }
        }
        return Collections.emptyList();
    }

    private static void setupClassPath(final Map<String, Set<String>> packagesBySimpleClassName, final CdPair<String, String> classPath) {
        final String name = classPath.fst;
        final String value = classPath.snd;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("resource repository : resolving classpath (" + name + ") " + value);
        }
        final List<String> paths = splitClassPath(value);
        for (final String path : paths) setupPath(packagesBySimpleClassName, path);
    }

    private static void setupPath(final Map<String, Set<String>> packagesBySimpleClassName, final String path) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("resource repository : resolving path (" + path + ") ...");
        }
        final Set<String> classFiles = new HashSet<>();
        final File pathFile = new File(path);
        // Paths that are neither a directory nor a .jar file, missing ones included, add nothing.
        if (pathFile.isDirectory() && pathFile.exists()) {
            addClassFilesFromDirectory(classFiles, pathFile, "");
        } else if (pathFile.isFile() && pathFile.getName().endsWith(".jar")) {
            addClassFilesFromJar(classFiles, pathFile);
        }
        registerClassNames(packagesBySimpleClassName, classFiles);
    }

    private static void addClassFilesFromJar(final Set<String> classFiles, final File pathFile) {
        try {
            final JarFile jf = new JarFile(pathFile);
            final Enumeration<JarEntry> jarEntries = jf.entries();
            while (jarEntries.hasMoreElements()) {
                final String entryName = jarEntries.nextElement().getName();
                // JAR entry names use '/', so org/x/Foo.class becomes org.x.Foo.
                if (entryName.endsWith(".class")) {
                    classFiles.add(classNameFromClassFile('/', entryName));
                }
            }
        } catch (final IOException ex) {
            // An unreadable JAR is logged, and entries gathered before the failure are kept.
            LOGGER.warn("internal error - resource repository initialization error for JAR (" + pathFile + ")", ex);
        }
    }

    private static void addClassFilesFromDirectory(final Set<String> classFiles, final File classRoot, final String classFileName) {
        // classFileName is the path relative to the root and begins with a separator below the
        // first level, e.g. /org/x/Foo.class; the first call passes an empty name, which denotes
        // the root itself.
        final File thisRoot = new File(classRoot, classFileName);
        if (thisRoot.isFile()) {
            if (classFileName.endsWith(".class")) {
                classFiles.add(classNameFromClassFile(File.separatorChar, classFileName));
            }
            return;
        }
        // list returns null for a non-directory or an I/O error, which ends this branch of the
        // walk.
        final String[] contents = thisRoot.list();
        if (contents != null) {
            for (int idx = 0; idx < contents.length; idx++) {
                addClassFilesFromDirectory(classFiles, classRoot, classFileName + File.separatorChar + contents[idx]);
            }
        }
    }

    private static String classNameFromClassFile(final char separator, final String file) {
        // Cutting 6 characters drops ".class"; nested classes keep their $ name, e.g. Foo$Bar.
        final String name = file.replace(separator, '.').substring(0, file.length() - 6);
        // A relative directory path begins with a separator, which becomes a leading dot that must
        // go.
        if (name.startsWith(".")) {
            return name.substring(1);
        }
        return name;
    }

    private static List<String> splitClassPath(final String classPath) {
        final List<String> items = new ArrayList<>();
        if (classPath != null) {
            final String separator = System.getProperty("path.separator");
            // StringTokenizer skips empty segments, so doubled separators add no blank paths.
            final StringTokenizer tokenizer = new StringTokenizer(classPath, separator);
            while (tokenizer.hasMoreTokens()) items.add(tokenizer.nextToken());
        }
        return items;
    }

    private static void registerClassNames(final Map<String, Set<String>> packagesBySimpleClassName, final Set<String> classFiles) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("resource repository : count (" + classFiles.size() + ") ...");
        }
        for (final String qualifiedClassName : classFiles) {
            if (!qualifiedClassName.startsWith("com.sun") && !qualifiedClassName.startsWith("com.oracle") &&
                    !qualifiedClassName.startsWith("sun") && !qualifiedClassName.startsWith("sunw")) {
                registerClassName(packagesBySimpleClassName, qualifiedClassName);
            }
        }
    }

    private static void registerClassName(final Map<String, Set<String>> packagesBySimpleClassName, final String qualifiedClassName) {
        final int pos = qualifiedClassName.lastIndexOf(".");
        // A name without a dot goes in the default package, stored as an empty string.
        final String packName = pos > -1 ? qualifiedClassName.substring(0, pos) : "";
        final String className = pos > -1 ? qualifiedClassName.substring(pos + 1) : qualifiedClassName;
        registerClassName(packagesBySimpleClassName, packName, className);
    }

    private static void registerClassName(final Map<String, Set<String>> packagesBySimpleClassName, final String packName, final String className) {
        Set<String> packages = packagesBySimpleClassName.get(className);
        if (packages == null) {
            // Insertion order is kept, so lookups try packages in the order they were registered.
            packages = new LinkedHashSet<>();
            packagesBySimpleClassName.put(className, packages);
        }
        packages.add(packName);
    }
}
