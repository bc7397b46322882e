/*
 * Writes a single-table GVI reply as plain text in the response's charset, leaving the body bytes
 * to subclasses. writeResponse notes whether the request carries an X-STREAM header, optionally
 * logs a rendered copy of the body, and then writes the content-type header followed by the body.
 * When GVI_RESPONSE debug logging is on, doWriteResponseBody runs twice per request, once into
 * memory and once to the client, so subclasses must be able to render the same body more than
 * once.
 */
package rallemex.dorvefen.server.gvi.request.common;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class GviRegularResponse extends GviResponse {

    /**
     * Set on each writeResponse call from the presence of the X-STREAM header, whatever its value,
     * for subclasses to read while they write.
     */
    protected boolean isStream;

    public GviRegularResponse(DataSourceParameters dsParams) {
        super(dsParams);
    }

    @Override
    public void writeResponse(HttpServletRequest request, HttpServletResponse response, OlapBabylonService babylon) throws IOException {
        isStream = request.getHeader("X-STREAM") != null;

        if (OlapLoggers.GVI_RESPONSE.isDebugEnabled()) {
            // The logged copy is rendered with the ENGLISH service, not the request's, so its text
            // can differ from what the client receives.
            doWriteResponseDebug(OlapBabylonService.ENGLISH);
        }
        doWriteResponse(request, response, babylon);
    }

    protected void doWriteResponseDebug(OlapBabylonService babylon) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            doWriteResponseBody(out, babylon);
            out.flush();

            // Decoded with the same charset that the body was encoded in, so the logged text
            // matches the bytes.
            String debug = new String(out.toByteArray(), getCharsetEncoding());
            if (OlapLoggers.GVI_RESPONSE.isDebugEnabled()) {
                OlapLoggers.GVI_RESPONSE.debug("GVI response : " + debug);
            }
        } catch (IOException ignored) {
            // A failed debug render is only logged, and the real response is still written.
            OlapLoggers.GVI_RESPONSE.warn("Could not write debug response", ignored);
        }
    }

    protected void doWriteResponse(HttpServletRequest request, HttpServletResponse response, OlapBabylonService babylon) throws IOException {
        // The header must be set before the output stream is fetched and written, since a servlet
        // container ignores content-type changes once the response is committed.
        doWriteResponseHeader(response);

        OutputStream out = response.getOutputStream();
        doWriteResponseBody(out, babylon);
        out.flush();
    }

    protected void doWriteResponseHeader(HttpServletResponse response) {
        response.setContentType("text/plain; charset=" + getCharsetEncoding());
    }

    protected abstract void doWriteResponseBody(OutputStream out, OlapBabylonService babylon) throws IOException;
}
