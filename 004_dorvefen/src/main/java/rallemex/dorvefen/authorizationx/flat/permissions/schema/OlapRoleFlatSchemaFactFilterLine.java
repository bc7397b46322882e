package rallemex.dorvefen.authorizationx.flat.permissions.schema;

import rallemex.dorvefen.cluster.node.facts.N_FactBitmapContainer;
import rallemex.dorvefen.cluster.shared.schema.S_MemberDef;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationTuplesStatement;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarAbstractEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTupleFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One "+tuples" / "-tuples" line of a flat authorization: the tuples the facts are restricted to
 * (plus) or removed from (minus), for every measure group or for the listed ones (or every one but
 * the listed ones when measureGroupNamesMinus).
 */
public class OlapRoleFlatSchemaFactFilterLine {

    public final boolean plus;

    private final MdxAuthorizationTuplesStatement statement;

    private final List<OlapTuple> tuples;

    private final boolean measureGroupNamesMinus;

    private final List<OlapRoleFlatQualifiedMeasureGroupName> measureGroupNames;

    public OlapRoleFlatSchemaFactFilterLine(MdxAuthorizationTuplesStatement statement, OlapNonScalarAbstractEntity entity,
                                            boolean measureGroupNamesMinus, List<OlapRoleFlatQualifiedMeasureGroupName> measureGroupNames) {
        // The sign is taken from the statement and kept as a public field for the fact filter.
        this.plus = statement.isPlus();
        this.statement = statement;
        // The tuples are fixed at construction and exposed read-only.
        this.tuples = Collections.unmodifiableList(toTuples(entity));
        this.measureGroupNamesMinus = measureGroupNamesMinus;
        this.measureGroupNames = measureGroupNames;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<OlapTuple> toTuples(OlapNonScalarAbstractEntity entity) {
        final List<OlapTuple> tuples = new ArrayList<>();
        // A member becomes a one-member tuple and a set is expanded tuple by tuple; any other
        // entity gives no tuple.
        if (entity instanceof OlapTuple) {
            tuples.add((OlapTuple) entity);
        } else if (entity instanceof OlapMember) {
            tuples.add(OlapTupleFactory.instance(null, null, new OlapMember[]{(OlapMember) entity}));
        } else if (entity instanceof OlapTupleSet) {
            final OlapIterator<? extends OlapTuple> it = ((OlapTupleSet) entity).getIterator(true);
            for (OlapTuple tuple = it.next(); tuple != null; tuple = it.next()) {
                tuples.add(tuple);
            }
        }
        return tuples;
    }

    public MdxAuthorizationTuplesStatement getStatement() {
        return statement;
    }

    public List<OlapTuple> getTuples() {
        return tuples;
    }

    /**
     * Whether the line restricts the facts of the measure group.
     */
    public boolean isApplying(String cubeName, String measureGroupName) {
        // No measure group names: the line applies to every measure group.
        if (measureGroupNames.isEmpty()) {
            return true;
        }
        final boolean listed = measureGroupNames.stream().anyMatch(name -> name.matches(cubeName, measureGroupName));
        // The names select or exclude. With names [Orders], minus false applies only to Orders;
        // minus true applies to every measure group but Orders.
        return measureGroupNamesMinus != listed;
    }

    /**
     * The lines restricting the facts of the measure group, in order.
     */
    public static List<OlapRoleFlatSchemaFactFilterLine> filter(List<OlapRoleFlatSchemaFactFilterLine> lines, String cubeName, String measureGroupName) {
        // Keeps the input order; the result may be empty.
        final List<OlapRoleFlatSchemaFactFilterLine> filtered = new ArrayList<>();
        for (OlapRoleFlatSchemaFactFilterLine line : lines) {
            if (line.isApplying(cubeName, measureGroupName)) {
                filtered.add(line);
            }
        }
        return filtered;
    }

    /**
     * Whether every member of the tuples is indexed by the facts (or there is no tuple): only then
     * may the line be evaluated on the facts bitmaps.
     */
    public boolean isIndexingOrEmpty(N_FactBitmapContainer bitmapContainer) {
        // A line with no tuple passes trivially.
        for (OlapTuple tuple : tuples) {
            for (OlapMember member : tuple.getMembers()) {
                if (!bitmapContainer.isIndexing(new S_MemberDef(member))) {
                    return false;
                }
            }
        }
        return true;
    }

    public String asMdx() {
        return statement.asMdx();
    }

    @Override
    public String toString() {
        // Prints e.g. "+tuples (3) -[Sales.Orders]".
        return (plus ? "+" : "-") + "tuples (" + tuples.size() + ")" + (measureGroupNames.isEmpty() ? "" : (measureGroupNamesMinus ? " -" : " +") + measureGroupNames);
    }
}
