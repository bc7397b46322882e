/*
 * Adapts an engine OlapException into the XMLA error shape, keeping the string code, the typed
 * error code and the exception message.
 */
package rallemex.xmla.server.dorvefen.mddataset;

import rallemex.common.exception.CdErrorCode;
import rallemex.dorvefen.exception.OlapException;
import rallemex.xmla.model.mddataset.IXmlaError;

import org.jetbrains.annotations.Nullable;

public class XmlaError implements IXmlaError {
    private final String     code;
    private final CdErrorCode errorCode;
    private final String     description;

    /**
     * The string code comes from the error code's getValue. The description is the exception
     * message and may be null; the serializer then substitutes "not-available".
     */
    public XmlaError(OlapException error) {
        this.code        = String.valueOf(error.getErrorCode().getValue());
        this.errorCode   = error.getErrorCode();
        this.description = error.getMessage();
    }

    @Override
    public String getCode() {
        return code;
    }

    public CdErrorCode getErrorCode() {
        return errorCode;
    }

    @Nullable
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Compares against the string code only; a null argument simply gives false.
     */
    public boolean isCausedBy(String code) {
        return getCode().equals(code);
    }
}
