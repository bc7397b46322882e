/*
 * Holds the server settings bound from the dorveFenProperties XML element and turns their raw
 * strings into typed values. After JAXB fills the fields, validate() supplies two defaults. It
 * then checks each property in its list by looking up the Java field of that name through
 * reflection and having the DorveFenServerProperty parse it, stopping at the first error. The
 * typed getters read the same objects afterwards, and many fall back to a fixed value when a field
 * is null. getOrderedProperties() lists every property field with its current text, sorted by
 * field name.
 */
package rallemex.dorvefen.server.configuration;

import rallemex.common.collection.CdPair;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Server settings read from XML; every setting is an DorveFenServerProperty holding its raw string
 * value. Optional fields that have an initializer keep that default when the element is absent.
 * validate() fills in some defaults and type-checks each value, so call it before using the
 * getters.
 */
@XmlRootElement(name = "dorveFenProperties")
public class DorveFenServerProperties {
	

	/**
	 * This property specifies for how to behave when a fatal exception is thrown by the server. When this property is set
	 * to true, the application is immediately exited. This could be useful to avoid non-consistent server states. Default
	 * value is true. If false, the application continues the execution. If this property is not specified, the default
	 * behaviour statement is applied.     
	 */
	@XmlElement(name = "fatalErrorExit", required = false)
	private DorveFenServerProperty fatalErrorExit;
	
	
	/**
	 * Avoid the role "Own role" to be modify by user.
	 */
	@XmlElement(name = "disableEditOwnsRole", required = false)
	private DorveFenServerProperty disableEditOwnsRole;

	/**
	 * Left null when the element is absent, and isDisableLoadOnStartupSchema() then returns false.
	 */
	@XmlElement(name = "disableLoadOnStartupSchema", required = false)
	private DorveFenServerProperty disableLoadOnStartupSchema;

	@XmlElement(name = "gcInfoActive", required = false)
	private DorveFenServerProperty gcInfoActive;

	/**
	 * When absent, getGcInfoMillis() returns 200, the same value the typed constructor stores.
	 */
	@XmlElement(name = "gcInfoMillis", required = false)
	private DorveFenServerProperty gcInfoMillis;

	/**
	 * Required by the XML binding and again by validateFileSystemRootProperty(), but an empty
	 * value is still accepted and makes getFileSystemRoot() return null.
	 */
	@XmlElement(name = "fileSystemRoot", required = true)
	private DorveFenServerProperty fileSystemRoot;
	
	/**
	 * Absent means false in isFileSystemRootVisibleInDocs().
	 */
	@XmlElement(name = "fileSystemRootVisibleInDocs", required = false)
	private DorveFenServerProperty fileSystemRootVisibleInDocs;
	
	@XmlElement(name = "additionalPlugins", required = false)
	private DorveFenServerProperty additionalPlugins;
	
	@XmlElement(name = "systemTrayIcon", required = true)
	private DorveFenServerProperty systemTrayIcon;
	
	/**
	 * The typed constructor stores its maxSchemaDefinitionFileSizeForDeployment argument here, and
	 * getMaxSchemaDefinitionFileSizeForDeployment() reads it back.
	 */
	@XmlElement(name = "maxSchemaDefinitionFileSizeForDeploymentZipped", required = true)
	private DorveFenServerProperty maxSchemaDefinitionFileSizeForDeploymentZipped;
	
	@XmlElement(name = "maxFileSizeForGuiVisualization", required = true)
	private DorveFenServerProperty maxFileSizeForGuiVisualization;
	
	@XmlElement(name = "maxChildrenCountForMdxDebugger", required = true)
	private DorveFenServerProperty maxChildrenCountForMdxDebugger;
	
	@XmlElement(name = "maxChildrenCountForSchemaBrowser", required = true)
	private DorveFenServerProperty maxChildrenCountForSchemaBrowser;
	
	@XmlElement(name = "maxMemberCountForBrowseDimension", required = false)
	private DorveFenServerProperty maxMemberCountForBrowseDimension;

	@XmlElement(name = "maxRowCountForBrowseDataTable", required = true)
	private DorveFenServerProperty maxRowCountForBrowseDataTable;

	@XmlElement(name = "unmapOff", required = false)
	private DorveFenServerProperty unmapOff = new DorveFenServerProperty("false");
	
	@XmlElement(name = "vectorParallelSortOff", required = false)
	private DorveFenServerProperty vectorParallelSortOff = new DorveFenServerProperty("false");
	
	@XmlElement(name = "allocatorOff", required = false)
	@Nullable
	private DorveFenServerProperty allocatorOff = new DorveFenServerProperty("false");
	
