/*
 * Wraps one servlet request and hands out its parameters in typed form. Raw values come from a
 * UxServerDecompressedRequestParams built once in the constructor, and the typed parameter getters
 * read through it. The name, number and schema getters treat an absent or empty value as null.
 * Each getExisting variant turns that null into a UxQueryParserException with PARAM_MISSING, while
 * malformed values raise PARAM_UNEXPECTED_VALUE or PARAM_TYPE_MISMATCH. The request id is held
 * separately and must be stored with setRequestId before getRequestId is read.
 */
package rallemex.dorvefen.ux.processor;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.docs.UxDocsEntryPath;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.builder.model.UxBuilderCubeUniqueName;
import rallemex.dorvefen.ux.builder.model.UxBuilderDimensionUniqueName;
import rallemex.dorvefen.ux.builder.model.UxBuilderEntityUniqueName;
import rallemex.dorvefen.ux.builder.model.UxBuilderHierarchyUniqueName;
import rallemex.dorvefen.ux.builder.model.UxBuilderLevelUniqueName;
import rallemex.dorvefen.ux.builder.model.UxBuilderMeasureGroupUniqueName;
import rallemex.dorvefen.ux.builder.model.UxBuilderMeasureUniqueName;
import rallemex.dorvefen.ux.builder.model.UxBuilderTablePathName;
import rallemex.dorvefen.ux.common.filter.UxFilterValue;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableSortType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.Nullable;

public class UxServerRequestParams {
	private final HttpServletRequest                httpRequest;
	/**
	 * Built eagerly from the same request in the constructor, so every parameter getter below
	 * reads from this one instance.
	 */
	private final UxServerDecompressedRequestParams params;

	/**
	 * Volatile so a value stored by one thread is visible to another that calls getRequestId; it
	 * stays null until setRequestId runs.
	 */
	private volatile OlapRequestId requestId;

	public UxServerRequestParams( HttpServletRequest httpRequest ) {
		this.httpRequest = httpRequest;

		params = new UxServerDecompressedRequestParams( httpRequest );
	}

	/**
	 * A logout failure is only logged, so the session is still invalidated afterwards.
	 */
	public void logout() {
		try {
			httpRequest.logout();
		} catch ( ServletException ex ) {
			OlapLoggers.REQUESTS.error( "HTTP request logout error", ex );
		}

		// getSession() without arguments returns the current session or creates one, and whichever
		// it returns is invalidated here.
		HttpSession session = httpRequest.getSession();
		if ( session != null ) {
			session.invalidate();
		}
	}

	public OlapRequestId getRequestId() {
		// Reading before setRequestId has stored a value counts as an internal error instead of
		// returning null.
		if ( requestId == null ) {
			throw new RuntimeException( "internal error: missing request-id" );
		}
		return requestId;
	}

	public void setRequestId( OlapRequestId requestId ) {
		this.requestId = requestId;
	}

	public InputStream getInputStream() throws IOException {
		return httpRequest.getInputStream();
	}

	public String getPathInfo() {
		return httpRequest.getPathInfo();
	}

	@Nullable
	public String getHeader( String name ) {
		return httpRequest.getHeader( name );
	}

	public UxModel getExistingModelParameter( String name ) throws UxQueryParserException {
		UxModel value = getModelParameter( name );
		// Only a null result is checked here; parse errors are raised inside getModelParameter
		// itself.
		if ( value == null ) {
			throw new UxQueryParserException( UxErrorCode.PARAM_MISSING, name );
		}
		return value;
	}

	@Nullable
	public UxModel getModelParameter( String name ) throws UxQueryParserException {
		return params.getModelParameter( name );
	}

	@Nullable
	public UxDocsEntryPath getPathParameter( String name ) throws UxQueryParserException {
		return params.getPathParameter( name );
	}

	@Nullable
	public UxSchemaId getSchemaIdParameter() {
		String schemaName = getStringParameter( "schemaName" );
		String schemaFile = getStringParameter( "schemaFile" );

		// A schema id is built when at least one of the two parameters is non-empty, and the other
		// is passed on as read. For example, schemaName=Sales with no schemaFile builds the id
		// from "Sales" and whatever null or empty value the lookup gave for schemaFile.
		if ( CdStringUtils.isEmpty( schemaName ) && CdStringUtils.isEmpty( schemaFile ) ) {
			return null;
		}
		return new UxSchemaId( schemaName, schemaFile );
	}

