/*
 * Empty abstract base that makes dimension builders table listeners.
 */
package rallemex.dorvefen.builder.model.builders.dimension;

import rallemex.dorvefen.builder.model.builders.OlapBuilderAbstractTableListener;

public abstract class BaseDimensionBuilder extends OlapBuilderAbstractTableListener {

}
