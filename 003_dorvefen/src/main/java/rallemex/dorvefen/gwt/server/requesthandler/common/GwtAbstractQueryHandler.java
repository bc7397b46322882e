package rallemex.dorvefen.gwt.server.requesthandler.common;

import rallemex.common.exception.CdError;
import rallemex.common.exception.CdErrorLocation;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationRuntimeException;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.gwt.base.shared.comm.request.GwtQuery;
import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;
import rallemex.dorvefen.gwt.base.shared.model.mdx.GwtMdxQueryRange;
import rallemex.dorvefen.gwt.base.shared.model.validation.GwtValidationResult;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtSchemaLoadStatus;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLoadStatus;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Checks the application permissions of the user before handling the query.
 */
public abstract class GwtAbstractQueryHandler<REQUEST extends GwtQuery<REPLY>, REPLY extends GwtInfo> implements GwtQueryHandler<REQUEST, REPLY> {

    protected static final Logger LOGGER = OlapLoggers.GWT_REQUEST;

    /**
     * Throws when the user (application permissions) may not run the request.
     */
    public interface AssertProcessor<REQUEST> {

        /**
         * Throws to deny the request; returning normally lets it run.
         */
        void assertRequestAuthorized(DorveFenServerRequestContext requestContext, REQUEST request, OlapRoleApplicationPermissions permissions) throws OlapRoleAuthorizationException;
    }

    @Override
    public REPLY handle(DorveFenGwtServerRequestContext requestContext, REQUEST request) {
        // Always runs before handleImpl, so a denied request never reaches it.
        assertRequestAuthorized(requestContext, request);
        return handleImpl(requestContext, request);
    }

    /**
     * The processor is a raw type, hence the unchecked call with the typed request.
     */
    @SuppressWarnings("unchecked")
    protected void assertRequestAuthorized(DorveFenGwtServerRequestContext requestContext, REQUEST request) {
        final OlapRoleApplicationPermissions permissions = requestContext.getOlapEngineRequestContext().getApplicationPermissions();
        try {
            createAssertRequestAuthorizedProcessor().assertRequestAuthorized(requestContext, request, permissions);
        } catch (OlapRoleAuthorizationException ex) {
            // Rethrown unchecked because handle declares no checked exceptions; only the message
            // is carried over.
            throw new OlapRoleAuthorizationRuntimeException(ex.getMessage());
        }
    }

    protected abstract AssertProcessor createAssertRequestAuthorizedProcessor();

    protected abstract REPLY handleImpl(DorveFenGwtServerRequestContext requestContext, REQUEST request);

    /**
     * The range of the MDX an error is located at (if known) for the editor to highlight it.
     */
    @Nullable
    protected static GwtMdxQueryRange createMdxRange(@Nullable CdErrorLocation location) {
        // Only range locations can be highlighted; any other location, or null, gives null.
        if (location instanceof OlapInstrLocationRange) {
            final OlapInstrLocationRange range = (OlapInstrLocationRange) location;
            return new GwtMdxQueryRange(range.mdxHash(), range.from(), range.to(), range.lineNumber());
        }
        return null;
    }

    /**
     * One message per error, in the same order, rendered through the request's babylon service.
     */
    protected GwtValidationResult setupValidationModel(DorveFenServerRequestContext requestContext, List<? extends CdError> errors) {
        final OlapBabylonService babylon = requestContext.getBabylonService();
        final List<String> messages = new ArrayList<>();
        for (CdError error : errors) {
            messages.add(error.asMessage(babylon));
        }
        return new GwtValidationResult(messages);
    }

    /**
     * The status of a schema after a life-cycle command as shown by the user interfaces.
     */
    protected static GwtSchemaLoadStatus createUiStatus(OlapSchemaLoadStatus status) {
        // Maps by constant name, so each load status needs a GwtSchemaLoadStatus constant of the
        // same name. Otherwise valueOf throws IllegalArgumentException.
        return GwtSchemaLoadStatus.valueOf(status.name());
    }
}
