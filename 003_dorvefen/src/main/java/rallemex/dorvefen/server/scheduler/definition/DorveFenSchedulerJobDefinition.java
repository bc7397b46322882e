/*
 * Holds the settings shared by every scheduled job: a generated uuid, an optional description, the
 * enabled and continue flags, and one trigger definition. The same fields travel two ways: through
 * JAXB annotations for XML, and through write and read for JSON. The static CdProperty constants
 * name each field for the property framework. persisted and scheduledInfo are runtime-only state
 * marked XmlTransient, so they never appear in the XML form. Subclasses add their own fields and
 * can override getTriggerDefinitions and getInfoForLogging to change the trigger choices and log
 * text a job offers.
 */
package rallemex.dorvefen.server.scheduler.definition;

import rallemex.common.gvi.json.serializer.JsonReader;
import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerContinuousTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerCronTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerDailyHoursTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerDailyTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerFixedRateTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerOnDataChangedTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerOnceTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerTriggerDefinition;
import rallemex.dorvefen.server.scheduler.validation.DorveFenSchedulerDefinitionValidationEnabled;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * MODEL is the concrete subclass type. It is passed on to the validation interface so that
 * validators receive the subclass rather than this base type.
 */
public abstract class DorveFenSchedulerJobDefinition<MODEL extends DorveFenSchedulerJobDefinition>
	implements DorveFenSchedulerDefinitionValidationEnabled<DorveFenSchedulerDefinition, MODEL> {

	public static final CdProperty UUID_ = new CdReadWriteProperty(
			DorveFenSchedulerJobDefinition.class,
			"uuid",
			CdProperty.Access.FIELD
	);

	public static final CdProperty DESCRIPTION = new CdReadWriteProperty(
			DorveFenSchedulerJobDefinition.class,
			"description",
			CdProperty.Access.FIELD
	);

	public static final CdProperty ENABLED = new CdReadWriteProperty(
			DorveFenSchedulerJobDefinition.class,
			"enabled",
			CdProperty.Access.FIELD
	);

	public static final CdProperty CONTINUE_ON_ERROR = new CdReadWriteProperty(
			DorveFenSchedulerJobDefinition.class,
			"continueOnError",
			CdProperty.Access.FIELD
	);

	public static final CdProperty CONTINUE_ON_INCR_LOAD_DEACTIVATED = new CdReadWriteProperty(
			DorveFenSchedulerJobDefinition.class,
			"continueOnIncrLoadDeActivated",
			CdProperty.Access.FIELD
	);

	public static final CdProperty PERSISTED = new CdReadWriteProperty(
			DorveFenSchedulerJobDefinition.class,
			"persisted",
			CdProperty.Access.FIELD
	);

	public static final CdProperty SCHEDULED_INFO = new CdReadWriteProperty(
			DorveFenSchedulerJobDefinition.class,
			"scheduledInfo",
			CdProperty.Access.FIELD
	);

	/**
	 * Holds six trigger prototypes, used by getTriggerDefinitions and by TRIGGER when no job
	 * instance is given. It has no on-data-changed entry, while the list passed to the TRIGGER
	 * constructor below has one.
	 */
	private static List<Object> TRIGGER_DEFINITIONS = Arrays.asList(
			new DorveFenSchedulerCronTriggerDefinition(),
			new DorveFenSchedulerContinuousTriggerDefinition(),
			new DorveFenSchedulerFixedRateTriggerDefinition(),
			new DorveFenSchedulerDailyTriggerDefinition(),
			new DorveFenSchedulerDailyHoursTriggerDefinition(),
			new DorveFenSchedulerOnceTriggerDefinition()
	);

	public static final CdProperty TRIGGER = new CdReadWriteProperty(
			DorveFenSchedulerJobDefinition.class,
			"trigger",
			CdProperty.Access.FIELD,
			Arrays.asList(
					new DorveFenSchedulerCronTriggerDefinition(),
					new DorveFenSchedulerContinuousTriggerDefinition(),
					new DorveFenSchedulerFixedRateTriggerDefinition(),
					new DorveFenSchedulerDailyTriggerDefinition(),
					new DorveFenSchedulerDailyHoursTriggerDefinition(),
					new DorveFenSchedulerOnceTriggerDefinition(),
					new DorveFenSchedulerOnDataChangedTriggerDefinition()
			)
	) {

		// Chooses prototypes by model. A job definition supplies its own list through
		// getTriggerDefinitions, so a subclass override changes the offered triggers. A null or
		// foreign model falls back to the static six-entry list.
		@Override
		public List<Object> getAllPrototypes(@Nullable Object model) {
			if (model instanceof DorveFenSchedulerJobDefinition) {
				return ((DorveFenSchedulerJobDefinition) model).getTriggerDefinitions();
			} else {
				return TRIGGER_DEFINITIONS;
			}
		}

	};

	/**
	 * Starts as a random UUID at construction, so a new job can be identified before it is saved.
	 * read replaces it only when the JSON carries a uuid.
	 */
	@XmlElement(name = "uuid", required = true)
	private String uuid = UUID.randomUUID().toString();

	@XmlElement(name = "description", required = false)
	@Nullable
	private String description;

	/**
	 * The field initialisers give a new instance the same values that the XML defaultValue
	 * attributes declare.
	 */
	@XmlElement(name = "enabled", required = false, defaultValue = "true")
	private boolean enabled = true;

	@XmlElement(name = "continueOnError", required = false, defaultValue = "false")
	private boolean continueOnError = false;

	@XmlElement(name = "continueOnIncrLoadDeActivated", required = false, defaultValue = "false")
	private boolean continueOnIncrLoadDeActivated = false;

	/**
	 * This element-ref list decides which trigger subclasses JAXB accepts for this field.
	 */
	@XmlElementRefs(value = {
		@XmlElementRef(type = DorveFenSchedulerCronTriggerDefinition.class),
		@XmlElementRef(type = DorveFenSchedulerContinuousTriggerDefinition.class),
		@XmlElementRef(type = DorveFenSchedulerFixedRateTriggerDefinition.class),
		@XmlElementRef(type = DorveFenSchedulerDailyTriggerDefinition.class),
		@XmlElementRef(type = DorveFenSchedulerDailyHoursTriggerDefinition.class),
		@XmlElementRef(type = DorveFenSchedulerOnceTriggerDefinition.class),
		@XmlElementRef(type = DorveFenSchedulerOnDataChangedTriggerDefinition.class)
	})
	protected DorveFenSchedulerTriggerDefinition trigger;

	/**
	 * Runtime state only: persisted and scheduledInfo are left out of both the XML and the JSON
	 * written by write.
	 */
	@XmlTransient
	private boolean persisted = false;

	@XmlTransient
	@Nullable
	private Object scheduledInfo = null;

	public DorveFenSchedulerJobDefinition() {
	}

	/**
	 * Stores the trigger as given, without copying it.
	 */
	public DorveFenSchedulerJobDefinition(DorveFenSchedulerTriggerDefinition trigger) {
		this.trigger = trigger;
	}

	/**
	 * Returns a fresh list, so callers can change it without touching the shared static one. The
	 * prototype objects inside are still shared.
	 */
	public List<Object> getTriggerDefinitions() {
		return new ArrayList<Object>(TRIGGER_DEFINITIONS);
	}

	/**
	 * Builds a label for messages: the description when it is non-empty, otherwise the uuid. For
	 * example, a job whose description is "" shows its uuid.
	 */
	public String getContextVisualId() {
		return CdStringUtils.isEmpty(description)
				? String.valueOf(uuid)
				: String.valueOf(description);
	}

	/**
	 * Always null at this level; only a subclass override can report a schema here.
	 */
	@Nullable
	public String getSchemaForOnDataChanged() {
		return null;
	}

	public String getUuid() {
		return uuid;
	}

	@Nullable
	public String getDescription() {
		return description;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isContinueOnError() {
		return continueOnError;
	}

	public boolean isContinueOnIncrLoadDeActivated() {
		return continueOnIncrLoadDeActivated;
	}

	/**
	 * The default log text is just the simple class name. The load-schema subclass overrides it to
	 * show its settings.
	 */
	public String getInfoForLogging() {
		return getClass().getSimpleName();
	}

	public DorveFenSchedulerTriggerDefinition getTrigger() {
		return trigger;
	}

	public boolean isPersisted() {
		return persisted;
	}

	public void setPersisted(boolean persisted) {
		this.persisted = persisted;
	}

	@Nullable
	public Object getScheduledInfo() {
		return scheduledInfo;
	}

	public void setScheduledInfo(@Nullable Object scheduledInfo) {
		this.scheduledInfo = scheduledInfo;
	}

	/**
	 * Yields only the uuid; the load-schema subclass appends its file name to it.
	 */
	@Override
	public String toString() {
		return uuid;
	}

	/**
	 * Writes five keys in this order, separated by commas: uuid, description, enabled,
	 * continueOnError and trigger.
	 */
	public void write(JsonWriter writer) {
		writer.write("uuid", getUuid()).write(",")
				.write("description", getDescription()).write(",")
				.write("enabled", isEnabled()).write(",")
				.write("continueOnError", isContinueOnError()).write(",")
				.write("trigger", getTrigger());
	}

	public void read(JsonReader reader) {
		String uuid_ = reader.readString("uuid");
		// A missing uuid leaves the constructor's random value in place instead of setting the
		// field to null.
		if (uuid_ != null) {
			uuid = uuid_;
		}
		// Unlike uuid, description is assigned without a check, so it always overwrites the
		// current value.
		description = reader.readString("description");
		enabled = reader.readBoolean("enabled");
		continueOnError = reader.readBoolean("continueOnError");

		// Hands trigger parsing to the static read method on the trigger base class.
		trigger = DorveFenSchedulerTriggerDefinition.read(reader, "trigger");
	}

}
