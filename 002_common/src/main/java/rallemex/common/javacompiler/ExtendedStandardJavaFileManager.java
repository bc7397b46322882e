package rallemex.common.javacompiler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the compiled classes in memory and adds the classes of a dynamic class loader to the
 * class path.
 */
public class ExtendedStandardJavaFileManager extends ForwardingJavaFileManager<JavaFileManager> {

    @Nullable
    private final DynamicClassLoader classpath;
    private final List<InMemoryJavaCompiler.CompiledCodeFileObject> compiledCode = new ArrayList<>();

    public ExtendedStandardJavaFileManager(StandardJavaFileManager fileManager) {
        this(null, fileManager);
    }

    public ExtendedStandardJavaFileManager(@Nullable DynamicClassLoader classpath, StandardJavaFileManager fileManager) {
        super(fileManager);
        this.classpath = classpath;
    }

    @Override
    public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling) throws IOException {
        // Every output file, whatever its location or kind, becomes a new in-memory object, kept
        // in the order of creation.
        try {
            InMemoryJavaCompiler.CompiledCodeFileObject code = new InMemoryJavaCompiler.CompiledCodeFileObject(className);
            compiledCode.add(code);
            return code;
        } catch (Exception ex) {
            throw new IOException("cannot create the class file for [" + className + "]", ex);
        }
    }

    @Override
    public Iterable<JavaFileObject> list(Location location, String packageName, Set<JavaFileObject.Kind> kinds, boolean recurse) throws IOException {
        Iterable<JavaFileObject> standard = super.list(location, packageName, kinds, recurse);
        // Only class-path lookups of class files consult the dynamic loader; any other request
        // gets the standard answer unchanged.
        if (classpath == null || location != StandardLocation.CLASS_PATH || !kinds.contains(JavaFileObject.Kind.CLASS)) {
            return standard;
        }
        List<JavaFileObject> all = new ArrayList<>();
        for (JavaFileObject obj : classpath.asJavaFileObjects()) {
            // Casts every object of the loader to JavaClassObject, so it may hold nothing else.
            String binaryName = ((DynamicClassLoader.JavaClassObject) obj).inferBinaryName();
            int dot = binaryName.lastIndexOf('.');
            String pkg = dot < 0 ? "" : binaryName.substring(0, dot);
            // Exact package, or a subpackage when recursing: with "a.b", "a.b.c" matches but
            // "a.bc" does not. For the default package "" with recurse, only default-package
            // classes match, since no package starts with a dot.
            if (pkg.equals(packageName) || (recurse && pkg.startsWith(packageName + "."))) {
                all.add(obj);
            }
        }
        // The dynamic classes are listed before the standard ones.
        standard.forEach(all::add);
        return all;
    }

    @Override
    public String inferBinaryName(Location location, JavaFileObject file) {
        // These objects give their own binary name; other files go to the standard manager.
        if (file instanceof DynamicClassLoader.JavaClassObject) {
            return ((DynamicClassLoader.JavaClassObject) file).inferBinaryName();
        }
        return super.inferBinaryName(location, file);
    }

    @Override
    public ClassLoader getClassLoader(Location location) {
        // When a dynamic loader is set, it serves every location.
        return classpath != null ? classpath : super.getClassLoader(location);
    }

    public List<InMemoryJavaCompiler.CompiledCodeFileObject> getCompiledCode() {
        return compiledCode;
    }
}
