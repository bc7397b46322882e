package rallemex.dorvefen.server.gvi.utils;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.ResponseStatus;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.render.JsonRenderer;

import rallemex.dorvefen.common.IOlapCancellingContext;

import org.jetbrains.annotations.Nullable;

/**
 * Renders a Google Visualization JSON(P) response; a request cancelled meanwhile is not rendered.
 */
public final class GviGoogleVizJsonRenderer {

    private GviGoogleVizJsonRenderer() {
    }

    public static CharSequence renderJsonResponse(IOlapCancellingContext context, DataSourceParameters dsParams,
                                                  ResponseStatus status, @Nullable DataTable table, boolean isJsonp) {
        context.assertNotCancelling("GVI JSON rendering");
        return JsonRenderer.renderJsonResponse(dsParams, status, table, isJsonp);
    }
}
