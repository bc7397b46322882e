/*
 * A tidy table column that gives each produced row the caption of one hierarchy's member on one
 * result axis. populate is called with a cell index vector Si and may skip it. Otherwise it
 * registers the member with the shared MdxTidyTableMembersInfo, records the tuple on the
 * MdxTidyTableAxis, and stores the tuple index as the row's content. Captions are looked up later
 * through the members info by that tuple index. compact trims the shared info, and freeze drops
 * every reference, after which rows can no longer be read.
 */
package rallemex.dorvefen.tidytable;

import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.result.tidy.TidyTableClassID;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxTidyTableMembersColumn extends MdxTidyTableColumn {
    private List<Integer> content = new ArrayList<Integer>();
    private MdxTidyTableAxis tidyAxis;
    private MdxTidyTableMembersInfo membersInfo;

    public MdxTidyTableMembersColumn(MdxTidyTableColumnAxisInfo axis, TidyTableNameCaption name, MdxTidyTableAxis tidyAxis, MdxTidyTableMembersInfo membersInfo) {
        super(TidyTableClassID.MDX_MEMBERS, axis, name);
        this.tidyAxis = tidyAxis;
        this.membersInfo = membersInfo;
        // Both info objects must describe the same axis and hierarchy: populate reads tuple
        // indices using the column info but stores and reads captions through the members info, so
        // a mismatch would attach another hierarchy's captions.
        if (membersInfo.getAxis() != axis.getAxis()) {
            throw new RuntimeException("internal error: inconsistent axis [" + membersInfo.getAxis() + "][" + axis.getAxis() + "]");
        }
        if (membersInfo.getHierarchyIdx() != axis.getHierarchyIdx()) {
            throw new RuntimeException("internal error: inconsistent axis [" + membersInfo.getHierarchyIdx() + "][" + axis.getHierarchyIdx() + "]");
        }
    }

    @Override
    public void populate(MdxTidyTableHelper helper, int[] Si) {
        // With axis 0 laid out as columns, only Si[0] == 0 produces a row, so each combination of
        // the other axes gives one row instead of one per axis-0 position.
        if (helper.isAxis0asColumns() && (Si[0] != 0)) {
            return;
        }
        // With paging on, rows are produced only where the last entry of Si is 0.
        if (helper.hasPaging() && (Si[Si.length - 1] != 0)) {
            return;
        }

        int axisNB = axis.getAxis();
        int tupleIdx = Si[axisNB];
        List<OlapTuple> tuples = helper.getAxisTuples(axisNB);
        OlapTuple tuple = tuples.get(tupleIdx);
        OlapMember member = tuple.getMember(axis.getHierarchyIdx());
        // The returned index is ignored; the call records the member against tupleIdx so that
        // getCaption(tupleIdx) works later.
        membersInfo.getMemberInfoIdx(helper, axisNB, tupleIdx, member);
        tidyAxis.addContent(axis.getHierarchyIdx(), tupleIdx);
        // Stores the tuple index, not the caption, and getValue maps it back through membersInfo.
        content.add(tupleIdx);
    }

    @Override
    public void compact() {
        membersInfo.compact();
    }

    @Override
    public void freeze() {
        // After this, getRowCount and getValue throw NullPointerException, so every read must
        // happen before freeze.
        content = null;
        tidyAxis = null;
        membersInfo = null;
    }

    @Override
    public int getRowCount() {
        return content.size();
    }

    @Nullable
    @Override
    public String getValue(int row) {
        // Example: if row 3 came from tuple 7 and tuple 7's member was the third distinct member
        // registered, this returns the caption at position 2.
        int tupleIdx = content.get(row);
        return membersInfo.getCaption(tupleIdx);
    }

    @Nullable
    @Override
    public OlapScalarEntityTidyType getValueType(int row) {
        // Always CHARACTER for every row, because each value is a caption string.
        return OlapScalarEntityTidyType.CHARACTER;
    }

    @Nullable
    @Override
    public OlapScalarEntityTidyType getValueTypeParam(int row) {
        return null;
    }
}
