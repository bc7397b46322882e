/*
 * Describes a result's metadata for XMLA. It reports one cube entry with the result's cube name
 * and last update, axes info built from the result, and the cell property list taken from the
 * XmlaCellData it shares with the dataset. Cube and cell info are new anonymous views on each call
 * that read this object's fields.
 */
package rallemex.xmla.server.dorvefen.mddataset;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.xmla.model.mddataset.IXmlaAxesInfo;
import rallemex.xmla.model.mddataset.IXmlaCellInfo;
import rallemex.xmla.model.mddataset.IXmlaCellProperty;
import rallemex.xmla.model.mddataset.IXmlaCube;
import rallemex.xmla.model.mddataset.IXmlaCubeInfo;
import rallemex.xmla.model.mddataset.IXmlaOlapInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class XmlaOlapInfo implements IXmlaOlapInfo {

	private final String      cubeName;
	private final Date        cubeLastUpdate;
	private final XmlaAxesInfo axesInfo;
	private final XmlaCellData cellData;

	public XmlaOlapInfo(final OlapNameContext nameContext,
						final OlapResSelectStatementDataSet result,
						final XmlaCellData cellData) {
		this.cellData = cellData;

		this.cubeName = result.getCubeName();
		this.cubeLastUpdate = result.getCubeLastUpdate();
		this.axesInfo = new XmlaAxesInfo(nameContext, result);
	}

	@Override
	public IXmlaCubeInfo getCubeInfo() {
		// Each call builds a fresh one-element list, so exactly one cube is ever reported.
		return new IXmlaCubeInfo() {
			@Override
			public List<IXmlaCube> getCubes() {
				final List<IXmlaCube> cubes = new ArrayList<>();

				cubes.add(new IXmlaCube() {
					@Override
					public String getName() {
						return XmlaOlapInfo.this.cubeName;
					}

					@Override
					public Date getLastUpdate() {
						return XmlaOlapInfo.this.cubeLastUpdate;
					}
				});

				return cubes;
			}
		};
	}

	@Override
	public IXmlaAxesInfo getAxesInfo() {
		return this.axesInfo;
	}

	@Override
	public IXmlaCellInfo getCellInfo() {
		// Delegates to the cell data passed to the constructor, so it lists the same properties
		// that object carries.
		return new IXmlaCellInfo() {
			@Override
			public List<? extends IXmlaCellProperty> getCellProperties() {
				return XmlaOlapInfo.this.cellData.getCellProperties();
			}
		};
	}
}
