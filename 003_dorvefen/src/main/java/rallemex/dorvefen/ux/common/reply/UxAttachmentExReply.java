package rallemex.dorvefen.ux.common.reply;

import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A file attachment whose content is streamed to the response when the reply is written.
 */
public class UxAttachmentExReply extends UxReply {

    /**
     * Called only when the response is written, so the content is produced straight into the
     * response stream.
     */
    @FunctionalInterface
    public interface Content {
        void write(OutputStream out) throws IOException;
    }

    private final String fileName;
    private final String mimeType;
    private final Content content;

    public UxAttachmentExReply(String fileName, String mimeType, Content content) {
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.content = content;
    }

    @Override
    public void writeResponse(UxBabylonService babylon, HttpServletRequest request, HttpServletResponse response, UxApi api) throws IOException {
        // Headers go first: once the body starts being written, the response may be committed and
        // later headers are lost.
        writeAttachmentHeaders(response, fileName, mimeType);
        OutputStream out = response.getOutputStream();
        content.write(out);
        out.flush();
    }

    static void writeAttachmentHeaders(HttpServletResponse response, String fileName, String mimeType) {
        response.setContentType(mimeType);
        // URLEncoder does form encoding, turning spaces into '+', which filename* does not decode;
        // e.g. "my file.csv" becomes "my%20file.csv".
        String encoded = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
        // Quotes are dropped from the plain filename so they cannot end the quoted string;
        // filename* carries the exact UTF-8 name.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName.replace("\"", "") + "\"; filename*=UTF-8''" + encoded);
    }
}