	public UxSchemaId getExistingSchemaIdParameter() throws UxQueryParserException {
		UxSchemaId schemaId = getSchemaIdParameter();
		if ( schemaId == null ) {
			// The combined label is reported because either parameter alone would satisfy the
			// check.
			throw new UxQueryParserException( UxErrorCode.PARAM_MISSING, "schemaName|schemaFile" );
		}
		return schemaId;
	}

	@Nullable
	public UxBuilderTablePathName getTableNameParameter( String name ) throws UxQueryParserException {
		String value = getStringParameter( name );
		// An empty string counts as absent, so "table=" returns null instead of reaching
		// createFromUrlParam. The cube, measure group, measure, dimension, hierarchy and level
		// getters below follow the same pattern.
		if ( CdStringUtils.isEmpty( value ) ) {
			return null;
		}
		// The factory gets both the parameter name and its text, and can reject the value with
		// UxQueryParserException.
		return UxBuilderTablePathName.createFromUrlParam( name, value );
	}

	public UxBuilderTablePathName getExistingTableNameParameter( String name ) throws UxQueryParserException {
		UxBuilderTablePathName tableName = getTableNameParameter( name );
		// Turns the getter's null into PARAM_MISSING; the getExisting variants that follow do the
		// same for their own types.
		if ( tableName == null ) {
			throw new UxQueryParserException( UxErrorCode.PARAM_MISSING, name );
		}
		return tableName;
	}

	@Nullable
	public UxBuilderCubeUniqueName getCubeNameParameter( String name ) throws UxQueryParserException {
		String value = getStringParameter( name );
		if ( CdStringUtils.isEmpty( value ) ) {
			return null;
		}
		return UxBuilderCubeUniqueName.createFromUrlParam( name, value );
	}

	public UxBuilderCubeUniqueName getExistingCubeNameParameter( String name ) throws UxQueryParserException {
		UxBuilderCubeUniqueName tableName = getCubeNameParameter( name );
		if ( tableName == null ) {
			throw new UxQueryParserException( UxErrorCode.PARAM_MISSING, name );
		}
		return tableName;
	}

	@Nullable
	public UxBuilderMeasureGroupUniqueName getMeasureGroupNameParameter( String name ) throws UxQueryParserException {
		String value = getStringParameter( name );
		if ( CdStringUtils.isEmpty( value ) ) {
			return null;
		}
		return UxBuilderMeasureGroupUniqueName.createFromUrlParam( name, value );
	}

	public UxBuilderMeasureGroupUniqueName getExistingMeasureGroupNameParameter( String name ) throws UxQueryParserException {
		UxBuilderMeasureGroupUniqueName tableName = getMeasureGroupNameParameter( name );
		if ( tableName == null ) {
			throw new UxQueryParserException( UxErrorCode.PARAM_MISSING, name );
		}
		return tableName;
	}

	@Nullable
	public UxBuilderMeasureUniqueName getMeasureNameParameter( String name ) throws UxQueryParserException {
		String value = getStringParameter( name );
		if ( CdStringUtils.isEmpty( value ) ) {
			return null;
		}
		return UxBuilderMeasureUniqueName.createFromUrlParam( name, value );
	}

	public UxBuilderMeasureUniqueName getExistingMeasureNameParameter( String name ) throws UxQueryParserException {
		UxBuilderMeasureUniqueName tableName = getMeasureNameParameter( name );
		if ( tableName == null ) {
			throw new UxQueryParserException( UxErrorCode.PARAM_MISSING, name );
		}
		return tableName;
	}

	@Nullable
	public UxBuilderDimensionUniqueName getDimensionNameParameter( String name ) throws UxQueryParserException {
		String value = getStringParameter( name );
		if ( CdStringUtils.isEmpty( value ) ) {
			return null;
		}
		return UxBuilderDimensionUniqueName.createFromUrlParam( name, value );
	}