	@XmlElement(name = "singleMeasureDimensionalityOff", required = false)
	private DorveFenServerProperty singleMeasureDimensionalityOff = new DorveFenServerProperty("false");
	
	@XmlElement(name = "nonMappedPermissionsOff", required = false)
	private DorveFenServerProperty nonMappedPermissionsOff = new DorveFenServerProperty("false");
	
	@XmlElement(name = "schemaPermissionsCacheOff", required = false)
	private DorveFenServerProperty schemaPermissionsCacheOff = new DorveFenServerProperty("false");

	/**
	 * The Java name differs from the dotted element name, and validate() looks the field up by the
	 * Java name uxPaginationPageSize, so renaming this field means updating that string too.
	 */
	@XmlElement(name = "ux.pagination.pageSize", required = false)
	private DorveFenServerProperty uxPaginationPageSize = new DorveFenServerProperty("10");

	/**
	 * Parsed by asIntegers(), so the initial text yields [5, 10, 20, 30, 40, 50].
	 */
	@XmlElement(name = "ux.pagination.pageSizes", required = false)
	private DorveFenServerProperty uxPaginationPageSizes = new DorveFenServerProperty("5, 10, 20, 30, 40, 50");

	@XmlElement(name = "report.viz.enabled", required = false)
	private DorveFenServerProperty reportVizEnabled = new DorveFenServerProperty("false");

	@XmlElement(name = "report.v8.enabled", required = false)
	private DorveFenServerProperty reportV8Enabled = new DorveFenServerProperty("true");

	@XmlElement(name = "report.pivotTable.colWidth.auto", required = false)
	private DorveFenServerProperty reportPivotTableColWidthAuto = new DorveFenServerProperty("false");

	@XmlElement(name = "report.pivotTable.topHeader.wrap", required = false)
	private DorveFenServerProperty reportPivotTableTopHeaderWrap = new DorveFenServerProperty("false");

	@XmlElement(name = "report.refreshOnDataUpdate.waitTimeout", required = false)
	private DorveFenServerProperty reportRefreshOnDataUpdateWaitTimeout = new DorveFenServerProperty("600");

	@XmlElement(name = "login.form.redirect", required = false)
	private DorveFenServerProperty loginFormRedirect = new DorveFenServerProperty("false");

	@XmlElement(name = "rest.api.ExecuteMdxScript.deprecated", required = false)
	private DorveFenServerProperty restApiExecuteMdxScriptDeprecated = new DorveFenServerProperty("true");

	public DorveFenServerProperties() {
	}

	/**
	 * Builds a complete set without XML. Besides the arguments it sets disableLoadOnStartupSchema
	 * and gcInfoActive to false and gcInfoMillis to 200. Fields without an initializer that are
	 * not set here, such as fatalErrorExit or maxMemberCountForBrowseDimension, stay null and
	 * their getters use fallbacks.
	 */
	public DorveFenServerProperties(String fileSystemRoot, boolean systemTrayIcon, int maxSchemaDefinitionFileSizeForDeployment, int maxFileSizeForGuiVisualization, int maxChildrenCountForMdxDebugger, int maxChildrenCountForSchemaBrowser, int maxRowCountForBrowseDataTable, boolean unmapOff, boolean vectorParallelSortOff) {
		disableLoadOnStartupSchema = new DorveFenServerProperty("false");
		gcInfoActive = new DorveFenServerProperty("false");
		gcInfoMillis = new DorveFenServerProperty("200");
		// String.valueOf turns a null root into the text "null", not an empty value.
		this.fileSystemRoot = new DorveFenServerProperty(String.valueOf(fileSystemRoot));
		this.systemTrayIcon = new DorveFenServerProperty(String.valueOf(systemTrayIcon));
		maxSchemaDefinitionFileSizeForDeploymentZipped = new DorveFenServerProperty(String.valueOf(maxSchemaDefinitionFileSizeForDeployment));
		this.maxFileSizeForGuiVisualization = new DorveFenServerProperty(String.valueOf(maxFileSizeForGuiVisualization));
		this.maxChildrenCountForMdxDebugger = new DorveFenServerProperty(String.valueOf(maxChildrenCountForMdxDebugger));
		this.maxChildrenCountForSchemaBrowser = new DorveFenServerProperty(String.valueOf(maxChildrenCountForSchemaBrowser));
		this.maxRowCountForBrowseDataTable = new DorveFenServerProperty(String.valueOf(maxRowCountForBrowseDataTable));
		this.unmapOff = new DorveFenServerProperty(String.valueOf(unmapOff));
		this.vectorParallelSortOff = new DorveFenServerProperty(String.valueOf(vectorParallelSortOff));
	}

