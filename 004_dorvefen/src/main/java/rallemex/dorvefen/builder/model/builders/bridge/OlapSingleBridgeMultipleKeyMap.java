package rallemex.dorvefen.builder.model.builders.bridge;

import rallemex.common.collection.CdComparableList;
import rallemex.common.collection.CdMultiColumnValue;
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
 * Bridge whose key spans several columns (CdMultiColumnValue keys); a key whose columns are all
 * null is not stored.
 */
public class OlapSingleBridgeMultipleKeyMap extends OlapSingleBridgeBaseMap<CdMultiColumnValue>
{
	public OlapSingleBridgeMultipleKeyMap( OlapSingleBridgeDef definition )
	{
		super( definition );
	}

	private OlapSingleBridgeMultipleKeyMap( OlapSingleBridgeDef definition, Map<CdMultiColumnValue, CdComparableList> map )
	{
		super( definition, map );
	}

	static OlapSingleBridgeMultipleKeyMap restore( M_RestoreContext context, DataInputStream in, OlapSingleBridgeDef definition ) throws IOException
	{
		return new OlapSingleBridgeMultipleKeyMap( definition, restoreMap( context, in ) );
	}

	@Override
	protected void doAddRow( IOlapBuilderTableRow row, List<IOlapBuilderDataColumnDef> keyCols, List<IOlapBuilderDataColumnDef> valCols )
	{
		Comparable[] keyValues = new Comparable[keyCols.size()];
		boolean allNull = true;

		for ( int idx = 0; idx < keyValues.length; idx++ )
		{
			keyValues[idx] = row.getJavaNativeDataValue( keyCols.get( idx ) );
			allNull &= keyValues[idx] == null;
		}

		// Only a key whose columns are all null is skipped. A partly null key is stored.
		if ( allNull )
			return;

		Comparable value = row.getJavaNativeDataValues( valCols );

		// A row whose value columns give null adds nothing.
		if ( value != null )
			addKeyVal( new CdMultiColumnValue( keyValues ), value );
	}

	@Override
	public Comparable getValues( OlapDimension keyDim, Comparable key, boolean isKeyValueAllNull ) throws OlapBuilderFactSolveRowError
	{
		// Going through Object is needed because Java rejects a direct pattern test from
		// Comparable to an array type. Both a raw Comparable[] and a CdMultiColumnValue are
		// accepted.
		CdMultiColumnValue lookupKey = ( ( Object ) key ) instanceof Comparable[] array ? new CdMultiColumnValue( array ) : ( CdMultiColumnValue ) key;

		CdComparableList values = lookupKey == null ? null : map.get( lookupKey );

		return OlapBridgeResolver.asValue( this, keyDim, key, values, isKeyValueAllNull );
	}

	@Override
	void commitDiff( OlapSingleBridgeBaseMap<CdMultiColumnValue> diffBridge )
	{
		// Values are added one by one, so a key already present keeps its values and gains the new
		// ones.
		diffBridge.map.forEach( ( key, values ) -> {
			for ( Object value : values )
				addKeyVal( key, ( Comparable ) value );
		} );
	}
}
