/*
 * Base for writers that stream a stored result to an OutputStream. getInfo returns null unless a
 * subclass overrides it; when it does, getRequestId yields the info's request id as text, and
 * otherwise null.
 */
package rallemex.dorvefen.olap.eval.cache.result.store;

import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.Nullable;

public abstract class OlapResultStoreSerializer
{

    @Nullable
    public OlapResultStoreInformation getInfo()
    {
        return null;
    }

    @Nullable
    public String getRequestId()
    {
        OlapResultStoreInformation info = getInfo();

        if (info != null)
        {
            return String.valueOf(info.requestId);
        }

        return null;
    }

    public abstract boolean isLZ4();

    public abstract void write(OutputStream outputStream) throws IOException;
}
