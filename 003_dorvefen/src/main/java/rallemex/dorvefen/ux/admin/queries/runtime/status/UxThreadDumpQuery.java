/*
 * Produces a plain-text thread dump of the running JVM and returns it as the attachment
 * thread-dump.txt. Text goes into an in-memory buffer: first a deadlock section, only when
 * deadlocked threads exist, then every live thread, ending with a "__" marker line.
 */
package rallemex.dorvefen.ux.admin.queries.runtime.status;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.queries.utils.UxFileWrapper;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxAttachmentReply;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

public class UxThreadDumpQuery extends UxAdminQuery {

    protected UxThreadDumpQuery(UxQueryMeta meta, OlapRequestId requestId) {
        super(meta, requestId);
    }

    @Override
    protected UxReply executeQuery(UxQueryContext queryContext) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bytes);

        ThreadMXBean bean = ManagementFactory.getThreadMXBean();

        // deadlocks
        long[] ids = bean.findDeadlockedThreads();
        // findDeadlockedThreads returns null when no thread is deadlocked, so both null and an
        // empty array skip this section.
        if (ids != null && ids.length > 0) {
            out.println("-------------------------------------------------------------------------------------");
            out.println("deadlock(s)");
            out.println("-------------------------------------------------------------------------------------");
            out.println();
            
            for (long id : ids) {
                // The single-id lookup carries no stack frames; these threads' stacks appear again
                // in the full dump below.
                ThreadInfo info = bean.getThreadInfo(id);
                out.print(info.toString());
            }
            out.println();
        }

        // all threads
        out.println("-------------------------------------------------------------------------------------");
        out.println("full thread dump");
        out.println("-------------------------------------------------------------------------------------");
        out.println();

        // Both flags request the monitors and ownable synchronizers each thread holds, which lets
        // a reader match deadlocked threads to their locks.
        ThreadInfo[] infos = bean.dumpAllThreads(true, true);
        for (ThreadInfo info : infos) {
            out.print(info.toString());
        }
        out.println();
        out.println("__");
        out.println();

        // Flushing and closing before reading the buffer ensures no printed text is still held in
        // the PrintStream.
        out.flush();
        out.close();

        UxFileWrapper wrapper = UxFileWrapper.forBinary("thread-dump.txt", bytes.toByteArray(), "text/plain");
        return new UxAttachmentReply(wrapper, null);
    }

}
