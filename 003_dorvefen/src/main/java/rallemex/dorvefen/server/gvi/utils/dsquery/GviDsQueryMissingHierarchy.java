/*
 * Stands in as a shared, nameless hierarchy for result members that have no real one: name,
 * caption and unique name are all the empty string, and no default member exists.
 * GviDsQueryResMember returns the single INSTANCE from getHierarchy.
 */
package rallemex.dorvefen.server.gvi.utils.dsquery;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.result.model.IResHierarchy;
import rallemex.dorvefen.olap.entity.result.model.IResMember;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class GviDsQueryMissingHierarchy implements IResHierarchy {
    public static final GviDsQueryMissingHierarchy INSTANCE = new GviDsQueryMissingHierarchy();

    /**
     * Private, so INSTANCE is the only instance of this class.
     */
    private GviDsQueryMissingHierarchy() {
    }

    @Override
    public String getCaption(Locale locale, OlapNameContext nameContext) {
        return "";
    }

    @Override
    public String getName(OlapNameContext nameContext) {
        return "";
    }

    @Override
    public String getUniqueName(OlapNameContext nameContext) {
        return "";
    }

    @Nullable
    @Override
    public IResMember getDefaultMember(@Nullable OlapMemberFilter filter) {
        return null;
    }
}
