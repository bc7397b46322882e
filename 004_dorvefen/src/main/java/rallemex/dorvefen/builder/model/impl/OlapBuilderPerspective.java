/*
 * Holds a named perspective as stored in XML: its definition text, default flag, optional
 * description and the id of the cube it belongs to. Only the cube id is persisted; the cube object
 * is filled either by the constructor or later by solveReference, which looks it up from that id.
 * getOlapCube then turns that cube into a runtime cube by looking up its name in a schema, so it
 * depends on the reference having been resolved first.
 */
package rallemex.dorvefen.builder.model.impl;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.common.OlapBuilderCubeXmlIdentifier;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderPerspectiveDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderPerspectivesValidator;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "perspectives")
public class OlapBuilderPerspective implements IOlapBuilderPerspectiveDef {

	public static final CdProperty NAME = new CdReadWriteProperty(OlapBuilderPerspective.class, "name");
	public static final CdProperty DESCRIPTION = new CdReadWriteProperty(OlapBuilderPerspective.class, "description");
	public static final CdProperty DEFINITION = new CdReadWriteProperty(OlapBuilderPerspective.class, "definition");
	public static final CdProperty IS_DEFAULT = new CdReadWriteProperty(OlapBuilderPerspective.class, "isDefault");
	/**
	 * Editable cube property; getType is overridden so editors treat its value as a cube
	 * identifier rather than a plain string.
	 */
	public static final CdProperty CUBE = new CdReadWriteProperty(OlapBuilderPerspective.class, "cubeId") {
		@Override
		public Class<?> getType() {
			return OlapBuilderCubeXmlIdentifier.class;
		}
	};

	/**
	 * Optional; an empty value is treated as no cube by getCubeId.
	 */
	@XmlAttribute(required = false, name = "cubeId")
	private String cubeId;

	@XmlAttribute(required = true, name = "name")
	private String name;

	@XmlAttribute(required = false, name = "description")
	@Nullable
	private String description;

	@XmlAttribute(required = true, name = "isDefault")
	private boolean isDefault;

	@XmlElement(required = true, name = "definition")
	private String definition;

	/**
	 * Not persisted, so after unmarshalling it is null until solveReference runs.
	 */
	@XmlTransient
	@Nullable
	private IOlapBuilderCubeDef cube;

	public OlapBuilderPerspective() {
	}

	public OlapBuilderPerspective(String name, String definition, boolean isDefault) {
		this(name, definition, isDefault, null);
	}

	/**
	 * The cube id is taken from the given cube, so both fields agree from the start; a null cube
	 * leaves the id null.
	 */
	public OlapBuilderPerspective(String name, String definition, boolean isDefault, @Nullable OlapBuilderCube cube) {
		this.name = name;
		this.definition = definition;
		this.isDefault = isDefault;
		this.cube = cube;
		this.cubeId = cube != null ? cube.getId() : null;
	}

	public OlapBuilderPerspective setupForEmptyModel_2() {
		return this;
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	@Nullable
	public String getDescription() {
		return description;
	}

	@Override
	public boolean isDefault() {
		return isDefault;
	}

	@Override
	@Nullable
	public String getCubeId() {
		// A value that CdStringUtils.isEmpty reports as empty is returned as null, so callers and
		// solveReference see a single form of no cube.
		return CdStringUtils.isEmpty(cubeId)
				? null
				: cubeId;
	}

	@Override
	@Nullable
	public IOlapBuilderCubeDef getCube() {
		return cube;
	}

	@Override
	public String getDefinition() {
		return definition;
	}

	@Override
	@Nullable
	public OlapRegularCube getOlapCube(OlapNameContext nameContext, OlapSchema schema) {
		// Gives null when no cube is set or resolved. Otherwise the runtime cube is found by the
		// builder cube's name, not by its id, so it depends on names matching between the builder
		// model and the schema.
		return cube == null
				? null
				: schema.lookupCubeByName(nameContext, cube.getName());
	}

	@Override
	public String getContextVisualId() {
		return name;
	}

	@Override
	public OlapValidator getValidator() {
		// A new validator is created on every call; none is cached.
		return new OlapBuilderPerspectivesValidator();
	}

	@Override
	public void solveReference(OlapBuilderReferenceSolver referenceSolver, @Nullable IOlapBuilderTabularDataDef dataView) {
		// Always replaces the current cube, even when getCubeId gives null; the data view argument
		// is not used.
		this.cube = referenceSolver.getCube(getCubeId());
	}
}
