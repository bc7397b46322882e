package rallemex.dorvefen.builder.datasource.spss.lib;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A variable (column) of a SPSS data file: name, label, value labels; numeric variables have a
 * width of 0, string ones their width in bytes.
 */
public class SpssVariable
{
	/**
	 * Position fixed at construction; unlike the name it has no setter.
	 */
	private final int index;

	private String variableName;

	@Nullable
	private String variableLabel;

	private final int width;

	/**
	 * Keeps labels in insertion order. getValueLabels hands out this same map, so changes made by
	 * callers show up here.
	 */
	private final Map<Double, String> valueLabels = new LinkedHashMap<>();

	public SpssVariable( int index, String variableName, @Nullable String variableLabel, int width )
	{
		this.index = index;
		this.variableName = variableName;
		this.variableLabel = variableLabel;
		this.width = width;
	}

	/**
	 * Position of the variable in the file (and of its value in a case).
	 */
	public int getIndex()
	{
		return index;
	}

	public String getVariableName()
	{
		return variableName;
	}

	/**
	 * Package-private: only code in this package can rename a variable after construction.
	 */
	void setVariableName( String variableName )
	{
		this.variableName = variableName;
	}

	@Nullable
	public String getVariableLabel()
	{
		return variableLabel;
	}

	public boolean isNumeric()
	{
		return width == 0;
	}

	public int getWidth()
	{
		return width;
	}

	/**
	 * The labels of the (numeric) values of the variable.
	 */
	public Map<Double, String> getValueLabels()
	{
		return valueLabels;
	}
}
