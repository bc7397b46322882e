/*
 * One cell of a query result, holding a single scalar value. It never reports an error, and it is
 * empty exactly when that value is MDX null. GviDsQueryResCellData creates one on each getCell
 * call.
 */
package rallemex.dorvefen.server.gvi.utils.dsquery;

import rallemex.dorvefen.exception.OlapException;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperty;
import rallemex.dorvefen.olap.entity.result.model.IResCell;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import org.jetbrains.annotations.Nullable;

public class GviDsQueryResCell implements IResCell {
    private final int ordinal;
    private final OlapScalarEntity value;

    public GviDsQueryResCell(int ordinal, OlapScalarEntity value) {
        this.ordinal = ordinal;
        this.value = value;
    }

    @Override
    public boolean isOnError() {
        return false;
    }

    @Nullable
    @Override
    public OlapException getException() {
        return null;
    }

    @Override
    public boolean isEmpty() {
        return this.value.isMdxNull();
    }

    @Nullable
    @Override
    public OlapScalarEntity getRequestPropertyValue(OlapCellProperty property) {
        return this.value;
    }
}
