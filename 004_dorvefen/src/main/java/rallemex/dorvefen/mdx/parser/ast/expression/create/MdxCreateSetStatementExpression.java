/*
 * Represents a CREATE SET statement in the MDX syntax tree and wraps a named set with a
 * session-scope flag and an optional display-folder token. The statement spans from the CREATE
 * token, passed up to the superclass, to either the display folder or the end of the set. Tree
 * traversal sees only the set's identifier and formula as children.
 */
package rallemex.dorvefen.mdx.parser.ast.expression.create;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxStringToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectNamedSet;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxCreateSetStatementExpression extends MdxCreateStatementExpression
{
	private final boolean sessionScoped;
	private final MdxSelectNamedSet set;
	@Nullable private final CdMdxToken displayFolder;

	public MdxCreateSetStatementExpression(CdMdxToken createToken, boolean sessionScoped, MdxSelectNamedSet set, @Nullable CdMdxToken displayFolder)
	{
		super(createToken);
		this.sessionScoped = sessionScoped;
		this.set = set;
		this.displayFolder = displayFolder;
	}

	/**
	 * The display folder, when present, is the last token of the statement; without it the
	 * statement ends wherever the named set ends.
	 */
	protected CdMdxToken doGetLastToken()
	{
		if (displayFolder != null)
		{
			return displayFolder;
		}
		return set.getLastToken();
	}

	/**
	 * Builds a new list on each call, with the set's id first and its formula second, rather than
	 * returning the set node itself.
	 */
	public List<MdxExpression> getChildren()
	{
		List<MdxExpression> children = new ArrayList<>();
		children.add(set.getId());
		children.add(set.getFormula());
		return children;
	}

	public boolean isSessionScoped()
	{
		return sessionScoped;
	}

	public boolean isDynamicEvaluation()
	{
		return set.isDynamicEvaluation();
	}

	public MdxSelectNamedSet getSet()
	{
		return set;
	}

	/**
	 * Returns null when no display folder was parsed. For a string token it returns the token's
	 * value, otherwise the raw lexeme as scanned.
	 */
	@Nullable
	public String getDisplayFolder()
	{
		if (displayFolder == null)
		{
			return null;
		}
		if (displayFolder instanceof CdMdxStringToken)
		{
			return ((CdMdxStringToken) displayFolder).getValue();
		}
		return displayFolder.getLexeme();
	}
}