    /**
     * Call after unmarshalling and before the getters. Each validated property has its value
     * replaced by the substituted text, and the integer getters rely on the parse having succeeded
     * here. The first missing mandatory or unparsable property throws OlapConfigurationException,
     * in the order listed below.
     */
    public void validate() throws OlapConfigurationException {
		// A missing element gets an explicit true, which matches the fallback in
		// isFatalErrorExit().
		if (fatalErrorExit == null) {
			fatalErrorExit = new DorveFenServerProperty("true");
		}
		
    	validateBooleanProperty("fatalErrorExit", Flag.OPTIONAL);
    	validateBooleanProperty("disableEditOwnsRole", Flag.OPTIONAL);
    	validateBooleanProperty("disableLoadOnStartupSchema", Flag.OPTIONAL);
    	validateBooleanProperty("gcInfoActive", Flag.OPTIONAL);
    	validateIntegerProperty("gcInfoMillis", Flag.OPTIONAL);
    	
    	validateFileSystemRootProperty();
    	
    	validateBooleanProperty("systemTrayIcon", Flag.MANDATORY);
    	validateIntegerProperty("maxSchemaDefinitionFileSizeForDeploymentZipped", Flag.MANDATORY);
    	validateIntegerProperty("maxFileSizeForGuiVisualization", Flag.MANDATORY);
    	validateIntegerProperty("maxChildrenCountForMdxDebugger", Flag.MANDATORY);
    	validateIntegerProperty("maxChildrenCountForSchemaBrowser", Flag.MANDATORY);

		// Filling in 100000 before the MANDATORY check means that check cannot fail for a missing
		// element, although the XML marks it optional.
		if (maxMemberCountForBrowseDimension == null) {
			maxMemberCountForBrowseDimension = new DorveFenServerProperty("100000");
		}
		validateIntegerProperty("maxMemberCountForBrowseDimension", Flag.MANDATORY);
    	validateIntegerProperty("maxRowCountForBrowseDataTable", Flag.MANDATORY);

    	validateBooleanProperty("unmapOff", Flag.OPTIONAL);
    	validateBooleanProperty("vectorParallelSortOff", Flag.OPTIONAL);
    	validateBooleanProperty("singleMeasureDimensionalityOff", Flag.OPTIONAL);

		validateIntegerProperty("uxPaginationPageSize", Flag.OPTIONAL);
		validateIntegersProperty("uxPaginationPageSizes", Flag.OPTIONAL);

		validateIntegerProperty("reportRefreshOnDataUpdateWaitTimeout", Flag.OPTIONAL);

		validateBooleanProperty("loginFormRedirect", Flag.OPTIONAL);
		validateBooleanProperty("restApiExecuteMdxScriptDeprecated", Flag.OPTIONAL);
	}

	private void validateFileSystemRootProperty() throws OlapConfigurationException {
		if (fileSystemRoot == null) {
			throw new OlapConfigurationException(OlapConfigurationErrorCode.PROPERTY_IS_MISSING, "dorveFenProperties:fileSystemRoot");
		}
		
		fileSystemRoot.validateAsFileSystemRoot("fileSystemRoot");
	}

	/**
	 * The name must be the Java field name. A null field throws PROPERTY_IS_MISSING only for
	 * MANDATORY and is skipped for OPTIONAL. A misspelled name is a coding error, reported as
	 * CdProgrammingException rather than a configuration error.
	 */
	private void validateBooleanProperty(String name, Flag flag) throws OlapConfigurationException {
		try {
			// getDeclaredField finds private fields of this class, and Field.get succeeds without
			// setAccessible because the caller is the declaring class itself.
			Field field = getClass().getDeclaredField(name);
			DorveFenServerProperty property = (DorveFenServerProperty) field.get(this);
			if (property == null) {
				if (flag == Flag.MANDATORY) {
					throw new OlapConfigurationException(OlapConfigurationErrorCode.PROPERTY_IS_MISSING, "dorveFenProperties:" + name);
				}
			} else {
				property.validateAsBoolean(name);
			}
		} catch (NoSuchFieldException | IllegalAccessException ex) {
			throw new CdProgrammingException("Property [" + name + "] error", ex);
		}
	}

