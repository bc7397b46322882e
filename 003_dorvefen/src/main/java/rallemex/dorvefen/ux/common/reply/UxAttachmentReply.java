package rallemex.dorvefen.ux.common.reply;

import rallemex.dorvefen.ux.admin.queries.utils.UxFileWrapper;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;

/**
 * A file sent as attachment; the file name defaults to the wrapped file's name.
 */
public class UxAttachmentReply extends UxReply {

    private final UxFileWrapper file;
    @Nullable
    private final String fileName;

    public UxAttachmentReply(UxFileWrapper file, @Nullable String fileName) {
        this.file = file;
        this.fileName = fileName;
    }

    @Override
    public void writeResponse(UxBabylonService babylon, HttpServletRequest request, HttpServletResponse response, UxApi api) throws IOException {
        // A null fileName falls back to the wrapped file's own name; the MIME type always comes
        // from the file.
        UxAttachmentExReply.writeAttachmentHeaders(response, fileName != null ? fileName : file.getName(), file.getMimeType());
        OutputStream out = response.getOutputStream();
        // Shares the header writer of UxAttachmentExReply, so quoting and encoding rules are
        // identical for both attachment kinds.
        file.write(out);
        out.flush();
    }
}
