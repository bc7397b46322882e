package rallemex.dorvefen.builder.datasource.facts;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderManyToManyFactsDef;
import rallemex.dorvefen.cluster.master.backup.restore.M_RestoreContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Use of a many-to-many by a facts: the facts dimensions it is keyed on (from) and the dimensions
 * it resolves (to).
 */
public class OlapBuilderM2MDef
{
	private final IOlapBuilderManyToManyFactsDef m2m;

	private final Set<IOlapBuilderDimensionDef> from;

	private final Set<IOlapBuilderDimensionDef> to;

	public OlapBuilderM2MDef( IOlapBuilderManyToManyFactsDef m2m, Set<IOlapBuilderDimensionDef> from, Set<IOlapBuilderDimensionDef> to )
	{
		this.m2m = m2m;
		this.from = from;
		this.to = to;
	}

	public IOlapBuilderManyToManyFactsDef getM2m()
	{
		return m2m;
	}

	public Set<IOlapBuilderDimensionDef> getFrom()
	{
		return from;
	}

	public Set<IOlapBuilderDimensionDef> getTo()
	{
		return to;
	}

	public void save( S_BackupOutputStream out ) throws IOException
	{
		// Layout: the m2m id, then from and then to, each written as a count followed by that many
		// ids. restore reads the fields in exactly this order.
		DataOutputStream dOut = new DataOutputStream( out );

		dOut.writeUTF( m2m.getId() );
		saveDimensions( dOut, from );
		saveDimensions( dOut, to );

		// Flushed but not closed, so the backup stream stays open for whatever is written next.
		dOut.flush();
	}

	private static void saveDimensions( DataOutputStream out, Set<IOlapBuilderDimensionDef> dimensions ) throws IOException
	{
		out.writeInt( dimensions.size() );

		for ( IOlapBuilderDimensionDef dimension : dimensions )
			out.writeUTF( dimension.getId() );
	}

	public static OlapBuilderM2MDef restore( M_RestoreContext context, S_BackupInputStream in ) throws IOException
	{
		OlapSchema schema = context.getSchema();
		DataInputStream dIn = new DataInputStream( in );

		IOlapBuilderManyToManyFactsDef m2m = schema.getMany2ManyDefinition( dIn.readUTF() );
		Set<IOlapBuilderDimensionDef> from = restoreDimensions( schema, dIn );
		Set<IOlapBuilderDimensionDef> to = restoreDimensions( schema, dIn );

		return new OlapBuilderM2MDef( m2m, from, to );
	}

	private static Set<IOlapBuilderDimensionDef> restoreDimensions( OlapSchema schema, DataInputStream in ) throws IOException
	{
		int size = in.readInt();
		// LinkedHashSet keeps the saved order; a repeated id collapses into one entry.
		Set<IOlapBuilderDimensionDef> dimensions = new LinkedHashSet<>();

		for ( int ii = 0; ii < size; ii++ )
			dimensions.add( schema.getDimensionDefinition( in.readUTF() ) );

		return dimensions;
	}

	@Override
	public boolean equals( Object obj )
	{
		// Compared by ids rather than by definition objects, so an instance restored against
		// another schema object still equals the saved one.
		if ( !( obj instanceof OlapBuilderM2MDef other ) )
			return false;

		// Set equality ignores order: from {A, B} equals from {B, A}.
		return m2m.getId().equals( other.m2m.getId() ) && ids( from ).equals( ids( other.from ) ) && ids( to ).equals( ids( other.to ) );
	}

	private static Set<String> ids( Set<IOlapBuilderDimensionDef> dimensions )
	{
		Set<String> ids = new LinkedHashSet<>();

		for ( IOlapBuilderDimensionDef dimension : dimensions )
			ids.add( dimension.getId() );

		return ids;
	}

	@Override
	public int hashCode()
	{
		// Built from the same ids as equals, so equal instances hash alike.
		return Objects.hash( m2m.getId(), ids( from ), ids( to ) );
	}

	@Override
	public String toString()
	{
		return m2m.getId() + " " + ids( from ) + " -> " + ids( to );
	}
}
