package rallemex.dorvefen.ux.common.model;

import rallemex.dorvefen.authentication.definition.OlapUserDefinition;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.configuration.component.plugins.OlapConfPluginClassProcessor;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerLoadSchemaJobDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerContinuousTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerCronTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerDailyHoursTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerDailyTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerFixedRateTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerOnDataChangedTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerOnceTriggerDefinition;
import rallemex.dorvefen.tenants.OlapTenantDefinition;
import rallemex.dorvefen.ux.admin.queries.alerts.UxAlertModelType;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxScheduledJobModelType;
import rallemex.dorvefen.ux.builder.model.UxBuilderFactsMappingsModelType;
import rallemex.dorvefen.ux.common.field.UxFieldType;
import rallemex.dorvefen.ux.common.query.UxQueryContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * The model types known by the console, by persistent id and by server class. Types come from the
 * server itself and from the plugins; a server class without a type gets a generic one.
 */
public class UxModeTypeRepository {

    /**
     * Both maps are filled only by register and getTypeForServerModelClass. assertTypeConsistency
     * checks that they stay one to one.
     */
    private final Map<String, UxModelType<?>> typesById = new ConcurrentHashMap<>();
    private final Map<Class<?>, UxModelType<?>> typesByClass = new ConcurrentHashMap<>();

    public UxModeTypeRepository() {
        register(new UxAlertModelType());
        register(new UxScheduledJobModelType());
        register(new UxBuilderFactsMappingsModelType());
        // the models the console saves (and the triggers of a schedule) are read back even when
        // none was sent since the start (a form still open across a restart)
        for (Class<?> serverModelClass : List.of(OlapUserDefinition.class, OlapRoleDefinition.class, OlapTenantDefinition.class,
                DorveFenSchedulerLoadSchemaJobDefinition.class, DorveFenSchedulerCronTriggerDefinition.class, DorveFenSchedulerContinuousTriggerDefinition.class,
                DorveFenSchedulerFixedRateTriggerDefinition.class, DorveFenSchedulerDailyTriggerDefinition.class, DorveFenSchedulerDailyHoursTriggerDefinition.class,
                DorveFenSchedulerOnceTriggerDefinition.class, DorveFenSchedulerOnDataChangedTriggerDefinition.class)) {
            // Called only to register a generic type, by id and by class, for each of these
            // classes that has no type registered above.
            getTypeForServerModelClass(serverModelClass);
        }
    }

    /**
     * A later type with the same id or class replaces the earlier one in that map only. The other
     * map can keep the earlier type, and assertTypeConsistency then reports it.
     */
    public void register(UxModelType<?> type) {
        typesById.put(type.getPersistentId(), type);
        typesByClass.put(type.getServerModelClass(), type);
    }

    /**
     * Every type must have its own persistent id and server class.
     */
    public void assertTypeConsistency(DorveFenServerApplicationContext context) {
        // Two types sharing an id, or two types sharing a class, make the sizes differ. For
        // example, two ids on one class give 2 ids and 1 class.
        if (typesById.size() != typesByClass.size()) {
            throw new IllegalStateException("UX model types : persistent ids and server classes are not one to one");
        }
        for (Map.Entry<String, UxModelType<?>> entry : typesById.entrySet()) {
            // This catches the cases the size check misses, where both collisions happen and the
            // sizes come out equal again.
            if (typesByClass.get(entry.getValue().getServerModelClass()) != entry.getValue()) {
                throw new IllegalStateException("UX model type [" + entry.getKey() + "] : server class registered twice");
            }
        }
    }

    /**
     * Registers the model types found in a plugin (concrete UxModelType with a no-arg constructor).
     */
    public OlapConfPluginClassProcessor createPluginClassProcessor() {
        return pluginClass -> {
            if (UxModelType.class.isAssignableFrom(pluginClass) && !Modifier.isAbstract(pluginClass.getModifiers())) {
                try {
                    Constructor<?> constructor = pluginClass.getDeclaredConstructor();
                    // A plugin type may keep a non-public no-arg constructor.
                    constructor.setAccessible(true);
                    register((UxModelType<?>) constructor.newInstance());
                } catch (ReflectiveOperationException ex) {
                    // A type that cannot be created, or whose constructor throws, is logged and
                    // skipped. The other plugin classes are still processed.
                    OlapLoggers.GENERAL.error("[UX] plugin model type [" + pluginClass.getName() + "] : cannot be created", ex);
                }
            }
        };
    }

    @SuppressWarnings("unchecked")
    public <T> UxModelType<T> getTypeForServerModelClass(Class<T> serverModelClass) {
        // computeIfAbsent creates at most one generic type per class. putIfAbsent keeps a type
        // already registered under the same id.
        return (UxModelType<T>) typesByClass.computeIfAbsent(serverModelClass, cl -> {
            UxModelType<T> generic = new UxGenericModelType<>(serverModelClass);
            typesById.putIfAbsent(generic.getPersistentId(), generic);
            return generic;
        });
    }

    @Nullable
    public UxModelType<?> getType(String persistentId) {
        return typesById.get(persistentId);
    }

    /**
     * The field type of a property whose value is a model of that server class.
     */
    public UxFieldType createTypeFromServerModelClass(UxQueryContext context, Class<?> serverModelClass) {
        UxModelType<?> type = getTypeForServerModelClass(serverModelClass);
        String id = type.getPersistentId();
        // The field type "model" carries the one accepted persistent id together with its
        // translated caption.
        return new UxFieldType("model", Map.of(id, context.getUxBabylonService().translateModelTypeCaption(id)));
    }

    /**
     * The objects being converted by the current thread: an object referencing (indirectly) one of
     * its owners is not converted again (no model for that reference).
     */
    private static final ThreadLocal<Set<Object>> CONVERTING = ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> UxModel convertToUxModel(UxQueryContext context, int revNumber, @Nullable Object modelOwner, T model) {
        Set<Object> converting = CONVERTING.get();
        // The set compares by identity. A model already being converted higher up this thread's
        // stack gives null for this reference instead of recursing without end.
        if (!converting.add(model)) {
            return null;
        }
        try {
            // The lookup uses the runtime class, so a subclass without its own type gets a generic
            // type rather than its parent's type.
            UxModelType<T> type = (UxModelType<T>) getTypeForServerModelClass(model.getClass());
            return type.convertToUxModel(context, this, revNumber, modelOwner, model);
        } finally {
            // Removing in finally leaves the set empty after the outermost call, even when a
            // conversion throws.
            converting.remove(model);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> void applyToServerModel(UxQueryContext context, UxModel model, T server) {
        UxModelType<T> type = (UxModelType<T>) getTypeForServerModelClass(server.getClass());
        type.applyToServerModel(context, this, model, server);
    }

    public Object convertToServerModel(UxQueryContext context, UxModel model) {
        // The type is chosen by the persistent id the client sent. Generic types are known by id
        // only once their class has been looked up.
        UxModelType<?> type = getType(model.getType());
        if (type == null) {
            throw new IllegalArgumentException("unknown UX model type [" + model.getType() + "]");
        }
        return type.convertToServerModel(context, this, model);
    }
}
