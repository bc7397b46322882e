/*
 * Abstract base for every reply the UX layer can return; each subclass writes its own status,
 * headers and body to the servlet response. Most static factories wrap a payload in a
 * UxPayloadReply: OK for actions, messages and plain payloads, and ERROR for validation failures
 * and CdError values. The hooks isMdxOnError, extractSchemaLifeCycleStatus and release have
 * neutral defaults that UxPayloadReply overrides by asking its payload. The CdError factories
 * chain down through context adapters to a single builder.
 */
package rallemex.dorvefen.ux.common.reply;

import rallemex.common.exception.CdError;
import rallemex.common.exception.CdErrorCode;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.ux.UxActionResult;
import rallemex.dorvefen.ux.UxResultDockName;
import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.common.action.UxActionContinuation;
import rallemex.dorvefen.ux.common.action.UxActionResultReplyPayload;
import rallemex.dorvefen.ux.common.action.UxActionStatus;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;
import rallemex.dorvefen.ux.common.reply.payload.UxReplyStatus;
import rallemex.dorvefen.ux.common.validation.UxValidationResult;
import rallemex.dorvefen.ux.common.validation.UxValidationSynopsis;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestContext;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;

public abstract class UxReply {
    /**
     * Charset name that UxPayloadReply uses when it encodes the serialized reply to bytes.
     */
    public static final String CHARSET_ENCODING = "UTF-8";

    protected UxReply() {
    }

    public boolean isMdxOnError() {
        return false;
    }

    @Nullable
    public OlapSchemaLifeCycleStatus extractSchemaLifeCycleStatus() {
        return null;
    }

    /**
     * The api argument lets a subclass choose its format; UxPayloadReply switches between REST
     * JSON and its own field layout.
     */
    public abstract void writeResponse(UxBabylonService babylon, HttpServletRequest request, HttpServletResponse response, UxApi api) throws IOException;

    ///
    /// Common construction methods
    ///
    public static UxReply actionStatus(UxActionStatus status) {
        // Only the status goes into the action payload; the other two arguments are null.
        return success(new UxActionResultReplyPayload(status, null, null));
    }

    public static UxReply actionSuccess() {
        return UxReply.actionSuccess((UxActionResult) null);
    }

    public static UxReply actionSuccess(@Nullable Map<String, UxSerializable> extra) {
        return UxReply.actionSuccess(null, extra, null, null);
    }

    public static UxReply actionSuccess(@Nullable UxActionContinuation continuation) {
        return UxReply.actionSuccess(null, null, null, continuation);
    }

    public static UxReply actionSuccess(@Nullable Map<String, UxSerializable> extra, @Nullable UxActionResult result) {
        return UxReply.actionSuccess(result, extra, null, null);
    }

    public static UxReply actionSuccess(@Nullable UxActionResult result) {
        return UxReply.actionSuccess(result, null, null, null);
    }

    public static UxReply actionSuccess(@Nullable UxActionResult result, @Nullable UxResultDockName dockName) {
        return UxReply.actionSuccess(result, null, dockName, null);
    }

    public static UxReply actionSuccess(@Nullable UxActionResult result, @Nullable UxActionContinuation continuation) {
        return UxReply.actionSuccess(result, null, null, continuation);
    }

    /**
     * Every actionSuccess overload ends here. The dock name is written onto the caller's result
     * object, and it is dropped when there is no result.
     */
    public static UxReply actionSuccess(@Nullable UxActionResult result, @Nullable Map<String, UxSerializable> extra, @Nullable UxResultDockName dockName, @Nullable UxActionContinuation continuation) {
        if (result != null) {
            result.setDockName(dockName);
        }

        return success(new UxActionResultReplyPayload(result, extra, continuation));
    }

    public static UxReply success(UxReplyPayload payload) {
        return new UxPayloadReply(UxReplyStatus.OK, payload);
    }

    public static UxReply message(UxQueryContext context, String message) {
        UxBabylonService babylon = context.getUxBabylonService();
        // The text is translated through the request's babylon service before it goes into the
        // payload.
        return success(new UxMessageReplyPayload(babylon.translate(message)));
    }

    public static UxReply validationErrors(UxValidationResult errors) {
        return new UxPayloadReply(UxReplyStatus.ERROR, new UxValidationPayload(errors));
    }

    public static UxReply validationErrors(UxValidationResult errors, UxValidationSynopsis synopsis, UxResultDockName dockName) {
        // The synopsis and dock name are attached to the validation result before it is wrapped,
        // so both serialize with the errors.
        return new UxPayloadReply(UxReplyStatus.ERROR, new UxValidationPayload(errors.withSynopsis(synopsis).withDockName(dockName)));
    }

    public static UxReply error(UxQueryContext context, CdError<?, ?> error) {
        // Converts the query context to a server request context, then passes
        // context::getBabylonService as the provider, so the service is not fetched until the
        // four-argument overload calls service().
        return UxReply.error(context.asServerRequestContext(), error);
    }

    public static UxReply error(UxServerRequestContext context, CdError<?, ?> error) {
        return UxReply.error(context::getBabylonService, error);
    }

    public static UxReply error(UxOlapBabylonService provider, CdError<?, ?> error) {
        return UxReply.error(provider, error, null);
    }

    public static UxReply error(UxOlapBabylonService provider, CdError<?, ?> error, @Nullable String detailedInformation) {
        OlapBabylonService babylon = provider.service();
        CdErrorCode code = error.getCode();
        // The message is rendered through the babylon service, while the numeric code value is
        // kept as a separate payload field.
        String message = error.asMessage(babylon);

        return new UxPayloadReply(UxReplyStatus.ERROR, new UxErrorReplyPayload(code.getValue(), message, detailedInformation));
    }

    public static UxReply error(String message) {
        // A plain-message error carries no code and no detailed information.
        return new UxPayloadReply(UxReplyStatus.ERROR, new UxErrorReplyPayload(null, message, null));
    }

    /**
     * No-op by default; UxPayloadReply overrides it to free its payload.
     */
    public void release() {
    }
}
