/*
 * Keeps compiled class bytecode in memory, keyed by binary class name, and defines a class only
 * when the JVM asks for it through findClass. addCode fills the map from a CompiledCode batch, and
 * loading follows the usual parent-first ClassLoader path. asJavaFileObjects exposes the same
 * bytecode as read-only class files for a later compilation. A defined class cannot be removed
 * from a loader, so dropCode copies the map into a fresh loader instead of editing this one.
 */
package rallemex.common.javacompiler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

import org.jetbrains.annotations.Nullable;

public class DynamicClassLoader extends ClassLoader {
    public static final int ID_NATIVE_FUNCTIONS = 0;
    public static final int ID_VIEWS = 1;

    /**
     * Carried unchanged into loaders made by dropCode; ID_NATIVE_FUNCTIONS and ID_VIEWS are its
     * named values.
     */
    private final int securityProfileId;
    private final Map<String, CompiledClass> classes;

    public DynamicClassLoader(ClassLoader parent, int securityProfileId) {
        super(parent);
        this.classes = new HashMap<>();
        this.securityProfileId = securityProfileId;
    }

    public int getSecurityProfileId() {
        return securityProfileId;
    }

    /**
     * A class name already present is overwritten by the later bytecode, and a null class list
     * adds nothing.
     */
    public void addCode(CompiledCode compiledCode) {
        List<CompiledClass> classes = compiledCode.getClasses();
        if (classes != null) {
            for (CompiledClass clazz : classes) {
                this.classes.put(clazz.getClassName(), clazz);
            }
        }
    }

    public boolean hasClass(String classname) {
        return classes.get(classname) != null;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        CompiledClass clazz = classes.get(name);

        if (clazz == null) {
            return super.findClass(name);
        }

        byte[] byteCode = clazz.getByteCode();

        return defineClass(name, byteCode, 0, byteCode.length);

    }

    @Nullable
    public byte[] getByteCode(Class<?> clazz) {
        CompiledClass cClass = classes.get(clazz.getName());
        return cClass != null ? cClass.getByteCode() : null;
    }

    public Iterable<JavaFileObject> asJavaFileObjects() {
        List<JavaFileObject> objs = new ArrayList<>();
        classes.forEach((classname, clazz) -> objs.add(new JavaClassObject(clazz)));
        return objs;
    }

    /**
     * Returns this loader when the name is absent; otherwise returns a new loader with the same
     * parent and profile holding every other class, while classes already defined here stay live
     * in the old loader.
     */
    public DynamicClassLoader dropCode(String classname) {
        if (classes.get(classname) == null) {
            return this;
        }
        DynamicClassLoader cl = new DynamicClassLoader(getParent(), securityProfileId);
        cl.classes.putAll(classes);
        cl.classes.remove(classname);
        return cl;
    }

    static class JavaClassObject extends SimpleJavaFileObject {
        private final ByteArrayInputStream in;
        private final String binaryName;

        protected JavaClassObject(CompiledClass clazz) {
            super(URI.create("file:///" + clazz.getClassName().replace('.', '/') + Kind.CLASS.extension), Kind.CLASS);
            this.in = new ByteArrayInputStream(clazz.getByteCode());
            binaryName = clazz.getClassName();
        }

        public String inferBinaryName() {
            return binaryName;
        }

        @Override
        public InputStream openInputStream() throws IOException {
            return in;
        }

        @Override
        public OutputStream openOutputStream() throws IOException {
            throw new RuntimeException("ouch!");
        }

        @Override
        public Writer openWriter() throws IOException {
            throw new RuntimeException("ouch!");
        }
    }

}
