/*
 * Contract for a component that builds one hierarchy from table rows: init receives the hierarchy
 * definition, addToHierarchy turns each row into a member, and onProcessingDataCompleted receives
 * the context when data processing is done. getLineSorter defaults to null. An implementation that
 * returns an ILineSorter can filter rows as they arrive, then pass the buffered rows to an action
 * at the end.
 */
package rallemex.dorvefen.builder.model.builders;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.buffer.OlapBuilderBufferDataTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.olap.entity.member.OlapMember;

import java.util.List;
import java.util.function.Consumer;

public interface IOlapBuilderDimensionListener {
    void init(IOlapBuilderHierarchyDef hierarchyDef);

    OlapMember addToHierarchy(IOlapBuilderTableRow data);

    void addNoBaseBaseLink(OlapMember noBaseMember, OlapMember member);

    void onProcessingDataCompleted(OlapBuilderContext context);

    boolean hasColumnDefWithArray();

    default ILineSorter getLineSorter() {
        return null;
    }

    String getHierarchyName();

    boolean isAttributeHierarchy();

    OlapMember addMissingAttributeMember();

    OlapMember addMissingNoBaseHierarchyMember();

    public static interface ILineSorter {
        boolean mightLoadLine(IOlapBuilderTableRow data);

        void onEndProcessing(List<OlapBuilderBufferDataTableRow> rows, Consumer<IOlapBuilderTableRow> action);

        boolean checkIsCompatible(ILineSorter other);
    }
}
