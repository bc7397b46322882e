/*
 * Runs an optional test hook against the OLAP engine request context and answers with a string
 * info, "OK" or "KO". The hook lives in a static field, so whatever code assigns it decides what
 * every later request of this type runs. When the field is null, nothing runs and the reply is
 * "OK". The request passes authorization without any permission check.
 */
package rallemex.dorvefen.gwt.server.requesthandler.common;

import rallemex.dorvefen.gwt.base.shared.comm.request.GwtOlapEngineTestQuery;
import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;
import rallemex.dorvefen.gwt.base.shared.model.GwtStringInfo;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;

public class GwtOlapEngineTestQueryHandler extends GwtAbstractOlapEngineQueryHandler<GwtOlapEngineTestQuery, GwtInfo> {
    /**
     * Shared by every instance of this handler and read on each request; null means handleImpl
     * skips straight to "OK".
     */
    public static Test test;

    @Override
    protected AssertProcessor createAssertRequestAuthorizedProcessor() {
        // An empty processor, so any caller's request is accepted whatever its role permissions.
        return (requestContext, request, permissions) -> {
            // no permissions checking
        };
    }

    @Override
    protected GwtInfo handleImpl(DorveFenGwtServerRequestContext dorveFenServerRequestContext, GwtOlapEngineTestQuery serverRequest) {
        if (test != null) {
            try {
                test.run(dorveFenServerRequestContext.getOlapEngineRequestContext());
            } catch (Throwable ex) {
                OlapLoggers.GENERAL.error("[test] test error", ex);
                return new GwtStringInfo("KO");
            }
        }
        return new GwtStringInfo("OK");
    }

// static interface

    @FunctionalInterface
    public interface Test {
        /**
         * Declared to throw Exception so test code can throw checked exceptions, which handleImpl
         * catches.
         */
        void run(OlapEngineRequestContext requestContext) throws Exception;
    }
}
