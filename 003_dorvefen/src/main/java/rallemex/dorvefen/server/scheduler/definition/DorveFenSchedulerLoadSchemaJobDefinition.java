/*
 * Defines the load-schema job. It adds a schema factory file name and the full-load,
 * keep-MDX-cache and offline snapshot options to the shared job settings. Each option has a
 * CdProperty constant and an XML element, while schemaName is runtime-only state kept out of XML.
 * setupForEmptyModel gives a blank instance a cron trigger and getValidator returns the matching
 * validator. getInfoForLogging and toString build text from the options.
 */
package rallemex.dorvefen.server.scheduler.definition;

import rallemex.common.bean.IEmptyable;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerCronTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerTriggerDefinition;
import rallemex.dorvefen.server.scheduler.validation.DorveFenSchedulerDefinitionValidationContext;
import rallemex.dorvefen.server.scheduler.validation.DorveFenSchedulerLoadSchemaJobDefinitionValidator;
import rallemex.dorvefen.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

/**
 * Load-schema job. Its XML element name is loadSchema, matching the element-ref list in
 * DorveFenSchedulerJobDefinitions.
 */
@XmlRootElement(name = "loadSchema")
public class DorveFenSchedulerLoadSchemaJobDefinition
		extends DorveFenSchedulerJobDefinition<DorveFenSchedulerLoadSchemaJobDefinition>
		implements IEmptyable<DorveFenSchedulerLoadSchemaJobDefinition> {

	/**
	 * These constants name the subclass fields for the property framework. Each string matches a
	 * field name below, and access is declared as FIELD.
	 */
	public static final CdProperty SCHEMA_FACTORY = new CdReadWriteProperty(
			DorveFenSchedulerLoadSchemaJobDefinition.class,
			"schemaFactoryFileName",
			CdProperty.Access.FIELD
	);

	public static final CdProperty FULL_LOAD = new CdReadWriteProperty(
			DorveFenSchedulerLoadSchemaJobDefinition.class,
			"fullLoad",
			CdProperty.Access.FIELD
	);

	public static final CdProperty KEEP_MDX_RESULT_CACHE = new CdReadWriteProperty(
			DorveFenSchedulerLoadSchemaJobDefinition.class,
			"keepMdxResultCache",
			CdProperty.Access.FIELD
	);

	public static final CdProperty OFFLINE = new CdReadWriteProperty(
			DorveFenSchedulerLoadSchemaJobDefinition.class,
			"offlineSnapshot",
			CdProperty.Access.FIELD
	);

	public static final CdProperty GENERATE_OFFLINE = new CdReadWriteProperty(
			DorveFenSchedulerLoadSchemaJobDefinition.class,
			"generateOfflineSnapshot",
			CdProperty.Access.FIELD
	);

	/**
	 * Required in XML and set by the two-argument constructor. The no-argument constructor leaves
	 * it null until unmarshalling fills it.
	 */
	@XmlElement(name = "schemaFactoryFileName", required = true)
	private String schemaFactoryFileName;

	@XmlElement(name = "fullLoad", required = false)
	private boolean fullLoad;

	@XmlElement(name = "keepMdxResultCache", required = false, defaultValue = "false")
	private boolean keepMdxResultCache = false;

	@XmlElement(name = "offlineSnapshot", required = false)
	@Nullable
	private String offlineSnapshot;

	@XmlElement(name = "generateOfflineSnapshot", required = false)
	private boolean generateOfflineSnapshot;

	/**
	 * Runtime-only and never read from XML; it stays null until setSchemaName is called.
	 */
	@XmlTransient
	@Nullable
	private String schemaName = null;

	public DorveFenSchedulerLoadSchemaJobDefinition() {
	}

	public DorveFenSchedulerLoadSchemaJobDefinition(String schemaFactoryFileName, DorveFenSchedulerTriggerDefinition trigger) {
		super(trigger);
		this.schemaFactoryFileName = schemaFactoryFileName;
	}

	/**
	 * Gives an empty model a cron trigger, so the trigger is not null after this call. The other
	 * fields keep their defaults.
	 */
	@Override
	public DorveFenSchedulerLoadSchemaJobDefinition setupForEmptyModel() {
		trigger = new DorveFenSchedulerCronTriggerDefinition();
		return this;
	}

	/**
	 * Creates a new validator on each call.
	 */
	@Override
	public OlapValidator<DorveFenSchedulerDefinitionValidationContext, DorveFenSchedulerDefinition, DorveFenSchedulerLoadSchemaJobDefinition>
		getValidator() {
		return new DorveFenSchedulerLoadSchemaJobDefinitionValidator();
	}

	@Nullable
	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(@Nullable String schemaName) {
		this.schemaName = schemaName;
	}

	public String getSchemaFactoryFileName() {
		return schemaFactoryFileName;
	}

	public boolean isFullLoad() {
		return fullLoad;
	}

	public boolean isKeepMdxResultCache() {
		return keepMdxResultCache;
	}

	/**
	 * Turns an empty stored value into null, so callers need only a null check. For example, ""
	 * returns null.
	 */
	@Nullable
	public String getOfflineSnapshot() {
		return CdStringUtils.isEmpty(offlineSnapshot)
				? null
				: offlineSnapshot;
	}

	public boolean isGenerateOfflineSnapshot() {
		return generateOfflineSnapshot;
	}

	/**
	 * Builds one line from the flags, and only options that are set add text. For example, a
	 * disabled full-load job on file sales.xml gives "(disabled) load schema : sales.xml
	 * (full-load)".
	 */
	@Override
	public String getInfoForLogging() {
		String enabled = !isEnabled() ? "(disabled) " : "";
		String mode = isFullLoad() ? " (full-load)" : "";
		String keepMdxCache = isKeepMdxResultCache() ? " (keep-MDX-cache)" : "";
		// Calls getOfflineSnapshot rather than reading the field, so an empty string adds nothing.
		String offline = getOfflineSnapshot() != null ? " (offline-snapshot:" + getOfflineSnapshot() + ")" : "";
		String generateOffline = generateOfflineSnapshot ? " (generate-offline-snapshot)" : "";
		return enabled + "load schema : " + schemaFactoryFileName + mode + keepMdxCache + offline + generateOffline;
	}

	@Override
	public String toString() {
		// Appends the factory file name to the uuid, as in "<uuid> : sales.xml".
		return super.toString() + " : " + schemaFactoryFileName;
	}

}
