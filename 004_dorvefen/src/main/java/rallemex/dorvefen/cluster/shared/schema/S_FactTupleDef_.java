package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

/**
 * Fact tuple definition over an OLAP tuple.
 */
public class S_FactTupleDef_ implements S_FactTupleDef {

    private final OlapTuple tuple;

    /**
     * Wraps the tuple without copying it, so every call reads the tuple's current state.
     */
    public S_FactTupleDef_(OlapTuple tuple) {
        this.tuple = tuple;
    }

    @Override
    public int getMemberCount() {
        return tuple.getMemberCount();
    }

    @Override
    public OlapMember getMember(int index) {
        return tuple.getMember(index);
    }

    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return tuple.getTupleDimensionality();
    }

    @Override
    public String toString() {
        return tuple.toString();
    }
}
