/*
 * REST form of a payload reply, holding version, status and the payload already turned into REST
 * format. Gson normally serializes it through its fields. When the payload is a writable MDX
 * script result, write streams it instead.
 */
package rallemex.dorvefen.ux.common.reply;

import rallemex.dorvefen.ux.UxRestReplyPayload;
import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.tidy.serialize.UxTidyExecuteMdxScriptWritableResult;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@SuppressWarnings("unused")
public class UxRestPayloadReply implements UxSerializable {
    private final String version;
    private final String status;
    private final UxRestReplyPayload payload;

    public UxRestPayloadReply(String version, String status, UxRestReplyPayload payload) {
        this.version = version;
        this.status = status;
        this.payload = payload;
    }

    /**
     * UxPayloadReply checks this before calling write and falls back to Gson when it is false.
     */
    public boolean isWritable() {
        return payload instanceof UxTidyExecuteMdxScriptWritableResult;
    }

    /**
     * Only valid when isWritable is true, because the payload cast fails for any other type. The
     * envelope written is fixed text with version 1 and status "ok"; the version and status fields
     * are not read.
     */
    public void write(OutputStream out) throws IOException {
        out.write("{\"version\":1,\"status\":\"ok\",\"payload\":".getBytes(StandardCharsets.UTF_8));
        ((UxTidyExecuteMdxScriptWritableResult) payload).write(out);
        out.write("}".getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
