package rallemex.dorvefen.builder.datasource.spss.lib;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Reads a SPSS system file (.sav): the dictionary (variables, labels, value labels) when opened,
 * then the cases one by one (nextCase), uncompressed or bytecode compressed.
 */
public class SpssDataFileReader implements Closeable
{
	/**
	 * SPSS uses this value for system-missing numbers. It is stored as-is when a file is read
	 * uncompressed, hence the checks in isSystemMissing and getDoubleValue.
	 */
	private static final double SYSMIS = -Double.MAX_VALUE;

	private final DataInputStream in;

	private final Charset charset;

	private ByteOrder order = ByteOrder.LITTLE_ENDIAN;

	private int compression;

	/**
	 * Replaced by the header value. Compressed codes 1 to 251 stand for code - bias, e.g. code 105
	 * with bias 100 is 5.0.
	 */
	private double bias = 100;

	/**
	 * Width of each 8 bytes segment of a case: 0 numeric, > 0 string (first segment), -1 string
	 * continuation.
	 */
	private final List<Integer> segmentWidths = new ArrayList<>();

	/**
	 * Variable of each segment (-1 for continuations).
	 */
	private final List<Integer> segmentVariables = new ArrayList<>();

	private final List<SpssVariable> variables = new ArrayList<>();

	private Object[] values = new Object[0];

	private final byte[] commands = new byte[8];

	/**
	 * A value of 8 means the command block is used up, so the first nextSegment reads a new one.
	 */
	private int commandPos = 8;

	private boolean eof;

	public SpssDataFileReader( InputStream input ) throws IOException
	{
		this( input, StandardCharsets.UTF_8 );
	}

	public SpssDataFileReader( InputStream input, Charset charset ) throws IOException
	{
		this.in = new DataInputStream( new BufferedInputStream( input ) );
		this.charset = charset;
		readDictionary();
	}

	public List<SpssVariable> getVariables()
	{
		return Collections.unmodifiableList( variables );
	}

	// dictionary

	private void readDictionary() throws IOException
	{
		String magic = readString( 4 );
		// Only the first three characters are checked.
		if ( !magic.startsWith( "$FL" ) )
			throw new IOException( "not a SPSS system file" );

		readString( 60 ); // product name

		byte[] layout = readBytes( 4 );
		int layoutCode = ByteBuffer.wrap( layout ).order( ByteOrder.LITTLE_ENDIAN ).getInt();
		// Read little-endian first. A code other than 2 or 3 means the file is big-endian, and
		// every later int and double is read in that order.
		if ( layoutCode != 2 && layoutCode != 3 )
			order = ByteOrder.BIG_ENDIAN;

		readInt(); // nominal case size
		compression = readInt();
		readInt(); // weight index
		readInt(); // number of cases
		bias = readDouble();
		readBytes( 9 + 8 + 64 + 3 ); // date, time, file label, padding

		Map<String, SpssVariable> byShortName = new HashMap<>();
		SpssVariable lastVariable = null;
		List<Double> pendingValues = null;
		List<String> pendingLabels = null;

		while ( true )
		{
			int recordType = readInt();

			switch ( recordType )
			{
				case 2:
				{
					int type = readInt();
					int hasLabel = readInt();
					int missingCount = readInt();
					readInt(); // print format
					readInt(); // write format
					String name = readString( 8 ).trim();
					String label = null;
					if ( hasLabel == 1 )
					{
						int length = readInt();
						label = readString( length );
						// Labels are padded to a multiple of 4 bytes, e.g. length 10 skips 2.
						readBytes( ( 4 - length % 4 ) % 4 );
					}
					// A negative count is taken by its absolute value. The missing values
					// themselves are skipped, not kept.
					readBytes( Math.abs( missingCount ) * 8 );

					segmentWidths.add( type );
					// Negative types are continuation segments of the previous string variable, so
					// they get no variable of their own.
					if ( type >= 0 )
					{
						lastVariable = new SpssVariable( variables.size(), name, label, type );
						variables.add( lastVariable );
						// Upper-cased so that long-name records match whatever case they use.
						byShortName.put( name.toUpperCase(), lastVariable );
						segmentVariables.add( lastVariable.getIndex() );
					}
					else
					{
						segmentVariables.add( -1 );
					}
					break;
				}

				case 3:
				{
					int count = readInt();
					pendingValues = new ArrayList<>( count );
					pendingLabels = new ArrayList<>( count );
					for ( int ii = 0; ii < count; ii++ )
					{
						pendingValues.add( readDouble() );
						int length = in.readUnsignedByte();
						pendingLabels.add( readString( length ) );
						// The length byte plus the label are padded to 8 bytes, e.g. length 5
						// gives 1 + 5 + 2.
						readBytes( ( 8 - ( length + 1 ) % 8 ) % 8 );
					}
					break;
				}

				case 4:
				{
					int count = readInt();
					for ( int ii = 0; ii < count; ii++ )
					{
						// Indexes are 1-based and count segments, not variables. Continuations and
						// out-of-range indexes are ignored.
						int segment = readInt() - 1;
						int variableIndex = segment >= 0 && segment < segmentVariables.size() ? segmentVariables.get( segment ) : -1;
						// Labels apply only to the set read just before. A type 4 record with
						// nothing pending does nothing.
						if ( variableIndex >= 0 && pendingValues != null )
						{
							SpssVariable variable = variables.get( variableIndex );
							for ( int vv = 0; vv < pendingValues.size(); vv++ )
								variable.getValueLabels().put( pendingValues.get( vv ), pendingLabels.get( vv ) );
						}
					}
					pendingValues = null;
					pendingLabels = null;
					break;
				}

				case 6:
				{
					int lines = readInt();
					readBytes( lines * 80 );
					break;
				}

				case 7:
				{
					int subtype = readInt();
					int size = readInt();
					int count = readInt();
					// Extension records other than long names are skipped whole.
					byte[] data = readBytes( size * count );
					if ( subtype == 13 )
						applyLongNames( new String( data, charset ), byShortName );
					break;
				}

				case 999:
				{
					// A filler word after the end-of-dictionary record; the cases start right
					// after it.
					readInt();
					// One slot per variable, not per segment.
					values = new Object[variables.size()];
					return;
				}

				default:
					throw new IOException( "unexpected SPSS record type : " + recordType );
			}
		}
	}

