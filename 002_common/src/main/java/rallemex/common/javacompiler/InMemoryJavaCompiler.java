/*
 * Compiles Java source held in strings with the platform compiler and turns the output into
 * CompiledCode without touching disk. Each compile call builds a fresh diagnostic collector and
 * file manager and runs the task through checkError. It then copies the bytes captured in each
 * CompiledCodeFileObject into a CompiledClass. loadClasses feeds the result into the single
 * DynamicClassLoader owned by this instance, and getClass resolves names through that same loader,
 * so classes loaded earlier stay visible to later lookups.
 */
package rallemex.common.javacompiler;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.jetbrains.annotations.Nullable;

public class InMemoryJavaCompiler {
    private final JavaCompiler javac;
    private final DynamicClassLoader classLoader;
    private final List<String> options;
    private static final boolean ignoreWarnings = true;

    private InMemoryJavaCompiler(int securityProfileId) {
        this.options = new ArrayList<>();
        // ToolProvider returns null when the runtime ships without a compiler;
        // hasJavaCompilerInstalled lets callers check before compiling.
        this.javac = ToolProvider.getSystemJavaCompiler();
        this.classLoader = new DynamicClassLoader(ClassLoader.getSystemClassLoader(), securityProfileId);
    }

    public static boolean hasJavaCompilerInstalled() {
        return ToolProvider.getSystemJavaCompiler() != null;
    }

    public static InMemoryJavaCompiler newDefaultInstance(int securityProfileId) {
        InMemoryJavaCompiler inst = new InMemoryJavaCompiler(securityProfileId);
        // -Xlint turns on lint warnings, and checkError drops them, so they never fail a build.
        inst.options.add("-Xlint");
        return inst;
    }

    /**
     * Options are appended to those already set and apply to every later compile call on this
     * instance.
     */
    public InMemoryJavaCompiler addOptions(String ... options) {
        this.options.addAll(Arrays.asList(options));
        return this;
    }

    public CompiledCode compile(String className, String sourceCode) throws CompilationException {
        SourceCode code = new SourceCode(className, sourceCode);
        DiagnosticCollector<JavaFileObject> collector = new DiagnosticCollector<>();
        ExtendedStandardJavaFileManager fileManager = new ExtendedStandardJavaFileManager(javac.getStandardFileManager(null, null, null));

        JavaCompiler.CompilationTask task = javac.getTask(null, fileManager, collector, options, null, Collections.singleton(code));
        checkError(collector, task);

        List<CompiledCodeFileObject> codeFileObjects = fileManager.getCompiledCode();
        List<CompiledClass> classes = new ArrayList<>();
        for (CompiledCodeFileObject codeFileObject : codeFileObjects) {
            classes.add(new CompiledClass(codeFileObject.className, codeFileObject.baos.toByteArray()));
        }

        return new CompiledCode(classes);
    }

    /**
     * Unlike the two-argument form, this hands the given loader, which may be null, to the file
     * manager, and it compiles several sources in one task so they can refer to each other.
     */
    public CompiledCode compile(@Nullable DynamicClassLoader classpath, List<SourceCode> compilationUnits) throws CompilationException {
        DiagnosticCollector<JavaFileObject> collector = new DiagnosticCollector<>();
        ExtendedStandardJavaFileManager fileManager = new ExtendedStandardJavaFileManager(classpath, javac.getStandardFileManager(null, null, null));

        JavaCompiler.CompilationTask task = javac.getTask(null, fileManager, collector, options, null, compilationUnits);
        checkError(collector, task);

        List<CompiledCodeFileObject> codeFileObjects = fileManager.getCompiledCode();
        List<CompiledClass> classes = new ArrayList<>();
        for (CompiledCodeFileObject codeFileObject : codeFileObjects) {
            classes.add(new CompiledClass(codeFileObject.className, codeFileObject.baos.toByteArray()));
        }

        return new CompiledCode(classes);
    }

    /**
     * Registers the bytecode first, then loads each class by name so that defining happens now and
     * bad bytecode fails here; loading is parent-first, so a name the system loader already knows
     * resolves there.
     */
    public void loadClasses(CompiledCode code) throws ClassNotFoundException {
        classLoader.addCode(code);

        List<CompiledClass> classes = code.getClasses();

        if (classes != null) {
            for (CompiledClass clazz : classes) {
                classLoader.loadClass(clazz.getClassName());
            }
        }
    }

    public Class<?> getClass(String name) {
        try {
            // initialize=true runs the class's static initializers on first access.
            return Class.forName(name, true, classLoader);
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException("internal error: missing class [" + name + "]", ex);
        }
    }

    private void checkError(DiagnosticCollector<JavaFileObject> collector, JavaCompiler.CompilationTask task) throws CompilationException {
        // call runs the whole compilation and may be invoked only once per task.
        boolean result = task.call();
        // Only ERROR and OTHER diagnostics are collected as errors; when none are present the
        // method returns normally, even if notes or warnings were reported.
        if (!result || !collector.getDiagnostics().isEmpty()) {

            List<CompilationException.Error> errors = new ArrayList<>();

            for (Diagnostic<? extends JavaFileObject> d : collector.getDiagnostics()) {

                switch (d.getKind()) {
                    case NOTE:
                    case MANDATORY_WARNING:
                    case WARNING:
                        break;
                    case OTHER:
                    case ERROR:
                        errors.add(new CompilationException.Error(d));
                        break;
                }
            }
            if (!errors.isEmpty()) {
                throw new CompilationException(errors);
            }
        }
    }

    public DynamicClassLoader getClassloader() {
        return classLoader;
    }

    static class CompiledCodeFileObject extends SimpleJavaFileObject {
        private final String className;
        private final ByteArrayOutputStream baos;

        CompiledCodeFileObject(String className) throws Exception {
            // The class name is used as a relative URI, and a name that is not valid URI syntax
            // throws URISyntaxException.
            super(new URI(className), Kind.CLASS);
            this.baos = new ByteArrayOutputStream();
            this.className = className;
        }

        @Override
        public OutputStream openOutputStream() {
            // javac writes the class file into this buffer, which compile later reads with
            // toByteArray.
            return baos;
        }
    }
}
