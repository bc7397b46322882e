package rallemex.dorvefen.builder.model.builders.bridge;

import rallemex.common.collection.CdComparableList;
import rallemex.dorvefen.builder.model.builders.facts.OlapBuilderFactSolveRowError;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.cluster.master.backup.restore.M_RestoreContext;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Bridge whose key is a single column.
 */
public class OlapSingleBridgeSingleKeyMap extends OlapSingleBridgeBaseMap<Comparable>
{
	public OlapSingleBridgeSingleKeyMap( OlapSingleBridgeDef definition )
	{
		super( definition );
	}

	private OlapSingleBridgeSingleKeyMap( OlapSingleBridgeDef definition, Map<Comparable, CdComparableList> map )
	{
		super( definition, map );
	}

	static OlapSingleBridgeSingleKeyMap restore( M_RestoreContext context, DataInputStream in, OlapSingleBridgeDef definition ) throws IOException
	{
		return new OlapSingleBridgeSingleKeyMap( definition, restoreMap( context, in ) );
	}

	@Override
	protected void doAddRow( IOlapBuilderTableRow row, List<IOlapBuilderDataColumnDef> keyCols, List<IOlapBuilderDataColumnDef> valCols )
	{
		// Only the first key column is read. This map is created only for definitions with exactly
		// one key column.
		Comparable key = row.getJavaNativeDataValue( keyCols.get( 0 ) );

		// A row with a null key, or with a null value below, adds nothing.
		if ( key == null )
			return;

		Comparable value = row.getJavaNativeDataValues( valCols );

		if ( value != null )
			addKeyVal( key, value );
	}

	@Override
	public Comparable getValues( OlapDimension keyDim, Comparable key, boolean isKeyValueAllNull ) throws OlapBuilderFactSolveRowError
	{
		CdComparableList values = key == null ? null : map.get( key );

		return OlapBridgeResolver.asValue( this, keyDim, key, values, isKeyValueAllNull );
	}

	@Override
	void commitDiff( OlapSingleBridgeBaseMap<Comparable> diffBridge )
	{
		// Each diff value goes through addKeyVal, merging with any values already held for the
		// key.
		diffBridge.map.forEach( ( key, values ) -> {
			for ( Object value : values )
				addKeyVal( key, ( Comparable ) value );
		} );
	}
}
