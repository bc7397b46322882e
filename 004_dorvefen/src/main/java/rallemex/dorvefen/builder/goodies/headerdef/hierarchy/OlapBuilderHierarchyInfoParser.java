package rallemex.dorvefen.builder.goodies.headerdef.hierarchy;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.goodies.headerdef.parser.IOlapBuilderDefinitionParser;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderAllLevelParsedDefinition;
import rallemex.dorvefen.enums.OlapLevelType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Parses the header (name) of a dimension column:
 * <pre>Hierarchy[Level].property @annotation @annotation(parameters)...</pre>
 * The level defaults to the hierarchy name and the property to "name" ("key" for a key column,
 * anything else for a member property). Annotations: @default (default hierarchy), @unique (level
 * members unique), @time(LEVEL_TYPE), @defaultTime, @statistical, @all(allLevelName,allMemberName).
 */
public class OlapBuilderHierarchyInfoParser implements IOlapBuilderDefinitionParser<IOlapBuilderDataColumnDef, OlapBuilderHierarchyInfo>
{
	public static final OlapBuilderHierarchyInfoParser INSTANCE = new OlapBuilderHierarchyInfoParser();

	private static final Pattern DEFINITION = Pattern.compile( "^([^\\[\\].@]+)(?:\\[([^\\]]*)\\])?(?:\\.([^@\\s]+))?\\s*((?:@.*)?)$" );

	private OlapBuilderHierarchyInfoParser()
	{
	}

	@Override
	public OlapBuilderHierarchyInfo parse( IOlapBuilderDataColumnDef column )
	{
		String definition = column.getName().trim();
		Matcher matcher = DEFINITION.matcher( definition );

		if ( !matcher.matches() )
			throw new OlapBuilderErrorException( OlapBuilderErrorCode.HEADER_INCORRECT_SYNTAX_FOR_COLUMN_WITH_ERROR, definition, "hierarchy[level].property expected" );

		String hierarchyName = matcher.group( 1 ).trim();
		// A missing or blank level, as in "Time[]", falls back to the hierarchy name.
		String levelName = StringUtils.isBlank( matcher.group( 2 ) ) ? hierarchyName : matcher.group( 2 ).trim();
		String propertyName = matcher.group( 3 ) == null ? OlapBuilderLevelInfo.NAME : matcher.group( 3 ).trim();
		String annotations = matcher.group( 4 );

		OlapLevelType levelType = null;
		String timeParameters = parameters( annotations, "@time" );
		if ( StringUtils.isNotBlank( timeParameters ) )
		{
			try
			{
				// The parameter is upper-cased before lookup: "years" is looked up as "YEARS".
				levelType = OlapLevelType.valueOf( timeParameters.trim().toUpperCase() );
			}
			catch ( IllegalArgumentException ex )
			{
				throw new OlapBuilderErrorException( OlapBuilderErrorCode.HEADER_INCORRECT_SYNTAX_FOR_COLUMN_WITH_ERROR, definition, "unknown level type : " + timeParameters );
			}
		}

		OlapBuilderAllLevelParsedDefinition allLevelDef = OlapBuilderAllLevelParsedDefinition.UNDEFINED;
		if ( hasAnnotation( annotations, "@all" ) )
		{
			// "@all" with no parentheses gives an empty string, which split turns into one empty
			// name, so both names end up null. "@all(Total)" gives only the level name.
			String[] names = StringUtils.defaultString( parameters( annotations, "@all" ) ).split( "," );
			allLevelDef = OlapBuilderAllLevelParsedDefinition.create( names.length > 0 ? StringUtils.trimToNull( names[0] ) : null, names.length > 1 ? StringUtils.trimToNull( names[1] ) : null );
		}

		// A bare @time still marks the hierarchy as time, with a null level type.
		return new OlapBuilderHierarchyInfo( hierarchyName, levelName, new OlapBuilderLevelInfo( propertyName, column ), levelType,
			hasAnnotation( annotations, "@unique" ), hasAnnotation( annotations, "@default" ), levelType != null || hasAnnotation( annotations, "@time" ),
			hasAnnotation( annotations, "@defaultTime" ), hasAnnotation( annotations, "@statistical" ), allLevelDef );
	}

	private static boolean hasAnnotation( String annotations, String annotation )
	{
		// The lookahead stops "@default" from matching inside "@defaultTime". The match is
		// case-insensitive.
		return Pattern.compile( Pattern.quote( annotation ) + "(?![A-Za-z])", Pattern.CASE_INSENSITIVE ).matcher( annotations ).find();
	}

	private static String parameters( String annotations, String annotation )
	{
		// Null when the annotation has no parentheses. The parameters run up to the first ")".
		Matcher matcher = Pattern.compile( Pattern.quote( annotation ) + "\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE ).matcher( annotations );
		return matcher.find() ? matcher.group( 1 ) : null;
	}
}
