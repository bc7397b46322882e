/*
 * Answers with a 404 and a one-sentence HTML body that names the missing resource. The name is
 * HTML-escaped before it goes into the page.
 */
package rallemex.dorvefen.ux.common.reply;

import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UxNotFoundReply extends UxReply {
    private final String resource;

    public UxNotFoundReply(String resource) {
        this.resource = resource;
    }

    @Override
    public void writeResponse(UxBabylonService babylon, HttpServletRequest request, HttpServletResponse response, UxApi version) throws IOException {
        // Status and header are set before the body is written, because they can no longer change
        // once output commits the response.
        response.setStatus(404);
        response.setHeader("Content-Type", "text/html; charset=utf-8");

        OutputStream out = response.getOutputStream();
        byte[] content = ("The resource [" + escapeHtml(resource) + "] is not available").getBytes(StandardCharsets.UTF_8);
        out.write(content);
        out.flush();
    }

    // The resource name comes from the request and is written into an HTML page.
    private static String escapeHtml(String text) {
        // String.valueOf turns a null name into "null", so the replace chain below cannot throw.
        String value = String.valueOf(text);
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again; "<" becomes "&lt;", not "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
