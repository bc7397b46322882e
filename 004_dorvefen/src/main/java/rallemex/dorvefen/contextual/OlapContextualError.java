package rallemex.dorvefen.contextual;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.exception.CdError;
import rallemex.common.exception.CdErrorLocation;
import rallemex.dorvefen.exception.OlapErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * An error reported while processing a definition: besides its code and parameters it keeps the
 * path of the definitions (outermost first) and the property it was found in.
 */
public class OlapContextualError extends CdError<CdErrorLocation, OlapErrorCode> {
    private static final long serialVersionUID = 6135380683722935213L;

    /**
     * Empty until set, never null, so messages can test isEmpty.
     */
    private List<String> contexts = Collections.emptyList();

    @Nullable
    private String property;

    public OlapContextualError(final OlapErrorCode code, final Serializable... params) {
        this(null, code, params);
    }

    public OlapContextualError(@Nullable final CdErrorLocation location, final OlapErrorCode code, final Serializable... params) {
        super(location, code, params);
    }

    public List<String> getContexts() {
        return contexts;
    }

    public void setContexts(final List<String> contexts) {
        // Copied because the caller's list may change; null throws NullPointerException.
        this.contexts = new ArrayList<>(contexts);
    }

    @Nullable
    public String getProperty() {
        return property;
    }

    public void setProperty(@Nullable final String property) {
        this.property = property;
    }

    /**
     * The message prefixed with the context path, the property and the location when known,
     * e.g. "Sales / Time (year) : message".
     */
    @Override
    public String asFullMessage(final CdBabylonService babylon) {
        final StringBuilder sb = new StringBuilder();
        if (!contexts.isEmpty()) {
            sb.append(String.join(" / ", contexts));
        }
        if (property != null) {
            // The space is added only after a path, e.g. "Sales (measure)" but "(measure)" alone.
            sb.append(sb.length() > 0 ? " " : "").append('(').append(property).append(')');
        }
        // The separator is added only after a prefix, so an error without one keeps its plain
        // message.
        if (sb.length() > 0) {
            sb.append(" : ");
        }
        return sb.append(super.asFullMessage(babylon)).toString();
    }

    @Override
    public String toString() {
        // Unlike asFullMessage, neither the property nor the location is shown here.
        return (contexts.isEmpty() ? "" : String.join(" / ", contexts) + " : ") + super.toString();
    }
}
