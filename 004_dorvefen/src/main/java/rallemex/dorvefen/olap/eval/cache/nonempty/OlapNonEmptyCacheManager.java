/*
 * Computes non-empty bitmaps by sending a hierarchy's members, sorted by unique hierarchy member
 * index, to the attached local cluster. attachCluster must run before any calculation on a
 * non-empty hierarchy, or the calculation fails with an internal error. For two hierarchies of the
 * same dimension, a bitmap of member pairs that can coexist is built locally and sent along with
 * the members. A cancellation seen after the cluster call becomes
 * OlapServerCheckedCancelledRequestException.
 */
package rallemex.dorvefen.olap.eval.cache.nonempty;

import rallemex.common.collection.CdSortedList;
import rallemex.dorvefen.cluster.master.local.M_LocalCluster;
import rallemex.dorvefen.cluster.shared.schema.S_FactTuplesDef;
import rallemex.dorvefen.cluster.shared.schema.S_FactTuplesDef_;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapFactory;
import rallemex.dorvefen.olap.index.bitmap.concise.OlapConciseBitmapReadOnly;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.util.IOlapExistCalculator;
import rallemex.dorvefen.olap.util.OlapExistCalculator;
import rallemex.dorvefen.request.OlapServerCheckedCancelledRequestException;

import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

public class OlapNonEmptyCacheManager {
    @Nullable
    private M_LocalCluster cluster;

    public OlapNonEmptyCacheManager() {}

    public void attachCluster(M_LocalCluster cluster) {
        this.cluster = cluster;
    }

    public void clear(OlapRegularCube cube) {
    }

    public OlapBitmap calculateNoEmptyBitmap1(IOlapCancellingContext context,OlapRegularCube cube,S_MeasureGroupRef measureGroupRef,OlapHierarchy hierarchy) throws OlapServerCheckedCancelledRequestException {
        CdSortedList<OlapMember> members = extractMembers(hierarchy);
        // An empty hierarchy yields the shared read-only empty bitmap without touching the
        // cluster.
        if (members.isEmpty())
            return OlapConciseBitmapReadOnly.EMPTY;

        S_FactTuplesDef s_members = new S_FactTuplesDef_(members);

        if (cluster == null)
            throw new RuntimeException("internal error: missing cluster");

        OlapSchema schema = cube.getSchema();
        // The context's cancellation check is passed to the cluster call as a callback.
        OlapBitmap bitmap = cluster.noEmpty1(context::isCancelling,schema.getClusterRef(),measureGroupRef,s_members);
        // Cancellation is checked again after the call; if it is set, the result is dropped and
        // the checked exception is raised.
        if (context.isCancelling())
            throw new OlapServerCheckedCancelledRequestException("NON EMPTY cache cancelled [" + hierarchy.getNameX() + "]");

        return persistInFile(bitmap);
    }

    public OlapBitmap calculateNoEmptyBitmap2(IOlapCancellingContext context,OlapRegularCube cube,S_MeasureGroupRef measureGroupRef,OlapHierarchy hierarchy1,OlapHierarchy hierarchy2) throws OlapServerCheckedCancelledRequestException {
        CdSortedList<OlapMember> members1 = extractMembers(hierarchy1);
        if (members1.isEmpty())
            return OlapConciseBitmapReadOnly.EMPTY;

        CdSortedList<OlapMember> members2 = extractMembers(hierarchy2);
        if (members2.isEmpty())
            return OlapConciseBitmapReadOnly.EMPTY;

        S_FactTuplesDef s_members1 = new S_FactTuplesDef_(members1);
        S_FactTuplesDef s_members2 = new S_FactTuplesDef_(members2);
        // Null when the two hierarchies belong to different dimensions; it is computed before the
        // cluster check.
        OlapBitmap autoExistBitmap = calculateAutoExistBitmap(members1,members2);

        if (cluster == null)
            throw new RuntimeException("internal error: missing cluster");

        OlapSchema schema = cube.getSchema();
        OlapBitmap bitmap = cluster.noEmpty2(context::isCancelling,schema.getClusterRef(),measureGroupRef,s_members1,s_members2,autoExistBitmap);
        if (context.isCancelling())
            throw new OlapServerCheckedCancelledRequestException("NON EMPTY cache cancelled [" + hierarchy1.getNameX() + "] x [" + hierarchy2.getNameX() + "]");

        return persistInFile(bitmap);
    }

    private static CdSortedList<OlapMember> extractMembers(OlapHierarchy hierarchy) {
        int memberCount = hierarchy.getMemberCount();
        // Members are ordered by unique hierarchy member index, and calculateAutoExistBitmap
        // numbers its bits by these list positions.
        CdSortedList<OlapMember> members = new CdSortedList<>(new Comparator<OlapMember>() {
            @Override
            public int compare(OlapMember o1,OlapMember o2) {
                return Integer.compare(o1.getUniqueHierarchyMemberIndex(),o2.getUniqueHierarchyMemberIndex());
            }
        }, memberCount);
        hierarchy.forEachMember(members::add);
        int size = members.size();
        // A count that differs from the members visited is an internal error, for example a
        // hierarchy reporting 10 members but yielding 9.
        if (memberCount != size)
            throw new RuntimeException("internal error: inconsistent hierarchy [" + hierarchy.getNameX() + "] member count [" + memberCount + "] [" + size + "]");
        return members;
    }

    @Nullable
    private static OlapBitmap calculateAutoExistBitmap(CdSortedList<OlapMember> members1,CdSortedList<OlapMember> members2) {
        // Both lists are non-empty here because the caller returns early on empty lists; the first
        // members decide the dimension for all.
        OlapMember first1 = members1.get(0);
        OlapMember first2 = members2.get(0);
        if (first1.getDimension() != first2.getDimension())
            return null;

        IOlapExistCalculator calc = OlapExistCalculator.create(first1,first2);
        OlapBitmap bitmap = OlapBitmapFactory.createBitmap();
        // Row-major over members2: with 3 members in members2, ii = 1 and jj = 2 set bit 1 * 3 + 2
        // = 5, the same layout NaturalOrder reads.
        for (int ii = 0; ii < members1.size(); ii++) {
            OlapMember member1 = members1.get(ii);
            for (int jj = 0; jj < members2.size(); jj++) {
                OlapMember member2 = members2.get(jj);
                if (calc.exists(member1,member2))
                    bitmap.setBit(ii * members2.size() + jj);
            }
        }

        return bitmap;
    }

    private OlapBitmap persistInFile(OlapBitmap bitmap) {
        // Returns the bitmap unchanged; both calculate methods pass their cluster result through
        // here.
        return bitmap;
    }
}
