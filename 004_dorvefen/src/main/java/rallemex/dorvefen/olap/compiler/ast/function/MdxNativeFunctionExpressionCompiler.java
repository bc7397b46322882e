package rallemex.dorvefen.olap.compiler.ast.function;

import rallemex.common.utils.CdIoUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.mdx.parser.ast.expression.function.MdxFunctionNativeBodyExpression;
import rallemex.dorvefen.olap.compiler.OlapCompilationContext;
import rallemex.dorvefen.olap.compiler.ast.MdxEntityCompiler;
import rallemex.dorvefen.olap.compiler.exception.OlapCompilationException;
import rallemex.dorvefen.olap.compiler.exception.OlapCompilationExceptionContext;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.method.OlapModuleMethodCallInstrFactory;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxNativeFunctionExpressionCompiler
    extends MdxEntityCompiler<MdxFunctionNativeBodyExpression> {
    public static NativeInfo extractNativeInfo(final OlapCompilationExceptionContext context, final MdxFunctionNativeBodyExpression mdx) throws IOException {
        final String functionName = mdx.getFunctionName();
        final String body = mdx.getBody();
        // Lines are obtained by turning the body into UTF-8 bytes and reading them back with the
        // shared line reader.
        final List<String> bodyLines = CdIoUtils.readAllLines(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        // At least two lines are required because the opening and closing comment lines must be
        // separate lines, so a one-line body that has both markers is still rejected here.
        if (bodyLines.size() < 2) {
            throw new OlapCompilationException(context, OlapErrorCode.NATIVE_FUNCTION_ERROR, functionName, "unexpected number of lines");
        }

        final String header = extractHeader(context, functionName, bodyLines);
        final MdxNativeFunctionModuleInfo moduleInfo = extractModuleName(context, functionName, header);
        final String footer = extractFooter(context, functionName, bodyLines);
        final String source = extractSource(bodyLines);

        return new NativeInfo(
            mdx,
            bodyLines,
            moduleInfo.module(),
            moduleInfo.extra(),
            header,
            source,
            footer
        );
    }

    @Override
    protected OlapInstr doCompile(final OlapCompilationContext context, final MdxFunctionNativeBodyExpression mdx) {
        final String functionName = mdx.getFunctionName();
        try {
            final NativeInfo info = extractNativeInfo(context, mdx);
            // A null factory means the context returned nothing for that module name, and that
            // name is echoed in the error.
            final OlapModuleMethodCallInstrFactory factory = context.lookupModuleMethods(info.moduleName);
            if (factory == null) {
                throw new OlapCompilationException(context, OlapErrorCode.NATIVE_FUNCTION_ERROR, functionName, "the module [" + info.moduleName + "] is not supported");
            }

            // Only the extracted source reaches the factory; the extra value and the header and
            // footer lines are not passed on.
            return factory.createNativeFunction(context, createRange(mdx), mdx, info.source);
        } catch (IOException ex) {
            OlapLoggers.MDX_PARSER.error("native function error", ex);
            throw new OlapCompilationException(context, OlapErrorCode.NATIVE_FUNCTION_ERROR, functionName, ex.getMessage());
        }
    }

    /**
     * String.trim strips leading and trailing characters up to space, which include NUL. The loop
     * then also drops NUL characters inside the line, so a, NUL, b becomes "ab".
     */
    private static String trim(String line) {
        line = line.trim();
        final StringBuilder sb = new StringBuilder();
        for (int ii = 0; ii < line.length(); ++ii) {
            final char cc = line.charAt(ii);
            if (cc != 0x00) {
                sb.append(cc);
            }
        }
        return sb.toString();
    }

    private static String extractHeader(final OlapCompilationExceptionContext context, final String functionName, final List<String> bodyLines) {
        if (bodyLines.size() < 1) {
            throw new OlapCompilationException(context, OlapErrorCode.NATIVE_FUNCTION_ERROR, functionName, "unexpected number of lines");
        }
        final String line = trim(bodyLines.get(0));
        if (!line.startsWith("/*")) {
            throw new OlapCompilationException(context, OlapErrorCode.NATIVE_FUNCTION_ERROR, functionName, "missing opening comment");
        }
        return line;
    }

    private static MdxNativeFunctionModuleInfo extractModuleName(final OlapCompilationExceptionContext context, final String functionName, String header) {
        header = header.replace("/*", "");
        header = trim(header);
        if (CdStringUtils.isEmpty(header)) {
            throw new OlapCompilationException(context, OlapErrorCode.NATIVE_FUNCTION_ERROR, functionName, "missing module name (e.g., R)");
        }
        // Exactly one colon splits the header into module and extra, so "R:x" gives R and x. Zero
        // colons, or more than one, leave the whole header as the module name with no extra, so
        // "a:b:c" becomes the module "a:b:c".
        final String[] parts = header.split(":");
        if (parts.length == 2) {
            return new MdxNativeFunctionModuleInfo(parts[0].trim(), parts[1].trim());
        }
        return new MdxNativeFunctionModuleInfo(header, null);
    }

    private static String extractFooter(final OlapCompilationExceptionContext context, final String functionName, final List<String> bodyLines) {
        if (bodyLines.size() < 2) {
            throw new OlapCompilationException(context, OlapErrorCode.NATIVE_FUNCTION_ERROR, functionName, "unexpected number of lines");
        }
        // After trimming, the closing marker must end the last line, and text may come before it.
        // Any such text is not part of the source.
        final String line = trim(bodyLines.get(bodyLines.size() - 1));
        if (!line.endsWith("*/")) {
            throw new OlapCompilationException(context, OlapErrorCode.NATIVE_FUNCTION_ERROR, functionName, "missing closing comment");
        }
        return line;
    }

    private static String extractSource(final List<String> bodyLines) {
        final StringBuilder sb = new StringBuilder();
        // The loop skips the first and last lines, so a body of exactly two lines gives empty
        // source. Each kept line is trimmed, which drops its indentation, and is followed by a
        // newline, including the final line.
        for (int ii = 1; ii < bodyLines.size() - 1; ++ii) {
            sb.append(trim(bodyLines.get(ii)));
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Holds the parsed pieces of a native body together with the expression they came from. The
     * extra value is null unless the header had exactly one colon.
     */
    public static class NativeInfo {
        public final MdxFunctionNativeBodyExpression mdx;
        public final List<String> bodyLines;
        public final String moduleName;
        public final @Nullable String extra;
        public final String header;
        public final String source;
        public final String footer;

        public NativeInfo(final MdxFunctionNativeBodyExpression mdx,
                          final List<String> bodyLines, final String moduleName, final @Nullable String extra, final String header,
                          final String source,
                          final String footer
        ) {
            this.mdx = mdx;
            this.bodyLines = bodyLines;
            this.moduleName = moduleName;
            this.extra = extra;
            this.header = header;
            this.source = source;
            this.footer = footer;
        }

        /**
         * Compares the function names of the two wrapped expressions by exact, case-sensitive
         * equality.
         */
        public boolean isSameFunctionName(final NativeInfo other) {
            final String thisName = this.mdx.getFunctionName();
            final String otherName = other.mdx.getFunctionName();
            return thisName.equals(otherName);
        }

        public String getFunctionName() {
            return this.mdx.getFunctionName();
        }
    }
}
