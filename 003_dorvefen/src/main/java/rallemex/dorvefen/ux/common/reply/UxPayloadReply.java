/*
 * Wraps a UxReplyPayload with version "1" and a status string to form the standard reply envelope.
 * The with* methods change the shared payload in place and return this, so calls can be chained
 * before the reply is written. Most queries about use cases, errors and schema status go straight
 * to the payload. writeResponse sets the content type for the api and then serializes one of two
 * objects: this reply for non-REST calls, or a UxRestPayloadReply built from
 * payload.toRestFormat() for REST calls. A REST payload that can stream itself skips Gson
 * entirely.
 */
package rallemex.dorvefen.ux.common.reply;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.builder.model.UxExtraNavigationTree;
import rallemex.dorvefen.ux.common.app.UxApp;
import rallemex.dorvefen.ux.common.json.UxJsonUtils;
import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;
import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayloadWarning;
import rallemex.dorvefen.ux.common.reply.payload.UxReplyStatus;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;

/**
 * The version, status and payload fields are read only by Gson reflection in writeReply, where
 * they become the JSON keys.
 */
@SuppressWarnings("unused")
public class UxPayloadReply extends UxReply implements UxSerializable {
    public static final String VERSION_ONE = "1";

    private final String version;
    private final String status;
    private final UxReplyPayload payload;

    public UxPayloadReply(UxReplyStatus status, UxReplyPayload payload) {
        // The status enum is stored as its lowercase string, so the JSON carries that text and not
        // the enum name.
        this(VERSION_ONE, status.lowerCaseString(), payload);
    }

    private UxPayloadReply(String version, String status, UxReplyPayload payload) {
        this.version = version;
        this.status = status;
        this.payload = payload;
    }

    @Override
    public boolean isMdxOnError() {
        return this.payload.isMdxOnError();
    }

    @Nullable
    @Override
    public OlapSchemaLifeCycleStatus extractSchemaLifeCycleStatus() {
        // A null payload yields null here instead of being dereferenced.
        return payload != null ? payload.extractSchemaLifeCycleStatus() : null;
    }

    public boolean hasUseCase() {
        return payload.hasUseCase();
    }

    @Nullable
    public UxUseCase currentUseCase() {
        return payload.currentUseCase();
    }

    public boolean isCurrentUseCaseWithSemanticLayerExtraNavigation() {
        return this.payload.isCurrentUseCaseWithSemanticLayerExtraNavigation();
    }

    public boolean isCurrentUseCaseWithMeasuresExtraNavigation() {
        return this.payload.isCurrentUseCaseWithMeasuresExtraNavigation();
    }

    public boolean isForSchemaDefRevisions() {
        return this.payload.isForSchemaDefRevisions();
    }

    /**
     * Changes the payload this reply holds rather than a copy, so every reference to the same
     * payload sees the apps; it returns this for chaining.
     */
    public UxPayloadReply withApps(List<UxApp> apps) {
        payload.attachApps(apps);
        return this;
    }

    public UxPayloadReply withWarning(@Nullable UxReplyPayloadWarning warning) {
        payload.attachWarning(warning);
        return this;
    }

    public UxPayloadReply withUseCases(@Nullable String appTitle, List<UxUseCase> useCases, @Nullable UxExtraNavigationTree extraNavigation) {
        payload.attachUseCases(appTitle, useCases, extraNavigation);
        return this;
    }

    public UxPayloadReply withUseCaseAdditionalInfo(String useCaseAdditionalInfo) {
        payload.attachUseCaseAdditionalInfo(useCaseAdditionalInfo);
        return this;
    }

    public UxPayloadReply withUseCase(UxUseCase useCase) {
        payload.attachUseCase(useCase);
        return this;
    }

    public UxPayloadReply withOOM(String info) {
        payload.attachOOM(info);
        return this;
    }

    @Override
    public void writeResponse(UxBabylonService babylon, HttpServletRequest request, HttpServletResponse response, UxApi api) throws IOException {
        // Headers go first because the body write through the output stream can commit the
        // response.
        writeHeaders(response, api);
        writeReply(babylon, response.getOutputStream(), api);
    }

    protected void writeHeaders(HttpServletResponse response, UxApi api) {
        // REST callers get application/json; every other api gets text/plain, even though both
        // bodies are JSON.
        if (api == UxApi.REST) {
            response.setContentType("application/json; charset=UTF-8");
        } else {
            response.setContentType("text/plain; charset=UTF-8");
        }
    }

    protected void writeReply(UxBabylonService babylon, OutputStream out, UxApi api) throws IOException {
        GsonBuilder builder = UxJsonUtils.gson();
        Object reply;

        if (api == UxApi.REST) {
            reply = new UxRestPayloadReply(version, status, payload.toRestFormat());
            // Skips a field named "cookies" only when UxReply itself declares it; fields with the
            // same name on other classes are still serialized.
            builder = builder.addSerializationExclusionStrategy(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    String name = f.getName();

                    if (name.equals("cookies")) {
                        Class<?> clazz = f.getDeclaringClass();
                        return UxReply.class.equals(clazz);
                    }

                    return false;
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            });
        } else {
            // For non-REST calls this object is serialized directly, so the JSON holds version,
            // status and the raw payload fields.
            reply = this;
        }

        // A writable REST payload streams its own JSON and returns early, which also bypasses the
        // special floating-point setting below.
        if (reply instanceof UxRestPayloadReply replyP) {
            if (replyP.isWritable()) {
                replyP.write(out);
                out.flush();
                return;
            }
        }

        // Gson rejects NaN and Infinity by default; this lets payloads that ask for it emit them
        // as-is.
        if (payload.serializeSpecialFloatingPointValues()) {
            builder = builder.serializeSpecialFloatingPointValues();
        }

        Gson gson = builder.create();
        String replyS = gson.toJson(reply);
        // CHARSET_ENCODING is the UTF-8 name declared on UxReply.
        byte[] replyB = replyS.getBytes(CHARSET_ENCODING);
        out.write(replyB);
        out.flush();
    }

    @Override
    public void release() {
        // Any failure while releasing the payload is swallowed, so cleanup never throws out of
        // release.
        try {
            this.payload.release();
        } catch (Exception ignored) {
        }
    }
}
