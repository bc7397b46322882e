/*
 * Builds a JSON response around a result table, with the overall sections in a fixed order and
 * each table section left to a subclass. renderJsonResponseS writes the envelope (version,
 * optional request id, status) and then calls renderJsonTable. renderJsonTable calls the
 * table-level hooks in order and places every comma separator itself, so subclasses write only
 * their own content. The single writer created in the constructor collects all output, and
 * asString returns everything written to it. withSlicer is consulted twice, in the table and in
 * the meta section, so both sections agree on whether slicer content appears.
 */
package rallemex.dorvefen.server.gvi.utils;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.StatusType;

import rallemex.common.exception.CdRuntimeException;
import rallemex.dorvefen.common.IOlapCancellingContext;

import java.io.UnsupportedEncodingException;

public abstract class GviDorveFenJsonHelper {
    public static final String ERROR_CODE = "ERROR_CODE";
    public static final String ERROR_DESCRIPTION = "ERROR_DESCRIPTION";

    protected final IOlapCancellingContext context;
    protected final DataSourceParameters dsParams;
    protected final GviJsonWriter writer;

    public GviDorveFenJsonHelper(IOlapCancellingContext context, DataSourceParameters dsParams) {
        this.context = context;
        this.dsParams = dsParams;
        this.writer = new GviJsonWriter();
    }

    /**
     * Returns the same text as renderJsonResponseS, encoded as UTF-8 bytes. The checked encoding
     * exception is rethrown unchecked, because every Java platform must support UTF-8.
     */
    public byte[] renderJsonResponse() {
        final String response = renderJsonResponseS();
        try {
            final byte[] json = response.getBytes("UTF-8");
            return json;
        } catch (UnsupportedEncodingException ex) {
            throw new CdRuntimeException("internal error: UTF-8 not supported");
        }
    }

    public String renderJsonResponseS() {
        writer.write("{");
        writer.write("version", "0.6");
        final String requestId = dsParams.getRequestId();
        // The request id pair, with its leading comma, is written only when the parameters carry
        // one. The status therefore follows the version directly when there is no id.
        if (requestId != null) writer.write(",").write("reqId", requestId);
        writer.write(",").write("status", StatusType.OK.lowerCaseString());
        writer.write(",").writeKey("table").write(":");
        renderJsonTable();
        writer.write("}");
        return writer.asString();
    }

    /**
     * The order is version, meta, axes, optional slicer, cells, query. Each separator is written
     * before the next section, so a subclass hook must not add its own leading or trailing comma.
     */
    private void renderJsonTable() {
        writer.write("{");
        renderJsonTableVersion();
        writer.write(",");
        renderJsonTableMeta();
        writer.write(",");
        renderJsonTableAxes();
        if (withSlicer()) {
            writer.write(",");
            renderJsonTableSlicer();
        }
        writer.write(",");
        renderJsonTableCells();
        writer.write(",");
        renderJsonTableQuery();
        writer.write("}");
    }

    public void renderJsonTableVersion() {
        writer.write("ic3", "1");
    }

    protected abstract String kind();

    protected abstract boolean withSlicer();

    /**
     * Writes the meta key and then opens an inner object, which holds the kind, the axis meta and,
     * when withSlicer is true, the slicer meta.
     */
    protected void renderJsonTableMeta() {
        writer.writeKey("meta").write(":{");
        writer.write("kind", kind());
        writer.write(",");
        renderJsonTableMetaAxes();
        if (withSlicer()) {
            writer.write(",");
            renderJsonTableMetaSlicer();
        }
        writer.write("}");
    }

    protected abstract void renderJsonTableMetaAxes();

    protected abstract void renderJsonTableMetaSlicer();

    protected abstract void renderJsonTableAxes();

    protected abstract void renderJsonTableSlicer();

    protected abstract void renderJsonTableCells();

    protected abstract void renderJsonTableQuery();
}
