package rallemex.common.exception;

import rallemex.common.babylon.CdBabylonService;

import java.io.Serializable;

/**
 * Where an error happened (a file, a position in an MDX text, ...).
 */
public interface CdErrorLocation extends Serializable {

    /**
     * The text put between brackets before the message by asFullMessage.
     */
    String asString(CdBabylonService babylon);

    /**
     * The line number (1 based) or -1 when unknown.
     */
    default int lineNumber() {
        return -1;
    }
}
