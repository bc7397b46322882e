package rallemex.dorvefen.gwt.base.shared.model;

import java.io.Serializable;

/**
 * Payload of a GWT reply.
 */
public interface GwtInfo extends Serializable {
}
