/*
 * Models one standalone member with a fixed name and the shared no-value key, placed on the last
 * level of a measures dimension built only for it. The constructor is private, so instances come
 * only from create. The member never has a parent and opts out of the data handler.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.dorvefen.olap.schema.OlapSchema;

import org.jetbrains.annotations.Nullable;

public class OlapValidateMarkerMember extends OlapRegularMember {

    private static final String NAME = "$ic3-invalid-member$";

    public static final OlapMemberKey KEY = OlapNoValueMemberKey.INSTANCE;

    private OlapValidateMarkerMember(OlapMeasuresDimension dimension) {
        super(null, dimension.getHierarchy().getLastLevel(), null, NAME, KEY);
    }

    @Override
    protected boolean useDataHandler() {
        return false;
    }

    @Override
    protected void setParent(OlapMember parent) {
        // A null parent is quietly accepted, but any real parent throws, which keeps getParent
        // consistently null.
        if (parent != null) {
            throw new CdShouldNotBeHereProgrammingException();
        }
    }

    @Override
    @Nullable
    public OlapMember getParent() {
        return null;
    }

    @Override
    public String getName(OlapNameContext nameContext) {
        return NAME;
    }

    @Override
    public OlapMemberKey getKey() {
        return KEY;
    }

    public static OlapValidateMarkerMember create(OlapSchema schema) {
        // Each call builds its own measures dimension, so two markers made from the same schema
        // never share a dimension.
        final OlapMeasuresDimension dimension =
            new OlapMeasuresDimension(schema, null, Integer.MAX_VALUE, Integer.MAX_VALUE);
        return new OlapValidateMarkerMember(dimension);
    }

}
