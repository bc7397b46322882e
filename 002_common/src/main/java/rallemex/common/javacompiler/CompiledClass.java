package rallemex.common.javacompiler;

/**
 * The bytecode of one class, by binary name.
 */
public class CompiledClass {
    private final String className;
    private final byte[] byteCode;

    public CompiledClass(String className, byte[] byteCode) {
        this.className = className;
        // The bytecode array is kept and returned as is, so changes by a caller are shared.
        this.byteCode = byteCode;
    }

    public String getClassName() {
        return className;
    }

    public byte[] getByteCode() {
        return byteCode;
    }
}
