package rallemex.dorvefen.builder.model.impl.view.javasimple;

import rallemex.dorvefen.pub.view.IOlapColumnDef;
import rallemex.dorvefen.pub.view.IOlapReadOnlyDataRow;

import java.util.Map;

/**
 * Implemented by the class generated from the user code of a simple JAVA view: the value of one
 * view column for the current row of the main table.
 */
public interface OlapBuilderSimpleJavaAccessor
{
	/**
	 * The declaration of getValue as written in the generated class (the user code is its body).
	 */
	static String getAsString()
	{
		// Must keep the same signature as getValue below; Map is written with its package but the
		// other types are not, so the generated class must import them.
		return "Comparable getValue( IOlapReadOnlyDataRow row, IOlapColumnDef columnDef, java.util.Map cache ) throws Exception";
	}

	Comparable getValue( IOlapReadOnlyDataRow row, IOlapColumnDef columnDef, Map cache ) throws Exception;
}
