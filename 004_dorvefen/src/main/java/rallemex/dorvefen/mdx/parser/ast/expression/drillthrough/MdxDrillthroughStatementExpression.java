/*
 * Represents a DRILLTHROUGH statement holding an optional row limit, the inner statement it runs,
 * and a list of return clauses. The statement's extent starts at the DRILLTHROUGH keyword and ends
 * at the inner statement's last token. Children are flattened: the row-limit literal, if present,
 * followed by the inner statement's own children rather than the statement node.
 */
package rallemex.dorvefen.mdx.parser.ast.expression.drillthrough;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.literal.MdxLongLiteralExpression;
import rallemex.dorvefen.mdx.parser.ast.statement.MdxStatementExpression;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxDrillthroughStatementExpression extends MdxStatementExpression
{
	private final CdMdxToken drillthroughToken;
	@Nullable private final MdxLongLiteralExpression maxRows;
	private final MdxStatementExpression select;
	private final List<MdxDrillthroughReturnExpression> returnStatements;

	public MdxDrillthroughStatementExpression(CdMdxToken drillthroughToken, @Nullable MdxLongLiteralExpression maxRows, MdxStatementExpression select, List<MdxDrillthroughReturnExpression> returnStatements)
	{
		this.drillthroughToken = drillthroughToken;
		this.maxRows = maxRows;
		this.select = select;
		this.returnStatements = returnStatements;
	}

	public CdMdxToken getFirstToken()
	{
		return drillthroughToken;
	}

	protected CdMdxToken doGetLastToken()
	{
		return select.getLastToken();
	}

	/**
	 * Returns a fresh list. The return clauses are not added here and are reached only through
	 * getReturnStatements.
	 */
	public List<MdxExpression> getChildren()
	{
		List<MdxExpression> children = new ArrayList<>();
		if (maxRows != null)
		{
			children.add(maxRows);
		}
		children.addAll(select.getChildren());
		return children;
	}

	@Nullable
	public MdxLongLiteralExpression getMaxRows()
	{
		return maxRows;
	}

	public MdxStatementExpression getSelect()
	{
		return select;
	}

	/**
	 * Returns the stored list as given to the constructor, without copying or wrapping it.
	 */
	public List<MdxDrillthroughReturnExpression> getReturnStatements()
	{
		return returnStatements;
	}

	public String toString()
	{
		return "DRILLTHROUGH ...";
	}
}
