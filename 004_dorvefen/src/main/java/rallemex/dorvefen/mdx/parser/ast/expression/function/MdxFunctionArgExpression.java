/*
 * Wraps one argument of a function call together with its position. Its token span and single
 * child are those of the wrapped expression.
 */
package rallemex.dorvefen.mdx.parser.ast.expression.function;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.literal.MdxNoFunctionArgExpression;

import java.util.ArrayList;
import java.util.List;

public class MdxFunctionArgExpression extends MdxExpression
{
	/**
	 * The position of the argument in the call. The call node assigns 0 to an argument it wraps
	 * itself.
	 */
	private final int index;
	private final MdxExpression arg;

	public MdxFunctionArgExpression(int index, MdxExpression arg)
	{
		this.index = index;
		this.arg = arg;
	}

	public List<MdxExpression> getChildren()
	{
		List<MdxExpression> children = new ArrayList<>();
		children.add(arg);
		return children;
	}

	public CdMdxToken getFirstToken()
	{
		return arg.getFirstToken();
	}

	protected CdMdxToken doGetLastToken()
	{
		return arg.getLastToken();
	}

	public int getIndex()
	{
		return index;
	}

	public MdxExpression getArg()
	{
		return arg;
	}

	/**
	 * True when the slot holds the placeholder expression for an omitted argument, not a real
	 * value.
	 */
	public boolean isNoArg()
	{
		return arg instanceof MdxNoFunctionArgExpression;
	}
}