	/**
	 * Same lookup as validateBooleanProperty(), but it parses with Integer.parseInt through
	 * validateAsInteger(). So "200" passes, while "200ms" or a value beyond int range fails with
	 * PROPERTY_TYPE_ERROR.
	 */
	private void validateIntegerProperty(String name, Flag flag) throws OlapConfigurationException {
		try {
			Field field = getClass().getDeclaredField(name);
			DorveFenServerProperty property = (DorveFenServerProperty) field.get(this);
			if (property == null) {
				if (flag == Flag.MANDATORY) {
					throw new OlapConfigurationException(OlapConfigurationErrorCode.PROPERTY_IS_MISSING, "dorveFenProperties:" + name);
				}
			} else {
				property.validateAsInteger(name);
			}
		} catch (NoSuchFieldException | IllegalAccessException ex) {
			throw new CdProgrammingException("dorveFen server property [" + name + "] error", ex);
		}
	}

	/**
	 * Same lookup again, this time for comma-separated integer lists such as
	 * uxPaginationPageSizes.
	 */
	private void validateIntegersProperty(String name, Flag flag) throws OlapConfigurationException {
		try {
			Field field = getClass().getDeclaredField(name);
			DorveFenServerProperty property = (DorveFenServerProperty) field.get(this);
			if (property == null) {
				if (flag == Flag.MANDATORY) {
					throw new OlapConfigurationException(OlapConfigurationErrorCode.PROPERTY_IS_MISSING, "dorveFenProperties:" + name);
				}
			} else {
				property.validateAsIntegers(name);
			}
		} catch (NoSuchFieldException | IllegalAccessException ex) {
			throw new CdProgrammingException("dorveFen server property [" + name + "] error", ex);
		}
	}

	/**
	 * Collects each field whose type is DorveFenServerProperty, pairing its Java field name with
	 * its current value, or with the text <null> when the field or its value is null. It then
	 * sorts the pairs by name with String.compareTo, so allocatorOff comes before fatalErrorExit.
	 */
	public List<CdPair<String, String>> getOrderedProperties() {
		try {
			List<CdPair<String, String>> ordered = new ArrayList<>();
			Field[] fields = getClass().getDeclaredFields();
			if (fields != null) {
				for (Field field : fields) {
					if (DorveFenServerProperty.class.isAssignableFrom((field.getType()))) {
						DorveFenServerProperty property = (DorveFenServerProperty) field.get(this);
						String value = property == null ? null : property.getValue();
						ordered.add(new CdPair<>(field.getName(), value == null ? "<null>" : value));
					}
				}
			}
			Collections.sort(ordered, new Comparator<CdPair<String, String>>() {
				@Override
				public int compare(CdPair<String, String> o1, CdPair<String, String> o2) {
					return o1.fst.compareTo(o2.fst);
				}
			});

			return ordered;
		} catch (IllegalAccessException ex) {
			throw new CdProgrammingException("dorveFen server properties error", ex);
		}
	}

	/**
	 * This property specifies for how to behave when a fatal exception is thrown by the server. When this property is set
	 * to true, the application is immediately exited. This could be useful to avoid non-consistent server states. Default
	 * value is true. If false, the application continues the execution. If this property is not specified, the default
	 * behaviour statement is applied.
	 */
	public boolean isFatalErrorExit() {
		// A null field reads as true, so the server exits on fatal errors unless the value is set
		// to something other than true or yes.
		return (fatalErrorExit == null || fatalErrorExit.asBoolean());
	}

	/**
	 * Avoid the role user role to be modify by user even if owner.
	 */
	public boolean isDisableEditOwnsRole() {
		return disableEditOwnsRole != null && disableEditOwnsRole.asBoolean();
	}

	public boolean isDisableLoadOnStartupSchema() {
    	return disableLoadOnStartupSchema != null && disableLoadOnStartupSchema.asBoolean();
	}

	public boolean isGcInfoActive() {
    	return gcInfoActive != null && gcInfoActive.asBoolean();
	}

	public int getGcInfoMillis() {
    	return gcInfoMillis == null ? 200 : gcInfoMillis.asInteger();
	}
	
	@Nullable
	public File getFileSystemRoot() {
		// Relies on validate() having rejected a missing element. An empty value means no root is
		// configured and yields null; otherwise the value becomes a File with no further check.
		if (fileSystemRoot.getValue().isEmpty()) {
			return null;
		} else {
			return fileSystemRoot.asDirectory();
		}
	}
	
	/**
	 * Replaces the property without validation, so the existence and absolute-path checks apply
	 * only if validate() runs again.
	 */
	public void setFileSystemRoot(DorveFenServerProperty fileSystemRoot) {
		this.fileSystemRoot = fileSystemRoot;
	}

	public boolean isFileSystemRootVisibleInDocs() {
		if (fileSystemRootVisibleInDocs == null) return false;    	
		return fileSystemRootVisibleInDocs.asBoolean();
	}

