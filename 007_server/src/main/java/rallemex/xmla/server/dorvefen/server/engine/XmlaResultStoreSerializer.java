/*
 * Adapts an XmlaResponse for storage in the result store: write streams the response content for
 * the stored caller into the given output stream, and isLZ4 always reports true.
 */
package rallemex.xmla.server.dorvefen.server.engine;

import rallemex.common.xmla.CdXmlaCaller;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreSerializer;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;

import java.io.IOException;
import java.io.OutputStream;

public class XmlaResultStoreSerializer extends OlapResultStoreSerializer {

    private final CdXmlaCaller caller;
    private final XmlaResponse response;

    public XmlaResultStoreSerializer(CdXmlaCaller caller, XmlaResponse response) {
        this.caller = caller;
        this.response = response;
    }

    public boolean isLZ4() {
        return true;
    }

    public void write(OutputStream out) throws IOException {
        // Content is emitted for the caller given at construction, not for a caller chosen at each
        // write.
        this.response.emitContent(this.caller, out, true);
    }
}
