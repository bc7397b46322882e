package rallemex.common.exception;

import rallemex.common.babylon.CdBabylonService;

import java.io.Serializable;
import java.util.Objects;

/**
 * An error code: its value is the key of the message in the resource bundle named after the class
 * of the code (or one of its super classes).
 */
public class CdErrorCode implements Serializable {
    private static final long serialVersionUID = 3329406093826718817L;

    private final boolean localizeParams;
    private final String value;

    protected CdErrorCode(final String value) {
        this(false, value);
    }

    /**
     * localizeParams is fixed at creation; subclasses choose it through this constructor.
     */
    protected CdErrorCode(final boolean localizeParams, final String value) {
        this.localizeParams = localizeParams;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * When true, the String parameters of the error are themselves tags to translate.
     */
    public boolean isLocalizeParams() {
        return localizeParams;
    }

    /**
     * A stable positive number derived from the value (e.g. the XMLA fault codes).
     */
    /**
     * The message of the code with these parameters.
     */
    public String asMessage(final CdBabylonService babylon, final Serializable... params) {
        // Builds a throwaway error without a location just to format the message.
        return new CdError<>(this, params).asMessage(babylon);
    }

    /**
     * Masks the int hash into 0..4294967295: a hash of -1 gives 4294967295; codes with equal
     * values share the number.
     */
    public long getNumericalValue() {
        return value.hashCode() & 0xFFFFFFFFL;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(value, ((CdErrorCode) o).value);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares values only among codes of the same class.
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
