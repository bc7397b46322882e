package rallemex.common.javacompiler;

import java.net.URI;

import javax.tools.SimpleJavaFileObject;

/**
 * A Java compilation unit held in memory.
 */
public class SourceCode extends SimpleJavaFileObject {
    private final String className;
    private final String contents;

    public SourceCode(String className, String contents) {
        super(URI.create("string:///" + className.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
        this.className = className;
        this.contents = contents;
    }

    public String getClassName() {
        return className;
    }

    @Override
    public CharSequence getCharContent(boolean ignoreEncodingErrors) {
        return contents;
    }
}