	public UxBuilderDimensionUniqueName getExistingDimensionNameParameter( String name ) throws UxQueryParserException {
		UxBuilderDimensionUniqueName tableName = getDimensionNameParameter( name );
		if ( tableName == null ) {
			throw new UxQueryParserException( UxErrorCode.PARAM_MISSING, name );
		}
		return tableName;
	}

	@Nullable
	public UxBuilderHierarchyUniqueName getHierarchyNameParameter( String name ) throws UxQueryParserException {
		String value = getStringParameter( name );
		if ( CdStringUtils.isEmpty( value ) ) {
			return null;
		}
		return UxBuilderHierarchyUniqueName.createFromUrlParam( name, value );
	}

	public UxBuilderHierarchyUniqueName getExistingHierarchyNameParameter( String name ) throws UxQueryParserException {
		UxBuilderHierarchyUniqueName tableName = getHierarchyNameParameter( name );
		if ( tableName == null ) {
			throw new UxQueryParserException( UxErrorCode.PARAM_MISSING, name );
		}
		return tableName;
	}

	@Nullable
	public UxBuilderLevelUniqueName getLevelNameParameter( String name ) throws UxQueryParserException {
		String value = getStringParameter( name );
		if ( CdStringUtils.isEmpty( value ) ) {
			return null;
		}
		return UxBuilderLevelUniqueName.createFromUrlParam( name, value );
	}

	public UxBuilderLevelUniqueName getExistingLevelNameParameter( String name ) throws UxQueryParserException {
		UxBuilderLevelUniqueName tableName = getLevelNameParameter( name );
		if ( tableName == null ) {
			throw new UxQueryParserException( UxErrorCode.PARAM_MISSING, name );
		}
		return tableName;
	}

	@Nullable
	public List<UxBuilderEntityUniqueName> getSchemaEntityNamesParameter( String name ) throws UxQueryParserException {
		Object value = getParameter( name );
		if ( value == null ) {
			return null;
		}

		// Only a list is accepted. Each element must be a map with string "type" and "uuid"
		// fields, and any other element is skipped without error. For
		// [{"type":"cube","uuid":"a1"},{"type":"cube"}] the result holds one name, and an empty
		// list gives an empty result rather than null.
		if ( value instanceof List<?> values ) {
			List<UxBuilderEntityUniqueName> names = new ArrayList<>();

			for ( Object obj : values ) {
				if ( obj instanceof Map<?, ?> fields ) {
					Object type = fields.get("type");
					Object uuid = fields.get("uuid");

					if ( type instanceof String typeS && uuid instanceof String uuidS ) {
						names.add( new UxBuilderEntityUniqueName( typeS, uuidS ) );
					}
				}
			}

			return names;
		}

		// A non-list value, such as a single string, is reported with its runtime class's simple
		// name and the expected kind "list".
		throw new UxQueryParserException( UxErrorCode.PARAM_TYPE_MISMATCH, name, value.getClass().getSimpleName(), "list" );
	}

	@Nullable
	public Object getParameter( String name ) {
		return params.getParameter( name );
	}

	@Nullable
	public Object getExistingParameter( String name ) throws UxQueryParserException {
		Object param = getParameter( name );
		// Unlike getExistingStringParameter, only null counts as missing here, so an empty string
		// is returned as is.
		if ( param == null ) {
			throw new UxQueryParserException( UxErrorCode.PARAM_MISSING, name );
		}
		return param;
	}

	@Nullable
	public String getInfoParameter() {
		return getStringParameter( "ic3_Info" );
	}

	public String getStringParameter( String name, String defaultValue ) {
		String param = getStringParameter( name );
		// The default covers both an absent value and an empty one.
		if ( CdStringUtils.isEmpty( param ) ) {
			return defaultValue;
		}
		return param;
	}

	@Nullable
	public String getStringParameter( String name ) {
		return params.getStringParameter( name );
	}

	public String getExistingStringParameter( String name ) throws UxQueryParserException {
		String value = getStringParameter( name );
		if ( CdStringUtils.isEmpty( value ) ) {
			throw new UxQueryParserException( UxErrorCode.PARAM_MISSING, name );
		}
		return value;
	}

