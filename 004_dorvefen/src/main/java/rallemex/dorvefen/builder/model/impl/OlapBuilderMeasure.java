/*
 * Describes a single measure as stored in XML: its name, aggregation type (SUM unless set),
 * optional rollup hierarchy, cell properties, empty-is-zero flag and a reference to its data
 * column. Every constructor with arguments ends in the five-argument form, which keeps the live
 * column object and also derives the reference that is saved. After loading, only the reference is
 * known, and solveReference must resolve it to a column before getKey, getInputValueType or
 * getFactDataTypeDecoration can be used. The two JAXB callbacks make sure a uuid exists on both
 * reading and writing, and they move cell properties from the attribute form to the element form.
 */
package rallemex.dorvefen.builder.model.impl;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderMeasureValidator;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidator;
import rallemex.dorvefen.builder.type.OlapBuilderColumnDecorationType;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.enums.OlapAggregationType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "measure")
@XmlAccessorType(XmlAccessType.FIELD)
public class OlapBuilderMeasure implements IOlapBuilderMeasureDef, IOlapBuilderJaxbListener {

	public static final CdProperty UUID = new CdReadWriteProperty(OlapBuilderMeasure.class, "uuid");
	public static final CdProperty NAME = new CdReadWriteProperty(OlapBuilderMeasure.class, "name");
	public static final CdProperty ROLLUP_HIERARCHY = new CdReadWriteProperty(OlapBuilderMeasure.class, "rollupHierarchy");
	public static final CdProperty COLUMN = new CdReadWriteProperty(OlapBuilderMeasure.class, "columnRef");
	public static final CdProperty AGGREGATION_TYPE = new CdReadWriteProperty(OlapBuilderMeasure.class, "aggregationType");
	public static final CdProperty EMPTY_IS_ZERO = new CdReadWriteProperty(OlapBuilderMeasure.class, "emptyIsZero");
	public static final CdProperty CELL_PROPERTIES = new CdReadWriteProperty(OlapBuilderMeasure.class, "cellProperties");
	public static final CdProperty SELECTED = new CdReadWriteProperty(OlapBuilderMeasure.class, "selected");

	/**
	 * Each new instance gets a random uuid; proto clears it, and both JAXB callbacks create a new
	 * one whenever it is null.
	 */
	@XmlAttribute(name = "uuid", required = true)
	private String uuid = java.util.UUID.randomUUID().toString();

	@XmlAttribute(required = true)
	private String name;

	@XmlElement(name = "rollupHierarchy", required = false)
	@Nullable
	private String rollupHierarchy;

	@XmlElement(name = "dataColumn", required = true)
	private OlapBuilderDataColumnRef columnRef;

	@XmlAttribute(required = true)
	private OlapAggregationType aggregationType = OlapAggregationType.SUM;

	@XmlAttribute(required = false)
	@Nullable
	private OlapBuilderInputType factDataType;

	/**
	 * Attribute form of the cell properties. afterUnmarshal copies it into cellProperties only
	 * when the element form is absent, and beforeMarshal clears it so that only the element form
	 * gets written.
	 */
	@Nullable
	@XmlAttribute(name = "cellProperties", required = false)
	private String _cellProperties;

	@Nullable
	@XmlElement(name = "cellProperties", required = false)
	private String cellProperties;

	@XmlElement(name = "emptyIsZero")
	@Nullable
	private Boolean emptyIsZero;

	/**
	 * Not persisted: after unmarshalling it is null until solveReference fills it, and methods
	 * that read it throw a NullPointerException before then.
	 */
	@XmlTransient
	private IOlapBuilderDataColumnDef column;

	@XmlTransient
	private boolean isManyToManyMember;

	/**
	 * Null and false both mean not selected; see isSelected.
	 */
	@XmlTransient
	private Boolean selected;

	public OlapBuilderMeasure() {
	}

	/**
	 * factDataType must not be null, because its name is read to build the column. The column gets
	 * that type, the type's name and the measure name as arguments.
	 */
	public OlapBuilderMeasure(String name, OlapAggregationType aggregationType, OlapBuilderInputType factDataType, boolean isManyToMany) {
		this(name, aggregationType, new OlapBuilderDataColumn(factDataType, factDataType.getName(), name));
		this.factDataType = factDataType;
		this.isManyToManyMember = isManyToMany;
	}

	/**
	 * Shortcut that backs the measure with a double column named like the measure.
	 */
	public OlapBuilderMeasure(String name, OlapAggregationType aggregationType) {
		this(name, aggregationType, OlapBuilderDataColumn.createDoubleColumn(name));
	}

