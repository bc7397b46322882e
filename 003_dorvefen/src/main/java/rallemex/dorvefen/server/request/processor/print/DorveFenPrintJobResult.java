/*
 * Abstract outcome of a print job. It holds the job and an optional attachment name, leaving the
 * attachment content (as Serializable or as bytes) and the GVI response to subclasses. The
 * defaults report success: error code -1, a null error and isInError false, which subclasses that
 * represent failures override.
 */
package rallemex.dorvefen.server.request.processor.print;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.dorvefen.server.gvi.request.common.GviResponse;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public abstract class DorveFenPrintJobResult {
    private final DorveFenPrintJob job;
    @Nullable
    protected final String attachmentName;

    public DorveFenPrintJobResult(DorveFenPrintJob job, String attachmentName) {
        this.job = job;
        this.attachmentName = attachmentName;
    }

    protected DorveFenPrintJobResult(DorveFenPrintJob job) {
        this(job, null);
    }

    @Nullable
    public abstract Serializable getAttachmentContent();

    @Nullable
    public abstract byte[] getAttachmentContentEx();

    @Nullable
    public String getAttachmentName() {
        return attachmentName;
    }

    /**
     * -1 stands for no HTTP error code; subclasses that carry an error return a real status.
     */
    public int getHttpErrorCode() {
        return -1;
    }

    @Nullable
    public String getError() {
        // null if no error
        return null;
    }

    public boolean isInError() {
        return false;
    }

    public abstract GviResponse getResponse(DataSourceParameters parameters);
}
