/*
 * Base for the GVI replies, holding the data-source parameters of a request that must ask for JSON
 * or JSONP output. Subclasses write either a full servlet response through writeResponse or, when
 * inside a batch, only their JSON body through writeResponseBodyForRequestBatch. A response can
 * carry optional info attached after it is built, and release lets a subclass free held resources
 * once the reply is done.
 */
package rallemex.dorvefen.server.gvi.request.common;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.OutputType;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.babylon.OlapBabylonService;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;

public abstract class GviResponse {

    protected final DataSourceParameters dsParams;
    /**
     * Volatile so that info attached from one thread is seen by the thread that writes the
     * response; it may be null.
     */
    @Nullable
    protected volatile GviResponseInfo info;

    public GviResponse(DataSourceParameters dsParams) {
        OutputType outputType = dsParams.getOutputType();
        // Any other output type, such as CSV or HTML, is refused with an exception during
        // construction, so every response instance is JSON or JSONP.
        if (outputType != OutputType.JSON && outputType != OutputType.JSONP) {
            throw new CdShouldNotBeHereProgrammingException("internal error: unexpected data-source output type '"
                    + outputType + "'");
        }
        this.dsParams = dsParams;
    }

    public boolean isMdxOnError() {
        return false;
    }

    public abstract String getFriendlyType();

    public boolean isJsonP() {
        OutputType outputType = dsParams.getOutputType();
        return outputType.equals(OutputType.JSONP);
    }

    public String getCharsetEncoding() {
        // Every response encodes text in UTF-8 unless a subclass overrides this.
        return "UTF-8";
    }

    public void attachInfo(@Nullable GviResponseInfo info) {
        this.info = info;
    }

    public abstract void writeResponse(HttpServletRequest request, HttpServletResponse response, OlapBabylonService babylon) throws IOException;

    public abstract void writeResponseBodyForRequestBatch(OutputStream out, OlapBabylonService babylon) throws IOException;

    public void release() {
        // do nothing by default
    }
}
