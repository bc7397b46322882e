package rallemex.dorvefen.builder.goodies.headerdef.annotation;

import org.apache.commons.lang.StringUtils;

/**
 * An annotation of a header definition: a name starting with "@" (e.g. "@time") found in the
 * definition.
 */
public abstract class OlapBuilderCommonHeaderAnnotationDefinition
{
	public static final String ANNOTATION_MARKER = "@";

	private final String annotationName;

	protected OlapBuilderCommonHeaderAnnotationDefinition( String annotationName )
	{
		// The marker is added only if missing: "time" and "@time" both give "@time".
		this.annotationName = annotationName.startsWith( ANNOTATION_MARKER ) ? annotationName : ANNOTATION_MARKER + annotationName;
	}

	public String getAnnotationName()
	{
		return annotationName;
	}

	/**
	 * Whether the definition holds this annotation (case-insensitive).
	 */
	public boolean isAnnotation( String definition )
	{
		// A case-insensitive substring test: "@TIME(YEARS)" contains "@time".
		return StringUtils.containsIgnoreCase( definition, annotationName );
	}
}
