package rallemex.dorvefen.validation;

import rallemex.dorvefen.contextual.IOlapContextual;

/**
 * Validates one definition (CHILD) within its owner (PARENT); errors go to the context. A child
 * that is contextual is pushed as context for the errors it raises.
 */
public abstract class OlapValidator<CONTEXT extends OlapValidatorContext<?, ?, ?>, PARENT, CHILD> {

    /**
     * Only a contextual child is pushed, and the finally pops exactly that push even when
     * doValidate throws, so the parent's context is back on top afterwards.
     */
    public void validate(final CONTEXT context, final PARENT parent, final CHILD child) {
        final boolean contextual = child instanceof IOlapContextual;
        if (contextual) {
            context.pushContext((IOlapContextual) child);
        }
        try {
            doValidate(context, parent, child);
        } finally {
            if (contextual) {
                context.popContext();
            }
        }
    }

    protected abstract void doValidate(CONTEXT context, PARENT parent, CHILD child);
}
