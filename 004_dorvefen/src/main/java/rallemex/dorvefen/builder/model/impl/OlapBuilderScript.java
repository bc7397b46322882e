package rallemex.dorvefen.builder.model.impl;

import rallemex.common.javacompiler.CompilationException;
import rallemex.common.javacompiler.CompiledCode;
import rallemex.common.javacompiler.DynamicClassLoader;
import rallemex.common.javacompiler.InMemoryJavaCompiler;
import rallemex.common.javacompiler.SourceCode;
import rallemex.dorvefen.builder.model.def.IOlapBuilderScriptDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidator;
import rallemex.dorvefen.olap.compiler.ast.function.MdxNativeFunctionExpressionCompiler;
import rallemex.dorvefen.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.dorvefen.olap.eval.select.context.OlapCreateFunctionStatementExecutionContext;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The MDX script of a schema, and the byte code of the JAVA native functions it declares (kept so
 * they are not compiled again when the schema is restored).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "script")
public class OlapBuilderScript implements IOlapBuilderScriptDef {

    public static final String NAME = "Script";

    /**
     * Only the first package declaration found is used.
     */
    private static final Pattern PACKAGE = Pattern.compile("package\\s+([\\w.]+)\\s*;");
    /**
     * The first class, interface, enum or record declared in the source is taken as the class to
     * compile.
     */
    private static final Pattern CLASS = Pattern.compile("(?:class|interface|enum|record)\\s+(\\w+)");

    @XmlElement(name = "content")
    private String content = "";
    @XmlElement(name = "compiledCode")
    private List<CompiledCode> compiledCodes = new ArrayList<>();

    public OlapBuilderScript() {
    }

    public OlapBuilderScript(String content) {
        this.content = content;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getContent() {
        return content == null ? "" : content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<CompiledCode> getCompiledCodes() {
        // A null list from XML gives an empty list that cannot be added to.
        return compiledCodes == null ? Collections.emptyList() : compiledCodes;
    }

    /**
     * Compiles the Java source of a native function against the classes already loaded for the
     * schema; the classes are added to that loader.
     */
    public static CompiledCode generateNativeByteCode(OlapCreateFunctionStatementExecutionContext context, DynamicClassLoader classLoader,
                                                      OlapDeclaredFunction function, MdxNativeFunctionExpressionCompiler.NativeInfo info) throws IOException {
        String source = info.source;
        Matcher classMatcher = CLASS.matcher(source);
        // A source with no type declaration is rejected before anything is compiled.
        if (!classMatcher.find()) {
            throw new IOException("no class declared in the native function [" + function.getName() + "]");
        }
        Matcher packageMatcher = PACKAGE.matcher(source);
        // For example, "package a.b; public class F {}" gives "a.b.F", and the same source without
        // the package line gives "F".
        String className = packageMatcher.find() ? packageMatcher.group(1) + "." + classMatcher.group(1) : classMatcher.group(1);
        try {
            InMemoryJavaCompiler compiler = InMemoryJavaCompiler.newDefaultInstance(classLoader.getSecurityProfileId());
            // The schema's loader is passed in, so the source can use classes that earlier native
            // functions added to it.
            CompiledCode code = compiler.compile(classLoader, Collections.singletonList(new SourceCode(className, source)));
            // The source is attached to the byte code, so the two are kept together in the script.
            code.setSourceCode(source);
            // The code is added to the loader only after a successful compilation.
            classLoader.addCode(code);
            return code;
        } catch (CompilationException ex) {
            // Compilation errors surface as IOException, keeping the compiler's message and cause.
            throw new IOException(ex.getMessage(), ex);
        }
    }

    @Override
    public OlapBuilderValidator getValidator() {
        return OlapBuilderValidator.NOP;
    }

    @Override
    public String getContextVisualId() {
        return NAME;
    }
}
