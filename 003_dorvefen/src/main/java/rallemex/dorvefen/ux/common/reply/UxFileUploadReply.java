/*
 * Builds the small JSON reply sent back after a file upload and writes it straight to the servlet
 * output stream. A factory picks one of three shapes: plain success, success with an extra object,
 * or an error text. The constructors are private, so each instance carries either an error or an
 * extra object, never both. writeResponse checks extra first, then error, and otherwise falls back
 * to plain success.
 */
package rallemex.dorvefen.ux.common.reply;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.visualization.datasource.render.EscapeUtil;

import rallemex.dorvefen.ux.common.json.UxJsonUtils;
import rallemex.dorvefen.ux.common.validation.UxValidationMessage;
import rallemex.dorvefen.ux.common.validation.UxValidationResult;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;

public class UxFileUploadReply extends UxReply {

    /**
     * Null for every success reply; for an error reply it holds the text written under the "error"
     * key.
     */
    @Nullable
    private final String error;

    @Nullable
    private final Object extra;

    private UxFileUploadReply() {
        this(null);
    }

    private UxFileUploadReply(@Nullable String error) {
        this(error, null);
    }

    private UxFileUploadReply(@Nullable String error, @Nullable Object extra) {
        this.error = error;
        this.extra = extra;
    }

    public static UxFileUploadReply success() {
        return new UxFileUploadReply();
    }

    public static UxFileUploadReply success(@Nullable Object extra) {
        return new UxFileUploadReply(null, extra);
    }

    public static UxFileUploadReply error(String error) {
        return new UxFileUploadReply(error);
    }

    /**
     * Joins the messages with a newline between each pair and none at the end, so messages "a" and
     * "b" become "a\nb". An empty result gives "", which is still non-null, so the reply is an
     * error with an empty text.
     */
    public static UxFileUploadReply error(UxValidationResult errors) {
        StringBuilder error = new StringBuilder();
        List<UxValidationMessage> messages = errors.getMessages();

        for (int ii = 0; ii < messages.size(); ii++) {
            UxValidationMessage message = messages.get(ii);

            if (ii > 0) {
                error.append("\n");
            }

            error.append(message.getMessage());
        }

        return new UxFileUploadReply(error.toString());
    }

    @Override
    public void writeResponse(UxBabylonService babylon, HttpServletRequest request, HttpServletResponse response, UxApi api) throws IOException {
        String content;

        if (extra != null) {
            // Uses the shared Gson setup from UxJsonUtils so the extra object serializes like
            // other replies, for example {"success":true,"extra":{...}}; HashMap does not fix the
            // key order.
            GsonBuilder builder = UxJsonUtils.gson();
            Gson gson = builder.create();
            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            result.put("extra", extra);
            content = gson.toJson(result);
        } else if (error != null) {
            // The JSON is built by hand, so jsonEscape is what keeps quotes and the newlines from
            // joined validation messages from breaking the string literal.
            content = "{\"error\":\"" + EscapeUtil.jsonEscape(error) + "\"}";
        } else {
            content = "{\"success\":true}";
        }

        // No status or content type is set here, and the body is always encoded as UTF-8.
        byte[] contentB = content.getBytes(StandardCharsets.UTF_8);
        OutputStream out = response.getOutputStream();
        out.write(contentB);
        out.flush();
    }
}
