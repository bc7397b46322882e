package rallemex.dorvefen.olap.goodies.incrload;

import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;

/**
 * The unresolved rows of a many-to-many definition.
 */
public class IncrLoadUnresolvedRowsM2Ms extends IncrLoadUnresolvedRows {

	/**
	 * The name passed is the many-to-many's name.
	 */
	public IncrLoadUnresolvedRowsM2Ms(String m2mName, IOlapBuilderTabularDataDef tabularData) {
		super(m2mName, tabularData);
	}
}
