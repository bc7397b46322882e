/*
 * Iterator-style source of OlapMember values, where hasNext reports whether next can supply
 * another.
 */
package rallemex.dorvefen.olap.facts;

import rallemex.dorvefen.olap.entity.member.OlapMember;

public interface IOlapBuilderFactMemberLineSolverIter
{
	boolean hasNext();

	OlapMember next();
}
