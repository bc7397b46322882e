/*
 * Represents an MDX function or property call in one of three notations. The constructor merges an
 * optional leading argument and a list of further arguments into one list, then checks that the
 * argument count fits the notation. For postfixed calls, the span begins at the first argument, so
 * that argument must exist. The span ends at the closing parenthesis when one was parsed,
 * otherwise at the name token.
 */
package rallemex.dorvefen.mdx.parser.ast.expression.function;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxFunctionCallExpression extends MdxExpression
{
	public enum Notation
	{
		FUNCTION_REGULAR,
		FUNCTION_POSTFIXED,
		PROPERTY
	}

	private final CdMdxIdentifierToken tkName;
	@Nullable private final CdMdxToken tkOpenParen;
	@Nullable private final CdMdxToken tkCloseParen;
	private final Notation notation;
	private final String name;
	private final List<MdxFunctionArgExpression> args;

	/**
	 * Builds a call with no parentheses. Its last token is therefore the name, and any given
	 * argument is stored at index 0.
	 */
	public MdxFunctionCallExpression(CdMdxIdentifierToken tkName, Notation notation, String name, @Nullable MdxExpression arg0)
	{
		this(tkName, null, null, notation, name, arg0, null);
	}

	public MdxFunctionCallExpression(CdMdxIdentifierToken tkName, @Nullable CdMdxToken tkOpenParen, @Nullable CdMdxToken tkCloseParen, Notation notation, String name, @Nullable MdxExpression arg0, @Nullable List<MdxFunctionArgExpression> args)
	{
		this.tkName = tkName;
		this.tkOpenParen = tkOpenParen;
		this.tkCloseParen = tkCloseParen;
		this.notation = notation;
		this.name = name;
		// With no leading argument and an empty or null list, the shared immutable empty list is
		// used. Otherwise a mutable list is created so the adds below can succeed.
		if (arg0 == null && (args == null || args.isEmpty()))
		{
			this.args = Collections.emptyList();
		}
		else
		{
			this.args = new ArrayList<>();
		}
		if (arg0 != null)
		{
			// The leading argument always goes first. The listed arguments follow and keep the
			// indices they were built with.
			this.args.add(new MdxFunctionArgExpression(0, arg0));
		}
		if (args != null)
		{
			this.args.addAll(args);
		}
		// Runs after args is filled, so the checks see the final count and a bad call fails while
		// being built.
		ensureConsistency();
	}

	public List<MdxExpression> getChildren()
	{
		List<MdxExpression> children = new ArrayList<>();
		for (MdxFunctionArgExpression arg : args)
		{
			children.add(arg);
		}
		return children;
	}

	public CdMdxToken getFirstToken()
	{
		// A postfixed call such as x.Func(...) starts at its receiver argument. ensureConsistency
		// guarantees at least one argument here.
		if (notation == Notation.FUNCTION_POSTFIXED)
		{
			return args.get(0).getFirstToken();
		}
		return tkName;
	}

	protected CdMdxToken doGetLastToken()
	{
		if (tkCloseParen != null)
		{
			return tkCloseParen;
		}
		return tkName;
	}

	public Notation getNotation()
	{
		return notation;
	}

	public String getName()
	{
		return name;
	}

	public List<MdxFunctionArgExpression> getArgs()
	{
		return args;
	}

	/**
	 * Regular calls accept any count, postfixed calls need at least one argument, and property
	 * calls need exactly one. Any other notation value throws.
	 */
	private void ensureConsistency()
	{
		switch (notation)
		{
		case FUNCTION_REGULAR:
			break;
		case FUNCTION_POSTFIXED:
			if (args.isEmpty())
			{
				throw new CdProgrammingException("Missing [this] argument in function call [" + name + "]");
			}
			break;
		case PROPERTY:
			if (args.isEmpty())
			{
				throw new CdProgrammingException("Missing [this] argument in property call [" + name + "]");
			}
			if (args.size() > 1)
			{
				throw new CdProgrammingException("Multiple arguments in property call [" + name + "]");
			}
			break;
		default:
			throw new CdProgrammingException("Unknown [" + notation + "]");
		}
	}

	public String toString()
	{
		return name + "( ... )";
	}
}
