package rallemex.dorvefen.common;

import rallemex.dorvefen.request.OlapServerCancelledRequestException;

/**
 * Lets long running work check whether its request is being cancelled.
 */
public interface IOlapCancellingContext {

    /**
     * Never cancelling.
     */
    IOlapCancellingContext NOP = new IOlapCancellingContext() {
        @Override
        public boolean isCancelling() {
            return false;
        }

        // Never cancelling, so this never throws.
        @Override
        public void assertNotCancelling(String message) {
        }
    };

    boolean isCancelling();

    /**
     * Throws an OlapServerCancelledRequestException when cancelling.
     */
    default void assertNotCancelling(String message) {
        // The message becomes the exception's message.
        if (isCancelling()) {
            throw new OlapServerCancelledRequestException(message);
        }
    }
}
