/*
 * Wraps one axis of the result as its XML/A name, its tuples and a slicer flag. The first
 * constructor takes a result axis together with that axis's own property values. The second wraps
 * a single slicer tuple under the name "SlicerAxis", using property values supplied by the caller.
 */
package rallemex.xmla.server.dorvefen.mddataset;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.properties.member.OlapMemberPropertyValues;
import rallemex.dorvefen.olap.entity.result.OlapResAxis;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.xmla.model.mddataset.IXmlaAxis;

import java.util.Arrays;
import java.util.Map;

public class XmlaAxis implements IXmlaAxis {

    private final XmlaTuples tuples;
    private final String name;
    private final boolean isSlicer;

    public XmlaAxis(OlapNameContext nameContext,
                    OlapMemberFilter tupleFilter,
                    OlapResAxis axis) {
        this.name = axis.getName().getXmlaName();
        // The given filter is handed to XmlaTuples together with the axis's property values and
        // tuples.
        this.tuples = new XmlaTuples(nameContext, tupleFilter, axis.getPropertyValues(), axis.getTuples());
        this.isSlicer = false;
    }

    public XmlaAxis(OlapNameContext nameContext,
                    OlapMemberFilter tupleFilter,
                    OlapTuple tuple,
                    Map<OlapMember, OlapMemberPropertyValues> propertyValues) {

        this.name = "SlicerAxis";
        // Arrays.asList gives a fixed-size list holding just this tuple, so a slicer axis reports
        // a tuple count of one.
        this.tuples = new XmlaTuples(nameContext,
                                     tupleFilter,
                                     propertyValues,
                                     Arrays.asList(tuple));
        this.isSlicer = true;
    }

    public String getName() {
        return name;
    }

    /**
     * False only when the wrapped tuple list is empty.
     */
    public boolean hasTuples() {
        return !tuples.isEmpty();
    }

    public int getTupleCount() {
        return tuples.size();
    }

    public XmlaTuples getTuples() {
        return tuples;
    }

    public boolean isSlicer() {
        return isSlicer;
    }
}
