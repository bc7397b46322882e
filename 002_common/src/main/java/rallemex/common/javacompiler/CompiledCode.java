package rallemex.common.javacompiler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * The classes produced by one compilation, with the source they were compiled from (to skip a
 * recompilation of the same source).
 */
public class CompiledCode {
    private final List<CompiledClass> classes;

    @Nullable
    private String sourceCode;

    public CompiledCode(List<CompiledClass> classes) {
        this.classes = classes;
    }

    public List<CompiledClass> getClasses() {
        return classes;
    }

    /**
     * A new list on each call, in the order of the classes.
     */
    public List<String> getClassNames() {
        List<String> names = new ArrayList<>();
        for (CompiledClass clazz : classes) {
            names.add(clazz.getClassName());
        }
        return names;
    }

    @Nullable
    public String getSourceCode() {
        return sourceCode;
    }

    public void setSourceCode(@Nullable String sourceCode) {
        this.sourceCode = sourceCode;
    }

    /**
     * True when compiled from that very source.
     */
    public boolean checkSourceCode(String sourceCode) {
        // Objects.equals: a null source matches only null, so an instance never given a source
        // matches only a null argument.
        return Objects.equals(this.sourceCode, sourceCode);
    }
}
