package rallemex.common.exception;

import rallemex.common.babylon.CdBabylonService;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * An error: a code, the parameters of its message and an optional location.
 */
public class CdError<L extends CdErrorLocation, C extends CdErrorCode> implements Serializable {
    private static final long serialVersionUID = -4517016011962981454L;

    @Nullable
    private L location;
    private final C code;
    private final Serializable[] params;

    public CdError(final C code, final Serializable... params) {
        this(null, code, params);
    }

    public CdError(@Nullable final L location, final C code, final Serializable... params) {
        this.location = location;
        this.code = code;
        // A null array becomes empty, so getParams and getFirstParam never see null.
        this.params = params != null ? params : new Serializable[0];
    }

    /**
     * Typed with the base location and code types, for callers that do not need the specific ones.
     */
    public static CdError<CdErrorLocation, CdErrorCode> create(final CdErrorCode code, final Serializable... params) {
        return new CdError<>(code, params);
    }

    public C getCode() {
        return code;
    }

    public Serializable[] getParams() {
        return params;
    }

    @Nullable
    public Serializable getFirstParam() {
        return params.length > 0 ? params[0] : null;
    }

    @Nullable
    public L getLocation() {
        return location;
    }

    public void setLocation(@Nullable final L location) {
        this.location = location;
    }

    public String asMessage(final CdBabylonService babylon) {
        // Only String parameters are translated, into a copy; params itself is left untouched.
        Serializable[] actualParams = params;
        if (code.isLocalizeParams()) {
            actualParams = new Serializable[params.length];
            for (int i = 0; i < params.length; i++) {
                actualParams[i] = params[i] instanceof String ? babylon.translate((String) params[i]) : params[i];
            }
        }
        // The runtime class of the code and its value select the message.
        return babylon.translate(code.getClass(), code.getValue(), actualParams);
    }

    /**
     * The message prefixed with its location, if any.
     */
    public String asFullMessage(final CdBabylonService babylon) {
        final String message = asMessage(babylon);
        return location != null ? "[" + location.asString(babylon) + "] " + message : message;
    }

    @Override
    public String toString() {
        // Untranslated: the code value, then the parameters, e.g. "CD_GENERAL_ERROR [boom]".
        return code.getValue() + (params.length > 0 ? " " + java.util.Arrays.toString(params) : "");
    }
}