	public List<String> getExistingStringsParameter( String name ) throws UxQueryParserException {
		List<String> strs = getStringsParameter( name );
		// An empty list is treated the same as a missing parameter.
		if ( strs == null || strs.isEmpty() ) {
			throw new UxQueryParserException( UxErrorCode.PARAM_MISSING, name );
		}
		return strs;
	}

	@Nullable
	public List<String> getStringsParameter( String name ) {
		return params.getStringsParameter( name );
	}

	public boolean getBooleanParameter( String name ) throws UxQueryParserException {
		String param = getStringParameter( name );
		// Absent or empty gives false. Otherwise Boolean.valueOf gives true only for "true" in any
		// letter case, so "yes" or "1" also read as false.
		if ( CdStringUtils.isNotEmpty( param ) ) {
			try {
				return Boolean.valueOf( param );
			} catch ( RuntimeException ex ) {
				throw new UxQueryParserException( UxErrorCode.PARAM_UNEXPECTED_VALUE, name, param );
			}
		}
		return false;
	}

	public int getExistingIntegerParameter( String name ) throws UxQueryParserException {
		Integer value = getIntegerParameter( name );
		// Absent or empty text ends here as PARAM_MISSING; present but malformed text has already
		// thrown PARAM_UNEXPECTED_VALUE inside getIntegerParameter.
		if ( value == null ) {
			throw new UxQueryParserException( UxErrorCode.PARAM_MISSING, name );
		}
		return value;
	}

	@Nullable
	public Integer getIntegerParameter( String name ) throws UxQueryParserException {
		String param = getStringParameter( name );
		if ( CdStringUtils.isNotEmpty( param ) ) {
			// Goes through asIntValue, so "3.0" and "1e2" are accepted as 3 and 100, while "2.5"
			// is rejected.
			return asIntValue( name, param );
		}
		return null;
	}

	public int getIntegerParameter( String name, int defaultValue ) throws UxQueryParserException {
		Integer value = getIntegerParameter( name );
		// The default applies only when the value is absent or empty; a malformed value still
		// throws.
		return value != null ? value : defaultValue;
	}

	public List<Integer> getExistingIntegersParameter( String name ) throws UxQueryParserException {
		List<Integer> ints = getIntegersParameter( name );
		if ( ints == null || ints.isEmpty() ) {
			throw new UxQueryParserException( UxErrorCode.PARAM_MISSING, name );
		}
		return ints;
	}

	@Nullable
	public List<Integer> getIntegersParameter( String name ) throws UxQueryParserException {
		return params.getIntegersParameter( name );
	}

	@Nullable
	public Long getLongParameter( String name ) throws UxQueryParserException {
		String param = getStringParameter( name );
		if ( CdStringUtils.isNotEmpty( param ) ) {
			// Follows the same acceptance rules as the integer getter, through asLongValue.
			return asLongValue( name, param );
		}
		return null;
	}

	@Nullable
	public <T extends Enum<T>> T getEnumParameter( Class<T> clazz, String name ) throws UxQueryParserException {
		String param = getStringParameter( name );
		// Only null returns null. An empty string reaches Enum.valueOf, which rejects it, so ""
		// gives PARAM_UNEXPECTED_VALUE. Matching is by exact, case-sensitive constant name.
		if ( param == null ) {
			return null;
		}

		try {
			return Enum.valueOf( clazz, param );
		} catch ( IllegalArgumentException ex ) {
			throw new UxQueryParserException( UxErrorCode.PARAM_UNEXPECTED_VALUE, name, param );
		}
	}

	@Nullable
	public <T extends Enum<T>> T getEnumParameter( Class<T> clazz, String name, T defaultValue ) throws UxQueryParserException {
		String param = getStringParameter( name );
		// The default is used only for null; empty or unknown text still throws, as in the
		// two-argument form.
		if ( param == null ) {
			return defaultValue;
		}

		try {
			return Enum.valueOf( clazz, param );
		} catch ( IllegalArgumentException ex ) {
			throw new UxQueryParserException( UxErrorCode.PARAM_UNEXPECTED_VALUE, name, param );
		}
	}