	@Nullable
	public File getAdditionalPlugins() {
		// Returns null when the element is absent, empty, or does not name an existing directory,
		// so callers need no separate existence check.
		if (additionalPlugins == null || CdStringUtils.isEmpty(additionalPlugins.getValue())) {
			return null;
		}
		
		File directory = additionalPlugins.asDirectory();
		if (!directory.isDirectory()) {
			return null;
		}
		return directory;
	}

	/**
	 * No null fallback here or in the size getters below: they rely on the mandatory checks in
	 * validate() and would throw NullPointerException on a null field.
	 */
	public boolean isSystemTrayIcon() {
		return systemTrayIcon.asBoolean();
	}

	public int getMaxSchemaDefinitionFileSizeForDeployment() {
		return maxSchemaDefinitionFileSizeForDeploymentZipped.asInteger();
	}

	public int getMaxFileSizeForGuiVisualization() {
		return maxFileSizeForGuiVisualization.asInteger();
	}

	public int getMaxChildrenCountForMdxDebugger() {
		return maxChildrenCountForMdxDebugger.asInteger();
	}

	public int getMaxChildrenCountForSchemaBrowser() {
		return maxChildrenCountForSchemaBrowser.asInteger();
	}

	public int getMaxMemberCountForBrowseDimension() {
		// Falls back to the same 100000 that validate() fills in.
		return maxMemberCountForBrowseDimension != null ? maxMemberCountForBrowseDimension.asInteger() : 100000;
	}

	public int getMaxRowCountForBrowseDataTable() {
		return maxRowCountForBrowseDataTable.asInteger();
	}
	
	public boolean isUnmapOff() {
		return unmapOff != null && unmapOff.asBoolean();
	}
	
	public boolean isVectorParallelSortOff() {
		return vectorParallelSortOff != null && vectorParallelSortOff.asBoolean(); 
	}
	
	/**
	 * Forces the flag to true after loading, regardless of the configured value.
	 */
	public void fixSingleMeasureDimensionalityOffForTest() {
		singleMeasureDimensionalityOff = new DorveFenServerProperty("true");
	}
	
	public boolean isSingleMeasureDimensionalityOff() {
		return singleMeasureDimensionalityOff != null && singleMeasureDimensionalityOff.asBoolean();
	}

	public boolean isNonMappedPermissionsOff() {
		return nonMappedPermissionsOff != null && nonMappedPermissionsOff.asBoolean();
	}

	public boolean isSchemaPermissionsCacheOff() {
		return schemaPermissionsCacheOff != null && schemaPermissionsCacheOff.asBoolean();
	}

	public int getUxPaginationPageSize() {
		return uxPaginationPageSize != null ? uxPaginationPageSize.asInteger() : 10;
	}

	public List<Integer> getUxPaginationPageSizes() {
		// The fallback list equals the field's initial text as parsed by asIntegers().
		return uxPaginationPageSizes != null ? uxPaginationPageSizes.asIntegers() : Arrays.asList(5, 10, 20, 30, 40, 50);
	}

	public boolean isReportVizEnabled() {
		return reportVizEnabled != null && reportVizEnabled.asBoolean();
	}

	public boolean isReportV8Enabled() {
		// A null field reads as enabled, matching the initial text true.
		return reportV8Enabled == null || reportV8Enabled.asBoolean();
	}

	public boolean hasReportingAndDashboards() {
		// True only when both flags are on; with their initial values, false and true, this yields
		// false.
		return isReportVizEnabled() && isReportV8Enabled();
	}

	public boolean getReportPivotTableColWidthAuto() {
		return reportPivotTableColWidthAuto != null && reportPivotTableColWidthAuto.asBoolean();
	}

	public boolean getReportPivotTableTopHeaderWrap() {
		return reportPivotTableTopHeaderWrap != null && reportPivotTableTopHeaderWrap.asBoolean();
	}

	public int getReportRefreshOnDataUpdateWaitTimeout() {
		// The fallback 600 mirrors the initial text of the field.
		return reportRefreshOnDataUpdateWaitTimeout != null ? reportRefreshOnDataUpdateWaitTimeout.asInteger() : 600;
	}

	public boolean isLoginFormRedirect() {
    	return loginFormRedirect != null && loginFormRedirect.asBoolean();
	}

	public boolean isRestApiExecuteMdxScriptDeprecated() {
		// A null field reads as true, matching the initial text.
		return restApiExecuteMdxScriptDeprecated == null || restApiExecuteMdxScriptDeprecated.asBoolean();
	}

	/**
	 * MANDATORY makes a null property a PROPERTY_IS_MISSING error, while OPTIONAL lets it pass
	 * unchecked.
	 */
	enum Flag {
		MANDATORY, OPTIONAL
	}
}
