package rallemex.dorvefen.builder.datasource.spss;

import org.jetbrains.annotations.Nullable;

/**
 * How the variables of a SPSS file are turned into tables: the separator grouping variables into
 * questions (e.g. "Q1_a", "Q1_b" with "_") and the one between question and option labels.
 */
public class OlapBuilderSpssMappersOptions
{
	/**
	 * Either separator may be null. The fields are final, so the options are fixed once built.
	 */
	@Nullable
	public final String variableSeparator;

	@Nullable
	public final String questionGroupLabelSeparator;

	public OlapBuilderSpssMappersOptions( @Nullable String variableSeparator, @Nullable String questionGroupLabelSeparator )
	{
		this.variableSeparator = variableSeparator;
		this.questionGroupLabelSeparator = questionGroupLabelSeparator;
	}
}
