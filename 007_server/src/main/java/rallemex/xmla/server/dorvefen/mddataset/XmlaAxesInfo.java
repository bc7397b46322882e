/*
 * Describes which hierarchies sit on each result axis. There is one info entry per result axis,
 * followed by one slicer entry that is always appended. That slicer entry has no hierarchies when
 * no slicer tuple can be derived. The static getSlicerTuple merges the statement's explicit slicer
 * and its default members into a single tuple. XmlaAxes calls the same method, so the slicer axis
 * and its metadata are derived the same way.
 */
package rallemex.xmla.server.dorvefen.mddataset;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.result.OlapResAxis;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.slicer.OlapResSlicer;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTupleFactory;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.dorvefen.olap.eval.cache.statement.OlapStatementCacheManager;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.xmla.model.mddataset.IXmlaAxesInfo;
import rallemex.xmla.model.mddataset.IXmlaAxisInfo;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class XmlaAxesInfo implements IXmlaAxesInfo {

    private final List<XmlaAxisInfo> hierarchies = new ArrayList<XmlaAxisInfo>();

    public XmlaAxesInfo(OlapNameContext nameContext, OlapResSelectStatementDataSet result) {
        OlapResAxis axes[] = result.getAxes();

        // A null axes array gives no regular entries; only the slicer entry is added.
        if (axes != null) {
            for (OlapResAxis axis : axes) {
                this.hierarchies.add(new XmlaAxisInfo(nameContext, axis));
            }
        }

        // If slicer axe is present in result set
        OlapTuple stuple = getSlicerTuple(result.getContext(),
                                          result.getSlicer(),
                                          result.getDefaultMembers());

        // The slicer entry is added on both branches, so after construction the list holds at
        // least one element.
        if (stuple != null) {
            hierarchies.add(new XmlaAxisInfo(nameContext, stuple));
        } else {
            // The cast selects the tuple constructor rather than the OlapResAxis one. A null tuple
            // gives a SlicerAxis entry with an empty hierarchy list.
            hierarchies.add(new XmlaAxisInfo(nameContext, (OlapTuple)null));
        }
    }

    /**
     * Because the constructor always appends the slicer entry, this returns false for every
     * constructed instance.
     */
    public boolean isEmpty() {
        return hierarchies.isEmpty();
    }

    public List<? extends IXmlaAxisInfo> getAxisInfo() {
        return hierarchies;
    }

    /**
     * Picks the slicer tuple case by case. With no slicer and no defaults the result is null. With
     * no slicer and one default member, that member is returned directly as the tuple. With no
     * slicer and, for example, three defaults, one three-member tuple is built. A slicer with
     * exactly one tuple returns that tuple, extended with any default members. Any other slicer
     * tuple count returns null. defaultMembers must not be null, since isEmpty is called on it.
     */
    @Nullable
    public static OlapTuple getSlicerTuple(OlapMdxStatementExecutionContext context,
                                           @Nullable OlapResSlicer slicer,
                                           List<OlapMember> defaultMembers) {
        if (slicer == null) {
            if (defaultMembers.isEmpty()) {
                return null;
            } else if (defaultMembers.size() == 1) {
                return defaultMembers.get(0);
            } else {
                // MORE THAN 1 DEFAULT MEMBERS, CREATE A TUPLE
                OlapStatementCacheManager cacheManager = context.getStatementCacheManager();
                OlapTupleDimensionalityCache cache = cacheManager.getTupleDimensionalityCache();
                
                return OlapTupleFactory.instance(context,
                                                 cache,
                                                 (OlapTupleDimensionality)null,
                                                 defaultMembers.toArray(new OlapMember[defaultMembers.size()]));
            }
        }

        // A slicer holding zero tuples, or two or more, yields null, so no slicer tuple is
        // reported.
        if (slicer.getTupleCount() == 1) {
            OlapTuple stuple = slicer.getAnyTuple();

            if (!defaultMembers.isEmpty()) {
                OlapStatementCacheManager cacheManager = context.getStatementCacheManager();
                OlapTupleDimensionalityCache cache = cacheManager.getTupleDimensionalityCache();
                
                // The single slicer tuple and the default members are combined into one tuple
                // through the same cache as above.
                return OlapTupleFactory.instance(context, cache, null, stuple, defaultMembers);
            } else {
                return stuple;
            }
        } else {
            return null;
        }
    }
}
