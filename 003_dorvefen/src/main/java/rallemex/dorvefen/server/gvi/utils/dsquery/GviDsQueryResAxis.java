/*
 * Wraps a fixed list of tuples as one named result axis that has no member properties.
 * GviDsQueryResDataSet builds its query meta information by reading each axis's first tuple
 * through getAnyTuple. So the first tuple in the list decides which hierarchies are reported for
 * that axis.
 */
package rallemex.dorvefen.server.gvi.utils.dsquery;

import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.properties.member.OlapMemberPropertyValues;
import rallemex.dorvefen.olap.entity.result.OlapResAxisName;
import rallemex.dorvefen.olap.entity.result.OlapResScopedDimensionProperty;
import rallemex.dorvefen.olap.entity.result.model.IResAxis;
import rallemex.dorvefen.olap.entity.result.model.IResTuple;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class GviDsQueryResAxis implements IResAxis {
    private final OlapResAxisName name;
    /**
     * Kept as the list the caller passed, not a copy. getTuples returns this same list, so later
     * changes by the caller show through.
     */
    private List<IResTuple> tuples;

    public GviDsQueryResAxis(OlapResAxisName name, List<IResTuple> tuples) {
        this.name = name;
        this.tuples = tuples;
    }

    @Override
    public OlapResAxisName getName() {
        return this.name;
    }

    @Override
    public List<OlapResScopedDimensionProperty> getRequestedProperties() {
        return Collections.emptyList();
    }

    @Override
    public Map<OlapMember, OlapMemberPropertyValues> getPropertyValues() {
        return Collections.emptyMap();
    }

    @Nullable
    @Override
    public IResTuple getAnyTuple() {
        // An empty list gives null here instead of an index error from get(0).
        if (this.tuples.isEmpty()) {
            return null;
        }
        return this.tuples.get(0);
    }

    @Override
    public int getTupleCount() {
        return this.tuples.size();
    }

    @Override
    public List<? extends IResTuple> getTuples() {
        return this.tuples;
    }
}
