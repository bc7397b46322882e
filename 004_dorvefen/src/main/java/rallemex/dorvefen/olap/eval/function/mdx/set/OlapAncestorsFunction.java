/*
 * Implements Ancestors as a set of at most one member, the ancestor computed by the shared
 * ancestor logic of the base class. A missing input member gives the function's null result, while
 * an MDX-null ancestor gives an empty set.
 */
package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.mdx.member.OlapAbstractAncestorFunction;

public class OlapAncestorsFunction extends OlapAbstractAncestorFunction {
  public static final String NAME = "Ancestors";

  public OlapAncestorsFunction() {
    super(NAME, ARGS);
  }

  @Override
  public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    OlapMember member = args.toMember(context, 0, true);
    if (member == null) {
      // A missing member yields asNull(), which differs from the empty set returned below for an
      // MDX-null ancestor.
      return asNull();
    }

    OlapEntity ancestor = doEvalAncestorForCluster(context, args);
    if (ancestor.isMdxNull()) {
      return OlapSetFactory.empty();
    }
    if (!(ancestor instanceof OlapMember)) {
      // An ancestor that is neither MDX null nor a member is treated as a programming error, not
      // as a user error.
      throw new CdProgrammingException("Unexpected ancestor type [" + ancestor.getClass().getName() + "]!");
    }
    return OlapSetFactory.singleton((OlapMember) ancestor);
  }
}
