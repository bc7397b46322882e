/*
 * Shared placeholder level for result members that have no real level: empty name, caption and
 * unique name, and depth 0. GviDsQueryResMember hands out the single INSTANCE from getLevel, and
 * the private constructor stops any other instance from being made.
 */
package rallemex.dorvefen.server.gvi.utils.dsquery;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.result.model.IResLevel;

import java.util.Locale;

public class GviDsQueryMissingLevel implements IResLevel {
    public static final GviDsQueryMissingLevel INSTANCE = new GviDsQueryMissingLevel();

    private GviDsQueryMissingLevel() {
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

    @Override
    public int getDepth() {
        return 0;
    }
}