	/**
	 * "SHORT=Long name" pairs separated by tabs.
	 */
	private static void applyLongNames( String names, Map<String, SpssVariable> byShortName )
	{
		for ( String pair : names.split( "\t" ) )
		{
			int eq = pair.indexOf( '=' );
			// Pairs with no name before '=' are skipped, and unknown short names are ignored.
			if ( eq <= 0 )
				continue;

			SpssVariable variable = byShortName.get( pair.substring( 0, eq ).trim().toUpperCase() );
			if ( variable != null )
				variable.setVariableName( pair.substring( eq + 1 ).trim() );
		}
	}

	// cases

	/**
	 * Reads the next case; false at the end of the file.
	 */
	public boolean nextCase() throws IOException
	{
		if ( eof )
			return false;

		// Checked here rather than when opening, so the dictionary of such a file can still be
		// read.
		if ( compression == 2 )
			throw new IOException( "zlib compressed SPSS files are not supported" );

		ByteArrayOutputStream text = null;
		int textVariable = -1;

		try
		{
			for ( int segment = 0; segment < segmentWidths.size(); segment++ )
			{
				int width = segmentWidths.get( segment );
				byte[] raw = nextSegment();

				// If the data ends before the case is complete, the read ends. Values already set
				// for this case are left in place.
				if ( raw == null )
				{
					eof = true;
					return false;
				}

				if ( width == 0 )
				{
					// Compared by reference. Only code 255 returns SYSMIS_SEGMENT, so a segment
					// read from the file never matches it.
					values[segmentVariables.get( segment )] = raw == SYSMIS_SEGMENT ? null : toDouble( raw );
				}
				else
				{
					if ( width > 0 )
					{
						// A new string starts, so the previous one is complete and is stored
						// trimmed of its padding.
						if ( textVariable >= 0 )
							values[textVariable] = text.toString( charset ).trim();
						text = new ByteArrayOutputStream();
						textVariable = segmentVariables.get( segment );
					}
					// Continuations append to the current string, e.g. a string over three
					// segments is 24 bytes joined, then trimmed.
					text.write( raw, 0, raw.length );
				}
			}
		}
		catch ( EOFException ex )
		{
			eof = true;
			return false;
		}

		// The last string of the case has no following string to trigger its storing.
		if ( textVariable >= 0 )
			values[textVariable] = text.toString( charset ).trim();

		return true;
	}

	private static final byte[] SYSMIS_SEGMENT = new byte[8];

	@Nullable
	private byte[] nextSegment() throws IOException
	{
		if ( compression == 0 )
			return readBytes( 8 );

		while ( true )
		{
			if ( commandPos == 8 )
			{
				// Raw segments needed by code 253 follow this block and are read inline.
				in.readFully( commands );
				commandPos = 0;
			}

			int code = commands[commandPos++] & 0xFF;

			switch ( code )
			{
				// Padding code, skipped.
				case 0:
					continue;
				case 252:
					// End of data.
					return null;
				case 253:
					return readBytes( 8 );
				case 254:
					// A segment of eight spaces.
					return "        ".getBytes( StandardCharsets.US_ASCII );
				case 255:
					return SYSMIS_SEGMENT;
				default:
					return toBytes( code - bias );
			}
		}
	}

	public boolean isSystemMissing( int variableIndex )
	{
		Object value = values[variableIndex];
		// Null covers a compressed missing value, and SYSMIS covers an uncompressed one.
		return value == null || ( value instanceof Double d && d == SYSMIS );
	}

	@Nullable
	public Double getDoubleValue( int variableIndex )
	{
		Object value = values[variableIndex];
		return value instanceof Double d && d != SYSMIS ? d : null;
	}

	@Nullable
	public String getStringValue( int variableIndex )
	{
		Object value = values[variableIndex];
		// Numbers come back as the text of their Double.
		return value == null ? null : value.toString();
	}

	@Override
	public void close() throws IOException
	{
		in.close();
	}

	// low level

	private byte[] readBytes( int count ) throws IOException
	{
		byte[] bytes = new byte[count];
		in.readFully( bytes );
		return bytes;
	}

	private int readInt() throws IOException
	{
		// Uses the order found in the header; only the layout code itself is read little-endian.
		return ByteBuffer.wrap( readBytes( 4 ) ).order( order ).getInt();
	}

	private double readDouble() throws IOException
	{
		return toDouble( readBytes( 8 ) );
	}

	private double toDouble( byte[] bytes )
	{
		return ByteBuffer.wrap( bytes ).order( order ).getDouble();
	}

	private byte[] toBytes( double value )
	{
		return ByteBuffer.allocate( 8 ).order( order ).putDouble( value ).array();
	}

	private String readString( int length ) throws IOException
	{
		return new String( readBytes( length ), charset );
	}
}
