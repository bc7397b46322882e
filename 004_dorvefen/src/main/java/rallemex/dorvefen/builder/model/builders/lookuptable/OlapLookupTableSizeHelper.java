package rallemex.dorvefen.builder.model.builders.lookuptable;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.system.CdVirtualMachine;

import java.util.Collection;
import java.util.Map;

/**
 * RAM estimate of lookup tables, from one sample row scaled by the row count.
 */
public abstract class OlapLookupTableSizeHelper
{
	public static long sizeOf( Collection<OlapLookupTable> tables )
	{
		long size = 0;

		for ( OlapLookupTable table : tables )
			size += sizeOf( table );

		return size;
	}

	public static long sizeOf( OlapLookupTable table )
	{
		long size = CdRamUsageEstimator.shallowSizeOf( table );

		Map<Comparable, Comparable[]> rows = table.getRows();

		// Only the first entry is measured and scaled by the row count. With 8-byte references,
		// 100 rows of 48 bytes give 100 * (48 + 16) = 6400, plus the table. An empty table gives
		// its shallow size only.
		for ( Map.Entry<Comparable, Comparable[]> entry : rows.entrySet() )
		{
			long rowSize = CdRamUsageEstimator.shallowSizeOf( entry.getKey() ) + CdRamUsageEstimator.shallowSizeOf( entry.getValue() );

			for ( Comparable value : entry.getValue() )
				rowSize += value == null ? 0 : CdRamUsageEstimator.shallowSizeOf( value );

			return size + ( rowSize + 2L * CdVirtualMachine.NUM_BYTES_OBJECT_REF ) * rows.size();
		}

		return size;
	}
}
