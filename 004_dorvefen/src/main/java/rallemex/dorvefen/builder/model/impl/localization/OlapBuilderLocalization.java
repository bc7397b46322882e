/*
 * Holds the XML-bound localization settings of a builder model: whether localization is enabled
 * and the id of the tabular data that supplies the translations. JAXB fills the two attributes,
 * then solveReference looks the id up through the reference solver and caches the resulting table
 * in a transient field. isActivated reports true only after that lookup has produced a table. The
 * two CdProperty constants name the bound properties.
 */
package rallemex.dorvefen.builder.model.impl.localization;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.common.OlapBuilderTabularDataXmlIdentifier;
import rallemex.dorvefen.builder.model.def.IOlapBuilderLocalizationDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderLocalizationValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "localization")
public class OlapBuilderLocalization implements IOlapBuilderLocalizationDef {
	public static final CdProperty	ENABLED			= new CdReadWriteProperty(OlapBuilderLocalization.class, "enabled");
	/**
	 * The anonymous subclass makes the dataTableId property report
	 * OlapBuilderTabularDataXmlIdentifier as its type.
	 */
	public static final CdProperty	DATA_VIEW		= new CdReadWriteProperty(OlapBuilderLocalization.class, "dataTableId") {
		@Override
		public Class<?> getType() {
			return OlapBuilderTabularDataXmlIdentifier.class;
		}
	};

	@XmlAttribute(name = "enabled", required = false)
	private boolean									enabled;
	@XmlAttribute(name = "dataTableId")
	private String									dataTableId;
	/**
	 * Not marshalled, so it stays null after unmarshalling until solveReference resolves
	 * dataTableId.
	 */
	@XmlTransient
	private IOlapBuilderTabularDataDef				dataTable;


	/**
	 * Without an argument, enabled defaults to false and dataTableId to null.
	 */
	public OlapBuilderLocalization() {
	}


	public OlapBuilderLocalization(boolean defaultEnabled) {
		this.enabled = defaultEnabled;
	}

	
	public OlapBuilderLocalization(boolean defaultEnabled, String defaultDataTable) {
		this.enabled = defaultEnabled;
		this.dataTableId = defaultDataTable;
	}


	/**
	 * All three checks must pass; for example, enabled with dataTableId set but before
	 * solveReference has run still gives false, because the view is null.
	 */
	@Override
	public boolean isActivated() {
		if(!enabled)
			return false;
		if (CdStringUtils.isEmpty(dataTableId))
			return false;
		IOlapBuilderTabularDataDef view = getDataView();
		if(view==null)
			return false;
		return true;
	}


	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	@Nullable
	public String getDataTableId() {
		return dataTableId;
	}


	@Override
	public IOlapBuilderTabularDataDef getDataView() {
		return dataTable;
	}


	public String getName() {
		return "Localization";
	}

	@Override
	public String getContextVisualId() {
		return getName();
	}


	/**
	 * The dataView argument is not used. The lookup runs only when enabled, so a disabled
	 * localization leaves dataTable as it was.
	 */
	@Override
	public void solveReference(OlapBuilderReferenceSolver referenceSolver, @Nullable IOlapBuilderTabularDataDef dataView) {
		if(isEnabled()) {
			dataTable = referenceSolver.getTabularData(dataTableId);
		}
	}


	@Override
	public OlapBuilderLocalizationValidator getValidator() {
		return new OlapBuilderLocalizationValidator();
	}
}
