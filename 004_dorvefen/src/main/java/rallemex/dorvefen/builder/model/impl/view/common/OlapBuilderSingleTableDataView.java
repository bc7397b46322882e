package rallemex.dorvefen.builder.model.impl.view.common;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

import org.jetbrains.annotations.Nullable;

/**
 * A single table view referencing its underlying tabular data by id (XML attribute tableId).
 */
@XmlAccessorType( XmlAccessType.FIELD )
public abstract class OlapBuilderSingleTableDataView<VIEW extends OlapBuilderSingleTableDataView, LOGIC extends OlapBuilderSingleTableDataViewLogic>
	extends OlapBuilderBaseSingleTableDataView<VIEW, LOGIC>
{
	/**
	 * Null when the attribute is missing from the XML; getTableId then returns null and no
	 * underlying is resolved by id.
	 */
	@XmlAttribute( name = "tableId" )
	@Nullable
	private String tableId;

	@Override
	@Nullable
	public String getTableId()
	{
		return tableId;
	}

	public void setTableId( @Nullable String tableId )
	{
		this.tableId = tableId;
	}
}
