package rallemex.dorvefen.mdx.parser.ast.expression.method;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Call of a (Java) method by name. Without parentheses the call is a field access.
 */
public abstract class MdxMethodCallExpression extends MdxExpression {
    protected final MdxMethodNameExpression name;
    /**
     * tkOpenParen and tkCloseParen are null together when the name is read as a field.
     */
    @Nullable
    protected final CdMdxToken tkOpenParen;
    protected final List<MdxMethodArgExpression> args;
    @Nullable
    protected final CdMdxToken tkCloseParen;

    protected MdxMethodCallExpression(MdxMethodNameExpression name, @Nullable CdMdxToken tkOpenParen, List<MdxMethodArgExpression> args, @Nullable CdMdxToken tkCloseParen) {
        this.name = name;
        this.tkOpenParen = tkOpenParen;
        this.args = args;
        this.tkCloseParen = tkCloseParen;
    }

    /**
     * Without parentheses the span ends at the last part of the method name; subclasses decide
     * where it starts.
     */
    @Override
    protected CdMdxToken doGetLastToken() {
        return tkCloseParen != null ? tkCloseParen : name.getLastToken();
    }

    public MdxMethodNameExpression getMethodName() {
        return name;
    }

    /**
     * No parentheses: the name is read as a field, not called.
     */
    public boolean isField() {
        return tkOpenParen == null;
    }

    public List<MdxMethodArgExpression> getArgs() {
        return args;
    }

    @Override
    public String toString() {
        // Arguments are abbreviated, so this text is a label rather than a copy of the call.
        return name.getName() + (isField() ? "" : "( ... )");
    }
}