	public OlapBuilderMeasure(String name, OlapAggregationType aggregationType, IOlapBuilderDataColumnDef column) {
		this(name, aggregationType, column, null);
	}

	public OlapBuilderMeasure(String name, OlapAggregationType aggregationType, IOlapBuilderDataColumnDef column, @Nullable String cellProperties) {
		this(name, aggregationType, null, column, cellProperties);
	}

	public OlapBuilderMeasure(String name, OlapAggregationType aggregationType, @Nullable String rollupHierarchy, IOlapBuilderDataColumnDef column, @Nullable String cellProperties) {
		this.name = name;
		this.aggregationType = aggregationType;
		this.rollupHierarchy = rollupHierarchy;
		this.cellProperties = cellProperties;
		this.column = column;
		// The reference is derived from the column so that writing this measure to XML saves a
		// link to the column and not the column itself.
		this.columnRef = OlapBuilderDataColumnRef.asRef(column);
	}

	public boolean isSelected() {
		return selected != null && selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * A template instance with no uuid and marked selected; a uuid is assigned only when it is
	 * marshalled or unmarshalled.
	 */
	public static IOlapBuilderMeasureDef proto() {
		OlapBuilderMeasure proto = new OlapBuilderMeasure();
		proto.uuid = null;
		proto.selected = true;
		return proto;
	}

	@Override
	public IOlapBuilderMeasureDef setupForEmptyModel() {
		return this;
	}

	@Override
	public void beforeMarshal() {
		// Clearing the attribute first means a value read from the attribute form is written back
		// only as the element.
		_cellProperties = null;

		if (this.uuid == null) {
			this.uuid = java.util.UUID.randomUUID().toString();
		}
	}

	@Override
	public void afterUnmarshal() {
		// The element form wins: the attribute value is used only when no element value was read.
		if (cellProperties == null) {
			cellProperties = _cellProperties;
		}

		if (this.uuid == null) {
			this.uuid = java.util.UUID.randomUUID().toString();
		}
	}

	@Override
	public String getKey() {
		// The key is the column name, not the measure name, so renaming the measure does not
		// change it.
		return getColumn().getName();
	}

	@Override
	public OlapBuilderInputType getFactDataType() {
		// Without an explicit type the column type is used. Only the many-to-many constructor sets
		// one, so all other measures report their column's type.
		return factDataType == null ? getInputValueType() : factDataType;
	}

	@Override
	@Nullable
	public OlapBuilderColumnDecorationType getFactDataTypeDecoration() {
		// Reads the column directly, so it throws if the column has not been resolved yet.
		return column.getDecorationType();
	}

	@Override
	public String getUUID() {
		return uuid;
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
	public String getRollupHierarchy() {
		return rollupHierarchy;
	}

	public void setRollupHierarchy(@Nullable String rollupHierarchy) {
		this.rollupHierarchy = rollupHierarchy;
	}

	@Override
	public OlapBuilderInputType getInputValueType() {
		return getColumn().getType();
	}

	@Override
	public OlapAggregationType getAggregationType() {
		return aggregationType;
	}

	public void setAggregationType(OlapAggregationType aggregationType) {
		this.aggregationType = aggregationType;
	}

	@Override
	public boolean emptyIsZero() {
		// Missing in XML means false.
		return emptyIsZero == null ? false : emptyIsZero;
	}

	/**
	 * Only the stored reference changes; the live column stays as it was until solveReference runs
	 * again.
	 */
	public void setColumnRef(OlapBuilderDataColumnRef columnRef) {
		this.columnRef = columnRef;
	}

	@Override
	public IOlapBuilderDataColumnDef getColumn() {
		return column;
	}

	@Nullable
	@Override
	public String getCellProperties() {
		return cellProperties;
	}

	@Override
	public void solveReference(OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef dataTable) {
		// Replaces the column with whatever the solver finds for the stored reference in the given
		// table, so call it after loading or after setColumnRef.
		this.column = referenceSolver.getColumn(dataTable, columnRef);
	}

	@Override
	public boolean isManyToManyMember() {
		return isManyToManyMember;
	}

	@Override
	public OlapBuilderValidator<IOlapBuilderBaseFactsDef, IOlapBuilderMeasureDef> getValidator() {
		// A new validator is created on every call; none is cached.
		return new OlapBuilderMeasureValidator();
	}

	@Override
	public String getContextVisualId() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
