package rallemex.common.bean;

/**
 * A model that can set itself up as an empty (new) instance, e.g. before being edited in the UI.
 */
public interface IEmptyable<MODEL> {

    /**
     * Puts the fields in their new-instance state and returns the model.
     */
    MODEL setupForEmptyModel();
}