	public <T extends Enum<T>> T getExistingEnumParameter( Class<T> clazz, String name ) throws UxQueryParserException {
		T value = getEnumParameter( clazz, name );
		// The result is null only when the parameter is absent, because present text either maps
		// to a constant or throws.
		if ( value == null ) {
			throw new UxQueryParserException( UxErrorCode.PARAM_MISSING, name );
		}
		return value;
	}

	public UxTableOptions getTableOptions() throws UxQueryParserException {
		// Each option is optional, and empty order, page or pageSize text becomes null. A bad
		// value is reported under its own parameter name; for example, page=abc gives
		// PARAM_UNEXPECTED_VALUE for "page".
		String        orderBy = getStringParameter( "orderBy" );
		String        order_  = getStringParameter( "order" );
		UxTableSortType order;
		try {
			order = CdStringUtils.isNotEmpty( order_ ) ? UxTableSortType.valueOf( order_ ) : null;
		} catch ( RuntimeException ex ) {
			throw new UxQueryParserException( UxErrorCode.PARAM_UNEXPECTED_VALUE, "order", order_ );
		}

		String  page_ = getStringParameter( "page" );
		Integer page;
		try {
			// Integer.valueOf is stricter than getIntegerParameter here: "2.0" is rejected for
			// page and pageSize.
			page = CdStringUtils.isNotEmpty( page_ ) ? Integer.valueOf( page_ ) : null;
		} catch ( RuntimeException ex ) {
			throw new UxQueryParserException( UxErrorCode.PARAM_UNEXPECTED_VALUE, "page", page_ );
		}

		String  pageSize_ = getStringParameter( "pageSize" );
		Integer pageSize;
		try {
			pageSize = CdStringUtils.isNotEmpty( pageSize_ ) ? Integer.valueOf( pageSize_ ) : null;
		} catch ( RuntimeException ex ) {
			throw new UxQueryParserException( UxErrorCode.PARAM_UNEXPECTED_VALUE, "pageSize", pageSize_ );
		}

		// searchText is passed through unchecked and may be null.
		String searchText = getStringParameter( "searchText" );

		// filters stays null unless at least one entry yields a filter. Entries for which
		// UxFilterValue.create returns null are dropped, so an all-invalid filter list gives the
		// same options as no filter at all.
		List<UxFilterValue> filters = null;

		List<String> filters_ = getStringsParameter( "filter" );
		if ( filters_ != null ) {
			for ( String filter_ : filters_ ) {
				UxFilterValue filter = UxFilterValue.create( filter_ );
				if ( filter != null ) {
					if ( filters == null ) {
						filters = new ArrayList<>();
					}
					filters.add( filter );
				}
			}
		}

		return UxTableOptions.create( orderBy, order, page, pageSize, null, searchText, filters );
	}

	public static int asIntValue( String name, String value ) throws UxQueryParserException {
		try {
			// Parsing as a double first lets exponent forms and a trailing ".0" through; the
			// cast-and-compare then rejects fractions and out-of-range values. "2.5" casts to 2,
			// which differs. "3000000000" casts to 2147483647, which differs. "NaN" casts to 0,
			// and NaN equals nothing.
			double asDouble = Double.valueOf( value );
			int    asInt    = (int) asDouble;
			if ( asDouble != asInt ) {
				throw new UxQueryParserException( UxErrorCode.PARAM_UNEXPECTED_VALUE, name, value );
			}
			return asInt;
		} catch ( RuntimeException ex ) {
			throw new UxQueryParserException( UxErrorCode.PARAM_UNEXPECTED_VALUE, name, value );
		}
	}

	public static long asLongValue( String name, String value ) throws UxQueryParserException {
		try {
			// Applies the asIntValue check at long width: "1e19" casts to Long.MAX_VALUE, which
			// differs from the parsed double, so it is rejected.
			double asDouble = Double.valueOf( value );
			long   asInt    = (long) asDouble;
			if ( asDouble != asInt ) {
				throw new UxQueryParserException( UxErrorCode.PARAM_UNEXPECTED_VALUE, name, value );
			}
			return asInt;
		} catch ( RuntimeException ex ) {
			throw new UxQueryParserException( UxErrorCode.PARAM_UNEXPECTED_VALUE, name, value );
		}
	}
}
