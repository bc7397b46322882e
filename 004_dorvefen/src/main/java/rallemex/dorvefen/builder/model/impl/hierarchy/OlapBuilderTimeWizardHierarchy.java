package rallemex.dorvefen.builder.model.impl.hierarchy;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderDimensionListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderAllLevelParsedDefinition;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderProperty;
import rallemex.dorvefen.builder.model.validation.OlapBuilderHierarchyValidator;
import rallemex.dorvefen.enums.OlapLevelType;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

/**
 * A hierarchy of a time wizard dimension: its levels are time divisions whose members are generated
 * over the period of the dimension (no table column behind them); the last level indexes the facts.
 */
@XmlRootElement( name = "timeWizardHierarchy" )
public class OlapBuilderTimeWizardHierarchy extends OlapBuilderCommonHierarchy
{
	@XmlElement( name = "timeLevel" )
	private List<OlapBuilderTimeWizardHierarchyLevel> levelDefinitions = new ArrayList<>();

	/**
	 * Language tag of the member names (e.g. "en", "fr").
	 */
	@XmlAttribute
	@Nullable
	private String locale;

	/**
	 * Built once by getLevels() from levelDefinitions and then reused, so later changes to
	 * levelDefinitions are not reflected in it.
	 */
	@XmlTransient
	@Nullable
	private List<IOlapBuilderHierarchyLevelDef> timeLevels;

	/**
	 * Filled on the first getLocale() call, so the locale attribute is read only once.
	 */
	@XmlTransient
	@Nullable
	private Locale resolvedLocale;

	public OlapBuilderTimeWizardHierarchy()
	{
	}

	public OlapBuilderTimeWizardHierarchy( String name, OlapBuilderAllLevelParsedDefinition allLevel, boolean isDefault, OlapLevelType... levelTypes )
	{
		// The cast selects the super constructor taking a level list. No levels are passed because
		// getLevels() derives them from levelDefinitions.
		super( name, isDefault, allLevel, ( List<IOlapBuilderHierarchyLevelDef> ) null );

		for ( OlapLevelType levelType : levelTypes )
			levelDefinitions.add( new OlapBuilderTimeWizardHierarchyLevel( levelType ) );
	}

	public OlapBuilderTimeWizardHierarchyLevel[] getLevelDefinitions()
	{
		// Returns a new array, so changing it does not change the hierarchy's levels.
		return levelDefinitions.toArray( new OlapBuilderTimeWizardHierarchyLevel[0] );
	}

	/**
	 * The facts are indexed on the last level.
	 */
	public boolean isFactIndexing( int levelIndex )
	{
		// With three levels (year, month, day), only index 2 returns true. With no levels the last
		// index is -1, so no valid index matches.
		return levelIndex == levelDefinitions.size() - 1;
	}

	public Locale getLocale()
	{
		if ( resolvedLocale == null )
			resolvedLocale = locale == null ? Locale.ENGLISH : Locale.forLanguageTag( locale );

		return resolvedLocale;
	}

	/**
	 * One level per time level, without key and name columns (the builder creates them).
	 */
	@Override
	public List<IOlapBuilderHierarchyLevelDef> getLevels()
	{
		if ( timeLevels == null )
		{
			List<IOlapBuilderHierarchyLevelDef> levels = new ArrayList<>();

			for ( int idx = 0; idx < levelDefinitions.size(); idx++ )
			{
				OlapBuilderTimeWizardHierarchyLevel levelDef = levelDefinitions.get( idx );
				// The key and name columns are null because the builder creates them. Only the
				// last level is flagged as fact indexing.
				levels.add( new OlapBuilderHierarchyLevel( levelDef, null, null, levelDef.getOrderKind(), isFactIndexing( idx ) ) );
			}

			timeLevels = levels;
		}

		return timeLevels;
	}

	@Override
	protected OlapBuilderProperty getOrderMemberProperty( IOlapBuilderHierarchyLevelDef level )
	{
		// No member property drives the member order of these levels.
		return null;
	}

	/**
	 * The levels follow the time divisions (from the largest): they cannot be reordered.
	 */
	@Override
	public boolean orderLevels( List<String> orderedNames )
	{
		return false;
	}

	/**
	 * No table column is behind the levels.
	 */
	@Override
	public List<OlapBuilderDataColumnRef> getAllFactIndexingColumns()
	{
		return new ArrayList<>();
	}

	/**
	 * The levels are not user defined: no column to check.
	 */
	@Override
	public OlapBuilderHierarchyValidator getValidator()
	{
		return OlapBuilderHierarchyValidator.NOP2;
	}

	@Override
	public boolean mightBeIndexingByOneLevel()
	{
		return true;
	}

	/**
	 * The members are built by the dimension builder of the time wizard dimension (through regular
	 * multi-level hierarchies), never by a builder of this hierarchy.
	 */
	@Override
	public IOlapBuilderDimensionListener createBuilder( OlapBuilderContext context, OlapDimension dimension )
	{
		// Always throws: asking this hierarchy for a builder is a programming error.
		throw new CdShouldNotBeHereProgrammingException( "time wizard hierarchy [" + getName() + "] built by its dimension" );
	}
}
