/*
 * Represents a method call qualified by a module token, built on the general method-call node that
 * holds the name, optional parentheses and arguments. The span starts at the module token. Only
 * the arguments are reported as children.
 */
package rallemex.dorvefen.mdx.parser.ast.expression.method;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxModuleMethodCallExpression extends MdxMethodCallExpression
{
	private final CdMdxToken moduleToken;

	/**
	 * Creates a call with no parentheses and a new mutable empty argument list.
	 */
	public MdxModuleMethodCallExpression(CdMdxToken moduleToken, MdxMethodNameExpression name)
	{
		this(moduleToken, name, null, new ArrayList<>(), null);
	}

	public MdxModuleMethodCallExpression(CdMdxToken moduleToken, MdxMethodNameExpression name, @Nullable CdMdxToken tkOpenParen, List<MdxMethodArgExpression> args, @Nullable CdMdxToken tkCloseParen)
	{
		super(name, tkOpenParen, args, tkCloseParen);
		this.moduleToken = moduleToken;
	}

	/**
	 * Builds a new list on each call from the inherited args. The method-name expression is not
	 * included.
	 */
	public List<MdxExpression> getChildren()
	{
		List<MdxExpression> children = new ArrayList<>();
		for (MdxMethodArgExpression arg : args)
		{
			children.add(arg);
		}
		return children;
	}

	public CdMdxToken getFirstToken()
	{
		return moduleToken;
	}

	public CdMdxToken getModuleToken()
	{
		return moduleToken;
	}
}
