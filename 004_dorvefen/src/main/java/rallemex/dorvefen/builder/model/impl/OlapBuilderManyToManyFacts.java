/*
 * Holds a many-to-many facts definition that is read from and written to XML, keeping only its id,
 * cube name and deploy flag there. The links to regular facts are collected at run time through
 * setLinkToFacts into an in-memory set, and isNeeded reports true only once at least one link has
 * been recorded. Its measures are not stored but built on request: each dimension gets a COUNT
 * measure over a Java-object column named after it. Partitioning is fixed to none and the measure
 * group name is fixed, while the cube definition is created lazily on first request and then
 * reused.
 */
package rallemex.dorvefen.builder.model.impl;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.common.OlapBuilderTabularDataXmlIdentifier;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderBaseFacts;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderFacts;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderM2MDef;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderTableListener;
import rallemex.dorvefen.builder.model.builders.facts.OlapBuilderManyToManyBuilder;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderManyToManyFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderManyToManyValidator;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidator;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.enums.OlapPartitioningType;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.entity.level.OlapLevel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "manyToMany")
public class OlapBuilderManyToManyFacts<T extends IOlapBuilderTabularDataDef> extends OlapBuilderBaseFacts<T, IOlapBuilderSchemaDef, IOlapBuilderManyToManyFactsDef> implements IOlapBuilderManyToManyFactsDef {

	/**
	 * Editable property for the data table id; getType is overridden so editors treat its value as
	 * a tabular-data identifier rather than a plain value.
	 */
	public static final CdProperty DATA_VIEW = new CdReadWriteProperty(OlapBuilderFacts.class, "dataTableId") {
		@Override
		public Class<?> getType() {
			return OlapBuilderTabularDataXmlIdentifier.class;
		}
	};
	public static final CdProperty UNRESOLVED_ROWS_BEHAVIOR = new CdReadWriteProperty(OlapBuilderFacts.class, "unresolvedRowsBehavior");
	public static final CdProperty CUBE_NAME = new CdReadWriteProperty(OlapBuilderManyToManyFacts.class, "cubeName");
	public static final CdProperty EXPORT_AS_CUBE = new CdReadWriteProperty(OlapBuilderManyToManyFacts.class, "deployAsCube");

	/**
	 * Required in XML; the constructors fill it with a random UUID, which unmarshalling then
	 * replaces with the stored id.
	 */
	@XmlAttribute(required = true)
	private String id;

	@XmlAttribute(name = "cubeName")
	private String cubeName;

	@XmlAttribute(name = "deployAsCube", required = false)
	private boolean deployAsCube;

	/**
	 * Not written to XML; stays null until getCubeDefinition first builds it.
	 */
	@XmlTransient
	private OlapBuilderCube cubeDef;

	/**
	 * Not persisted, so after loading it starts empty and must be refilled through setLinkToFacts.
	 * As a HashSet, a link equal to one already present is not added twice.
	 */
	@XmlTransient
	private Set<OlapBuilderM2MDef> m2mMaps = new HashSet<>();

	/**
	 * No-argument form for XML binding: facts are not aggregated and the measure list starts
	 * empty.
	 */
	public OlapBuilderManyToManyFacts() {
		super(false, new ArrayList<IOlapBuilderMeasureDef>());
		this.id = UUID.randomUUID().toString();
	}

	public OlapBuilderManyToManyFacts(boolean aggregateDataSourceFacts, List<IOlapBuilderMeasureDef> measures) {
		super(aggregateDataSourceFacts, measures);
		this.id = UUID.randomUUID().toString();
	}

	@Override
	public String getUUID() {
		return id;
	}

	public Set<OlapBuilderM2MDef> getM2mMaps() {
		return m2mMaps;
	}

	@Override
	public void setLinkToFacts(OlapBuilderFacts factDef, OlapBuilderM2MDef m2mDef) {
		m2mMaps.add(m2mDef);
	}

	@Override
	public boolean isNeeded() {
		// False until the first link is added, so a definition with no links reports itself as not
		// needed.
		return !m2mMaps.isEmpty();
	}

	@Override
	@Nullable
	public String getDescription() {
		return null;
	}

	@Override
	public String getCubeName() {
		return cubeName;
	}

	public void setCubeName(String cubeName) {
		this.cubeName = cubeName;
	}

	/**
	 * The defined measures are returned through an unchecked cast; none of the per-dimension
	 * measures from getMeasureDef are added here.
	 */
	@Override
	public List<IOlapBuilderMeasureDef> getMeasures() {
		//noinspection unchecked
		return getDefinedMeasures();
	}

	/**
	 * A new measure is built on each call, each with its own fresh uuid. For a dimension named
	 * "Region" this yields a measure "M-Region" with COUNT aggregation over a Java-object column,
	 * flagged as a many-to-many member.
	 */
	private OlapBuilderMeasure buildMeasure(IOlapBuilderDimensionDef dimensionDef) {
		return new OlapBuilderMeasure(getMeasureName(dimensionDef.getName()), OlapAggregationType.COUNT, OlapBuilderInputType.JAVA_OBJECT, true);
	}

	/**
	 * Public and static so that other code can derive the same name from a dimension name without
	 * an instance, e.g. "Product" gives "M-Product".
	 */
	public static String getMeasureName(String dimensionName) {
		return "M-" + dimensionName;
	}

	@Override
	public OlapBuilderValidator<IOlapBuilderSchemaDef, IOlapBuilderManyToManyFactsDef> getValidator() {
		return new OlapBuilderManyToManyValidator();
	}

	@Override
	public IOlapBuilderTableListener createFactBuilder(OlapBuilderContext context, OlapRegularCube cube) {
		return new OlapBuilderManyToManyBuilder(context, this);
	}

	@Override
	public String getMeasureGroupName() {
		return "many-to-many";
	}

	/**
	 * The group name is fixed by getMeasureGroupName, so any call to change it throws.
	 */
	@Override
	public void setMeasureGroupName(String name) {
		throw new RuntimeException("internal error: inconsistent usage of #setMeasureGroupName()");
	}

	@Override
	@Nullable
	public String getPartitioningLevelName() {
		return null;
	}

	@Override
	public OlapPartitioningType getPartitioningType() {
		return OlapPartitioningType.NONE;
	}

	/**
	 * Returns null even though the type is NONE, so callers must not assume a level exists.
	 */
	@Override
	public OlapLevel getPartitioningLevel() {
		return null;
	}

	public void setDeployAsCube(boolean deployAsCube) {
		this.deployAsCube = deployAsCube;
	}

	@Override
	public boolean deployAsCube() {
		return deployAsCube;
	}

	@Override
	public synchronized IOlapBuilderCubeDef getCubeDefinition() {
		if (cubeDef == null) {
			cubeDef = new OlapBuilderCube(cubeName, "Many-to-Many cube", this);
		}
		return cubeDef;
	}

	@Override
	public IOlapBuilderMeasureDef getMeasureDef(IOlapBuilderDimensionDef key) {
		return buildMeasure(key);
	}

	@Override
	public String getName() {
		return cubeName;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getContextVisualId() {
		return getName();
	}
}
