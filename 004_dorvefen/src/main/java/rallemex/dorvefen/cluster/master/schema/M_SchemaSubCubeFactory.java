package rallemex.dorvefen.cluster.master.schema;

import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.authorizationx.flat.permissions.schema.OlapRoleFlatSchemaFactFilterLine;
import rallemex.dorvefen.cluster.shared.schema.S_FactSubCube;
import rallemex.dorvefen.cluster.shared.schema.S_MemberDef;
import rallemex.dorvefen.olap.entity.member.OlapAbstractCategoryMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.result.slicer.OlapResSlicer;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Turns the member filters of the master (slicer, sub-select, categories, permissions) into the
 * fact sub-cubes sent to the nodes: a set of tuples is the OR of its tuples, a tuple the AND of its
 * members.
 */
public abstract class M_SchemaSubCubeFactory {

    /**
     * When set, the permission lines on dimensions a measure group is not indexed by are dropped
     * (they cannot filter its facts) instead of filtering everything out.
     */
    public static boolean NON_MAPPED_PERMISSIONS_ACTIVATED = true;

    /**
     * Holds static helpers only and is never instantiated.
     */
    private M_SchemaSubCubeFactory() {
    }

    /**
     * Adds one member definition per member, in tuple order. A tuple with no members gives an AND
     * with no operands.
     */
    private static S_FactSubCube createForTuple(OlapTuple tuple) {
        S_FactSubCube subCube = new S_FactSubCube(S_FactSubCube.Operation.AND);
        int count = tuple.getMemberCount();
        for (int ii = 0; ii < count; ii++) {
            OlapMember member = tuple.getMember(ii);
            subCube.addMember(new S_MemberDef(member));
        }
        return subCube;
    }

    /**
     * For lists such as a slicer or a sub-select axis. An empty list gives an OR with no operands.
     */
    private static S_FactSubCube createForTuples(Iterable<? extends OlapTuple> tuples) {
        S_FactSubCube subCube = new S_FactSubCube(S_FactSubCube.Operation.OR);
        for (OlapTuple tuple : tuples) {
            subCube.addSubCube(createForTuple(tuple));
        }
        return subCube;
    }

    private static S_FactSubCube createForTuples(OlapIterator<? extends OlapTuple> tuples) {
        S_FactSubCube subCube = new S_FactSubCube(S_FactSubCube.Operation.OR);
        // The iterator signals its end with null, so it can never hand over a null tuple.
        for (OlapTuple tuple = tuples.next(); tuple != null; tuple = tuples.next()) {
            subCube.addSubCube(createForTuple(tuple));
        }
        return subCube;
    }

    private static S_FactSubCube createForSubCubeEntity(OlapSubCubeEntity subCubeEntity) {
        // Every set must match: the sets are ANDed, and each set is the OR of its tuples.
        S_FactSubCube subCube = new S_FactSubCube(S_FactSubCube.Operation.AND);
        for (OlapTupleSet<?> set : subCubeEntity.getSets()) {
            subCube.addSubCube(createForTuples(set.getIterator(true)));
        }
        return subCube;
    }

    /**
     * A category stands for its sub-cube when it has one, for its tuples otherwise.
     */
    public static S_FactSubCube createForCategory(OlapAbstractCategoryMember category) {
        OlapSubCubeEntity subCubeEntity = category.getSubCube();
        if (subCubeEntity != null) {
            return createForSubCubeEntity(subCubeEntity);
        }
        return createForTuples(category.getTupleIterator().newInstance());
    }

    public static S_FactSubCube createForSlicer(OlapResSlicer slicer) {
        return createForTuples(slicer.getTupleList());
    }

    /**
     * The AND of the axes of a visual sub-select (each the OR of its tuples) and of the sub-cubes.
     */
    public static S_FactSubCube createForSubSelect(List<List<OlapTuple>> definition, @Nullable List<OlapSubCubeEntity> subCubes) {
        S_FactSubCube subCube = new S_FactSubCube(S_FactSubCube.Operation.AND);
        for (List<OlapTuple> axis : definition) {
            subCube.addSubCube(createForTuples(axis));
        }
        // Without sub-cubes, only the axes filter.
        if (subCubes != null) {
            for (OlapSubCubeEntity subCubeEntity : subCubes) {
                subCube.addSubCube(createForSubCubeEntity(subCubeEntity));
            }
        }
        return subCube;
    }

    /**
     * The lines are applied in order: a plus line adds its tuples to the rows allowed so far, a
     * minus line removes them (a first minus line removes them from all the rows). Null without
     * lines.
     */
    @Nullable
    public static S_FactSubCube createForPerms(List<OlapRoleFlatSchemaFactFilterLine> lines) {
        // Stays null until a line is seen, so an empty list returns null rather than an empty
        // filter.
        S_FactSubCube allowed = null;
        for (OlapRoleFlatSchemaFactFilterLine line : lines) {
            S_FactSubCube tuples = createForTuples(line.getTuples());
            if (line.plus) {
                // Example: lines +A, -B, +C give ((A AND NOT B) OR C). Order matters: -A, +A gives
                // (NOT A OR A), which is every row, while +A, -A gives (A AND NOT A), which is no
                // row.
                allowed = allowed == null ? tuples : new S_FactSubCube(S_FactSubCube.Operation.OR, allowed, tuples);
            } else {
                S_FactSubCube removed = new S_FactSubCube(S_FactSubCube.Operation.NOT, tuples);
                // A leading minus line has nothing to AND with, so it becomes NOT over all rows.
                allowed = allowed == null ? removed : new S_FactSubCube(S_FactSubCube.Operation.AND, allowed, removed);
            }
        }
        return allowed;
    }
}
