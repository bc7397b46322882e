/*
 * Converts one cell value, given its column index, into an output cell; it may return null and
 * throws GviClassCastException when conversion fails.
 */
package rallemex.dorvefen.server.gvi.utils;

import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.server.gvi.request.common.errors.GviClassCastException;

import org.jetbrains.annotations.Nullable;

interface GviGoogleVizConverter<OUT> {

    @Nullable
    OUT convert(int columnIndex, OlapScalarEntity value) throws GviClassCastException;
}
