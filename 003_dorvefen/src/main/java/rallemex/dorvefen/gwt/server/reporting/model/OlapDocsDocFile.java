package rallemex.dorvefen.gwt.server.reporting.model;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;
import rallemex.common.io.CdStringWriter;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorCode;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.tenants.OlapTenantUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * The content of a doc as read from the repository: its file name, MIME type and encoding, and
 * a source of its bytes. The content is either held in memory or read on demand from its source.
 */
public class OlapDocsDocFile {

    /**
     * Opens the content of the doc; each call returns a new stream that the caller closes.
     */
    @FunctionalInterface
    public interface Source {
        InputStream open() throws IOException;
    }

    private final String fileName;

    private final String mimeType;

    private final String encoding;

    /**
     * Not final because performRequireTenantCacheBusting replaces it with a source over the
     * rewritten bytes.
     */
    private Source source;

    public OlapDocsDocFile(String fileName, String mimeType, @Nullable String encoding, byte[] content) {
        // The lambda keeps the array itself, not a copy; each open gives a fresh stream over it,
        // so the content can be read any number of times.
        this(fileName, mimeType, encoding, () -> new ByteArrayInputStream(content));
    }

    public OlapDocsDocFile(String fileName, String mimeType, @Nullable String encoding, Source source) {
        this.fileName = fileName;
        this.mimeType = mimeType;
        // A null encoding falls back to the default charset, so getEncoding() never returns null.
        this.encoding = encoding != null ? encoding : OlapDocsDoc.DEFAULT_CHARSET;
        this.source = source;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getEncoding() {
        return encoding;
    }

    private Charset charset() {
        try {
            // Charset.forName throws unchecked exceptions for an unknown or malformed name;
            // decoding then uses the default charset instead of failing.
            return Charset.forName(encoding);
        } catch (RuntimeException ex) {
            return Charset.forName(OlapDocsDoc.DEFAULT_CHARSET);
        }
    }

    public InputStream getInputStream() throws OlapDocsErrorException {
        try {
            // Each call opens a new stream that the caller must close; an IOException becomes
            // DOC_FILE_IO_ERROR with the file name and message.
            return source.open();
        } catch (IOException ex) {
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.DOC_FILE_IO_ERROR, fileName, ex.getMessage());
        }
    }

    /**
     * Reads the whole content into memory, whatever its size.
     */
    public byte[] getContent() throws OlapDocsErrorException {
        try (InputStream in = getInputStream()) {
            return IOUtils.toByteArray(in);
        } catch (IOException ex) {
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.DOC_FILE_IO_ERROR, fileName, ex.getMessage());
        }
    }

    /**
     * The content decoded with the doc encoding, cut at maxSize characters (see
     * CdStringWriter.isMaxSizeExceeded()).
     */
    public CdStringWriter getContentAsString(int maxSize) throws OlapDocsErrorException {
        final CdStringWriter writer = new CdStringWriter(maxSize);
        try (InputStream in = getInputStream(); Reader reader = new InputStreamReader(in, charset())) {
            final char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, read);
                // The limit is checked only after a chunk is written, so the writer always gets
                // the whole last chunk of up to 8192 chars.
                if (writer.isMaxSizeExceeded()) {
                    break;
                }
            }
            return writer;
        } catch (IOException ex) {
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.DOC_FILE_IO_ERROR, fileName, ex.getMessage());
        }
    }

    /**
     * Line terminators are dropped; an empty content gives an empty list.
     */
    public List<String> getContentAsLines() throws OlapDocsErrorException {
        final List<String> lines = new ArrayList<>();
        try (InputStream in = getInputStream(); BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            return lines;
        } catch (IOException ex) {
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.DOC_FILE_IO_ERROR, fileName, ex.getMessage());
        }
    }

    /**
     * When the entity was flagged for a tenant cache busting (dashboards application files served
     * to a tenant user), the content is rewritten so that the cached assets differ per tenant;
     * files outside the dashboards set are left untouched.
     */
    public void performRequireTenantCacheBusting(OlapDocsEntity entity) throws OlapDocsErrorException {
        final String tenant = entity.getRequireTenantCacheBusting();
        // No tenant flag: the source is left as it is.
        if (tenant == null) {
            return;
        }
        try (InputStream in = getInputStream()) {
            final InputStream fixed = OlapTenantUtils.fixDashboardsFile(tenant, fileName, in);
            // Null means this file is not rewritten for tenants, and the source stays unchanged.
            if (fixed != null) {
                // Read fully inside the try, while the original stream is still open; the try
                // closes it afterwards.
                final byte[] content = IOUtils.toByteArray(fixed);
                // Later reads return the rewritten bytes; a second call runs the rewrite on these
                // bytes, not on the original ones.
                this.source = () -> new ByteArrayInputStream(content);
            }
        } catch (IOException ex) {
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.DOC_FILE_IO_ERROR, fileName, ex.getMessage());
        }
    }

    public void dispose() {
        // the streams opened are closed by their callers: nothing else is held
    }

    @Override
    public String toString() {
        return fileName + " [" + mimeType + "]";
    }
}
