package rallemex.dorvefen.builder.errors;

import rallemex.dorvefen.contextual.IOlapContextual;

import org.jetbrains.annotations.Nullable;

/**
 * Runs one validation step within the given contexts: a failure is recorded by the error manager
 * (which throws it again when it stops on the first error) so the other steps still run.
 */
public final class OlapBuilderErrorManagerHelper {

    private OlapBuilderErrorManagerHelper() {
    }

    public static void performValidation(OlapBuilderErrorManager errorManager, Runnable validation, @Nullable IOlapContextual... contexts) {
        // Counts only the contexts really pushed (nulls are skipped), so the finally pops exactly
        // as many and leaves the manager's context stack as it found it.
        int pushed = 0;
        try {
            if (contexts != null) {
                for (IOlapContextual context : contexts) {
                    if (context != null) {
                        errorManager.pushContext(context);
                        pushed++;
                    }
                }
            }
            validation.run();
        } catch (RuntimeException ex) {
            errorManager.addException(ex);
        } finally {
            for (int ii = 0; ii < pushed; ii++) {
                errorManager.popContext();
            }
        }
    }
}
