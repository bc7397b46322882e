/*
 * Represents a possibly multi-part MDX identifier, such as A.B.C, as a list of identifier tokens.
 * Its span runs from the first part to the last, and it has no child expressions. Callers can
 * inspect parts, test whether the name is a plain single word, slice out a sub-identifier, or
 * rebuild the dotted text from the original lexemes.
 */
package rallemex.dorvefen.mdx.parser.ast.expression.id;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MdxIdentifierExpression extends MdxExpression
{
	private final List<CdMdxIdentifierToken> parts;

	public MdxIdentifierExpression(CdMdxIdentifierToken part)
	{
		this(Arrays.asList(part));
	}

	public MdxIdentifierExpression(List<CdMdxIdentifierToken> parts)
	{
		this.parts = parts;
	}

	public List<MdxExpression> getChildren()
	{
		return Collections.emptyList();
	}

	/**
	 * Assumes at least one part. An empty list makes get(0) throw IndexOutOfBoundsException.
	 */
	public CdMdxIdentifierToken getFirstToken()
	{
		return parts.get(0);
	}

	protected CdMdxIdentifierToken doGetLastToken()
	{
		return parts.get(parts.size() - 1);
	}

	/**
	 * Simple means exactly one part, none delimited, and the last part not marked as a key. For
	 * example, A qualifies, but A.B does not.
	 */
	public boolean isSimple()
	{
		return getPartCount() == 1 && !isDelimited() && !isLastPartDefinedAsKey();
	}

	public boolean isLastPartDefinedAsKey()
	{
		// An empty identifier reports false here instead of failing.
		if (parts.isEmpty())
		{
			return false;
		}
		CdMdxIdentifierToken token = parts.get(parts.size() - 1);
		return token.isKey();
	}

	public boolean isDelimited()
	{
		for (CdMdxIdentifierToken part : parts)
		{
			if (part.isDelimited())
			{
				return true;
			}
		}
		return false;
	}

	public int getPartCount()
	{
		return parts.size();
	}

	public CdMdxIdentifierToken getPart(int pos)
	{
		return parts.get(pos);
	}

	public List<CdMdxIdentifierToken> getParts()
	{
		// A read-only view, so changes to the underlying list still show through it.
		return Collections.unmodifiableList(parts);
	}

	public String getLastPartAsString()
	{
		if (parts.isEmpty())
		{
			throw new CdProgrammingException("MDX identifier expression inconsistency.");
		}
		CdMdxIdentifierToken token = parts.get(parts.size() - 1);
		return token.getIdentifier();
	}

	/**
	 * Bounds follow subList: from inclusive, to exclusive, and from equal to to yields an empty
	 * identifier. For example, parts [A,B,C] with subIdentifier(1,3) gives B.C. The result is a
	 * subList view sharing the same backing list.
	 */
	public MdxIdentifierExpression subIdentifier(int from, int to)
	{
		if (from < 0)
		{
			throw new CdProgrammingException("MDX identifier expression inconsistency [from:" + from + "]");
		}
		if (to > parts.size())
		{
			throw new CdProgrammingException("MDX identifier expression inconsistency [to:" + to + "]");
		}
		if (from > to)
		{
			throw new CdProgrammingException("MDX identifier expression inconsistency [from:" + from + "][to:" + to + "]");
		}
		return new MdxIdentifierExpression(parts.subList(from, to));
	}

	public String asParsedString()
	{
		return asParsedString(0);
	}

	/**
	 * Joins lexemes, not resolved names, with dots starting at index from. For parts [A,B,C] and
	 * from 1, the result is "B.C". A from at or past the size gives "".
	 */
	public String asParsedString(int from)
	{
		StringBuilder sb = new StringBuilder();
		for (int idx = from; idx < parts.size(); idx++)
		{
			CdMdxIdentifierToken token = parts.get(idx);
			if (idx > from)
			{
				sb.append(".");
			}
			sb.append(token.getLexeme());
		}
		return sb.toString();
	}

	public String toString()
	{
		return asParsedString();
	}
}
