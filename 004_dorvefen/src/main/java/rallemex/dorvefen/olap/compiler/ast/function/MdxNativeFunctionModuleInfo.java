package rallemex.dorvefen.olap.compiler.ast.function;

import org.jetbrains.annotations.Nullable;

/**
 * First line of a native function body: the module name (e.g. JAVA) and what follows a colon.
 */
public record MdxNativeFunctionModuleInfo(String module, @Nullable String extra) {
}
