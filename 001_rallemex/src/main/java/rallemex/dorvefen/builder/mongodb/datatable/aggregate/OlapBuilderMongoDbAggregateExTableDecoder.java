/*
 * Decodes one MongoDB aggregate result document into a row of Comparable values, one per column,
 * in column order. Each column name is split on dots and walked key by key through nested maps. A
 * list met along the path has each item decoded with the rest of the path, and the results are
 * gathered into one CdComparableArray. At the end of the path a scalar is normalised and then
 * passed to the column type's converter. Decode errors gain the path and depth at each level and
 * end as an OlapBuilderErrorException after the document is logged.
 */
package rallemex.dorvefen.builder.mongodb.datatable.aggregate;

import rallemex.common.collection.CdComparableArray;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.type.IOlapBuilderInputTypeConverter;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;
import org.joda.time.chrono.ISOChronology;

/**
 * Holds static helpers only; the private constructor below blocks subclasses and instances.
 */
public abstract class OlapBuilderMongoDbAggregateExTableDecoder {
	private OlapBuilderMongoDbAggregateExTableDecoder() {}
	
	/**
	 * Fills the array by column index, so values[i] always belongs to columns.get(i); a column
	 * whose path is absent in the document yields null.
	 */
	public static Comparable[] decode(List<IOlapBuilderDataColumnDef> columns, Document document) {
		Comparable[] values = new Comparable[columns.size()];
		for( int ii = 0; ii < columns.size(); ii++) {
			IOlapBuilderDataColumnDef column = columns.get(ii);
			// A name such as "a.b" becomes ["a","b"], and each part is one map lookup.
			String[] path = column.getName().split("\\.");
			
			try {
				Comparable value = decodeJsonObject(document, column, path,  0);
				values[ii] = value;
			}
			catch(Exception ex) {
				// The whole document is logged as JSON, so the failing input can be seen next to
				// the nested DecodeError chain.
				OlapLoggers.BUILDER.error("[MongoDB] unexpected processing error", ex);
				OlapLoggers.BUILDER.error("[MongoDB] -- document : \n" + document.toJson());
				throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.UNEXPECTED_ERROR, new Serializable[]{ex.getMessage()});
			}
		}
		
		return values;
	}
	
	// walks the dotted column path; lists along the way yield an array of the decoded items
	@SuppressWarnings("rawtypes")
	private static Comparable decodeJsonObject(Object json, IOlapBuilderDataColumnDef column, String[ ] path, int pp) throws DecodeError {
		try {
			// The depth check runs before the null check, so a null leaf still goes through
			// decodeJsonObjectF and comes back as null.
			if( pp == path.length ) {
				return decodeJsonObjectF(json, column, path, pp);
			}
			// A missing key part-way down gives null for the column instead of an error.
			if ( json == null ) {
				return null;
			}
			// A scalar where the path still expects a map, such as a string at "a" for the path
			// "a.b", is an error.
			if ( !(json instanceof Map) ) {
				throw new DecodeError("unexpected JSON non-map") ;
			}
			
			String key = path [ pp ] ;
			Object obj = ((Map)json) . get(key) ;
			
			// With {a:[{b:1},{b:2}]} and the path "a.b", each item is decoded at depth 1, giving
			// [1,2]; lists inside lists give nested arrays.
			if ( obj instanceof List ) {
				List< Comparable> arrValues = new ArrayList<>() ;
				List jsonARR = (List) obj ;
				for ( int ii = 0; ii < jsonARR.size(); ii++ ) {
					Object jsonITEM = jsonARR.get(ii);
					Comparable jsonVALUE = decodeJsonObject(jsonITEM, column, path, pp + 1) ;
					arrValues.add(jsonVALUE) ;
				}
				
				return new CdComparableArray(arrValues);
			}
			
			return decodeJsonObject(obj, column, path, pp + 1) ;
		}
		catch ( DecodeError ex ) {
			// Each level wraps the error again, so the cause chain records every depth the walk
			// passed through.
			throw new DecodeError("error while decoding JSON object " + Arrays.toString(path) + "[" + pp + "]", ex) ;
		}
	}

	private static Comparable decodeJsonObjectF(Object json, IOlapBuilderDataColumnDef column, final String[ ] path, int pp) throws DecodeError {
		// A map at the end of the path means the column stops above a scalar, and that is
		// rejected.
		if ( json instanceof Map ) {
			throw new DecodeError("unexpected JSON map " + Arrays.toString(path) + "[" + pp + "]") ;
		}
		
		Comparable value;
		if ( json != null ) {
			value = decodeJsonRawValue(column, json) ;
		}
		else {
			value = null;
		}
		
		return value;
	}

	private static Comparable decodeJsonRawValue(IOlapBuilderDataColumnDef column, Object json) throws DecodeError {
		Object iValue;
		if ( json instanceof ObjectId ) {
			// An ObjectId becomes its 24-character hex string before conversion.
			iValue = ((ObjectId)json) . toHexString();
		}
		else if ( json instanceof String ) {
			iValue = json ;
		}
		else if ( json instanceof Number ) {
			iValue = json ;
		}
		else if ( json instanceof Date ) {
			// A Date becomes a Joda LocalDateTime read in UTC, from its epoch milliseconds.
			iValue = new LocalDateTime( ((Date)json) . getTime(), ISOChronology.getInstanceUTC()) ;
		}
		else {
			// Any other value type, Boolean among them, fails here.
			throw new DecodeError("unexpected JSON object type [" + (json != null ? json.getClass().getName() : "<null>") + "]") ;
		}
		
		OlapBuilderInputType type = column.getType();
		IOlapBuilderInputTypeConverter converter = type.getTypeConverter();
		return converter.toJavaNativeValue(column.getName(), iValue);
	}
	
	/**
	 * A checked exception used only inside the decoder; decode turns it into an
	 * OlapBuilderErrorException.
	 */
	static class DecodeError extends Exception {
		private static final long serialVersionUID = 9108388412816419452L ;

		public DecodeError(final String message) {
			super(message) ;
		}
		
		public DecodeError(final String message, final Throwable cause) {
			super(message, cause) ;
		}
		

	}

}
