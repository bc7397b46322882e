/*
 * Concrete category member with no behaviour of its own. Its only constructor passes the execution
 * context, instruction, hierarchy scope, identifier, composite-aggregation flag, category
 * instruction, properties, parent and name unchanged to OlapCategoryMember. All state and logic
 * are inherited.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.dorvefen.olap.entity.catmember.OlapCategoryMemberProperties;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;

public class OlapRegularCategoryMember extends OlapCategoryMember {

    public OlapRegularCategoryMember(OlapMdxStatementExecutionContext ctx,
                                     OlapInstr instr,
                                     OlapHierarchyScope scope,
                                     OlapEntityIdentifier id,
                                     boolean bCompositeAgg,
                                     OlapInstr categoryInstr,
                                     OlapCategoryMemberProperties properties,
                                     OlapMember parent,
                                     String name) {
        super(ctx, instr, scope, id, bCompositeAgg, categoryInstr, properties, parent, name);
    }

}
