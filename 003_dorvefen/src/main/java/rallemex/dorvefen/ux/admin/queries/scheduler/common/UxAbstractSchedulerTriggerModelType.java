/*
 * Base model type for scheduler trigger definitions, and a factory for one field type that can
 * hold any of them. Subclasses tie a persistent id to a single server trigger definition class
 * through the constructor. The static create method asks the query context's model type repository
 * for a UX type for each of seven concrete trigger definition classes. It then combines them into
 * one model field, so that field can hold a cron, continuous, fixed rate, daily, daily hours, once
 * or on data changed trigger.
 */
package rallemex.dorvefen.ux.admin.queries.scheduler.common;

import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerContinuousTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerCronTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerDailyHoursTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerDailyTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerFixedRateTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerOnDataChangedTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerOnceTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerTriggerDefinition;
import rallemex.dorvefen.ux.common.field.UxFieldType;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.model.UxModeTypeRepository;
import rallemex.dorvefen.ux.common.model.UxModelType;
import rallemex.dorvefen.ux.common.query.UxQueryContext;

/**
 * The self-referencing bound ties each subclass to a trigger definition type S that is itself
 * parameterised by S, and the server model class passed to the constructor is typed to that same
 * S.
 */
public abstract class UxAbstractSchedulerTriggerModelType<S extends DorveFenSchedulerTriggerDefinition<S>> extends UxModelType<S> {

  public UxAbstractSchedulerTriggerModelType(String persistentId, Class<S> serverModelClass) {
    super(persistentId, serverModelClass);
  }

  /**
   * The repository is asked for one type per trigger definition class, and the seven results go to
   * UxFieldTypes.MODEL in this order. A trigger kind not listed here cannot appear in the returned
   * field type.
   */
  public static UxFieldType create(UxQueryContext context) {
    UxModeTypeRepository repository = context.getUxModelTypeRepository();
    return UxFieldTypes.MODEL(context,
        repository.createTypeFromServerModelClass(context, DorveFenSchedulerCronTriggerDefinition.class),
        repository.createTypeFromServerModelClass(context, DorveFenSchedulerContinuousTriggerDefinition.class),
        repository.createTypeFromServerModelClass(context, DorveFenSchedulerFixedRateTriggerDefinition.class),
        repository.createTypeFromServerModelClass(context, DorveFenSchedulerDailyTriggerDefinition.class),
        repository.createTypeFromServerModelClass(context, DorveFenSchedulerDailyHoursTriggerDefinition.class),
        repository.createTypeFromServerModelClass(context, DorveFenSchedulerOnceTriggerDefinition.class),
        repository.createTypeFromServerModelClass(context, DorveFenSchedulerOnDataChangedTriggerDefinition.class)
    );
  }
}
