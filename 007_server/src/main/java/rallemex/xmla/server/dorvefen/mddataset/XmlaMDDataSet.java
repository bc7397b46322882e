/*
 * Wraps a non-blank select-statement result as an XMLA multidimensional dataset. The constructor
 * builds the cell data, OLAP info and axes once, and the getters hand them out. Cell data is built
 * first because the OLAP info takes it to expose the cell properties, while the axes are built
 * straight from the result.
 */
package rallemex.xmla.server.dorvefen.mddataset;

import rallemex.common.lang.CdXmlaOptions;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.xmla.model.mddataset.IXmlaAxes;
import rallemex.xmla.model.mddataset.IXmlaCellData;
import rallemex.xmla.model.mddataset.IXmlaMDDataSet;
import rallemex.xmla.model.mddataset.IXmlaOlapInfo;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class XmlaMDDataSet implements IXmlaMDDataSet {

	private final XmlaCellData cellData;
	private final XmlaOlapInfo olapInfo;
	private final XmlaAxes     axes;

	public XmlaMDDataSet(final Locale locale,
						 final OlapNameContext nameContext,
						 final @Nullable CdXmlaOptions options,
						 final OlapResSelectStatementDataSet result) {
		// Blank results are rejected here, which is why isBlank can always answer false.
		if (result.isBlank()) {
			throw new RuntimeException("internal error : unexpected blank dataset"); //NON-NLS
		}

		this.cellData = new XmlaCellData(options, result);
		this.olapInfo = new XmlaOlapInfo(nameContext, result, this.cellData);
		this.axes = new XmlaAxes(locale, nameContext, result);
	}

	@Override
	public boolean isBlank() {
		return false;
	}

	@Override
	public IXmlaCellData getCellData() {
		return this.cellData;
	}

	@Override
	public IXmlaOlapInfo getOlapInfo() {
		return this.olapInfo;
	}

	@Override
	public IXmlaAxes getAxes() {
		return this.axes;
	}
}
