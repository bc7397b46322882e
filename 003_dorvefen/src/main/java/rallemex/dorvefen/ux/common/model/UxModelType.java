package rallemex.dorvefen.ux.common.model;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.field.UxFieldEditorMeta;
import rallemex.dorvefen.ux.common.field.UxFieldMeta;
import rallemex.dorvefen.ux.common.field.UxFieldType;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Maps a server model class to the model edited in the console. Subclasses declare the edited
 * properties (doSetupProperties); the values are read from and written to the server object
 * through those properties. A type instance is shared: the properties set up for one conversion
 * are kept per thread.
 */
public abstract class UxModelType<T> {

    private static final ThreadLocal<List<Property>> SETUP = new ThreadLocal<>();

    private final String persistentId;
    private final Class<T> serverModelClass;

    protected UxModelType(String persistentId, Class<T> serverModelClass) {
        this.persistentId = persistentId;
        this.serverModelClass = serverModelClass;
    }

    public String getPersistentId() {
        return persistentId;
    }

    public Class<T> getServerModelClass() {
        return serverModelClass;
    }

    protected abstract void doSetupProperties(UxQueryContext context, @Nullable Object modelOwner, @Nullable T model);

    protected void addProperty(UxQueryContext context, String group, CdProperty property, UxFieldType type,
                               boolean visible, boolean readOnly, boolean mandatory) {
        add(new Property(group, property, type, null, null, visible, readOnly, mandatory, true));
    }

    /**
     * @param sentBack false for a value computed by the server: shown but never read back
     */
    protected void addProperty(UxQueryContext context, String group, CdProperty property, UxFieldType type,
                               boolean visible, boolean readOnly, boolean mandatory, boolean sentBack) {
        add(new Property(group, property, type, null, null, visible, readOnly, mandatory, sentBack));
    }

    protected void addProperty(UxQueryContext context, String group, CdProperty property, UxFieldType type, UxFieldEditorMeta editor,
                               boolean visible, boolean readOnly, boolean mandatory) {
        add(new Property(group, property, type, editor, null, visible, readOnly, mandatory, true));
    }

    /**
     * @param completion the action listing the possible values
     * @param strict     true when only the completed values are accepted
     */
    protected void addProperty(UxQueryContext context, String group, CdProperty property, UxFieldType type, @Nullable UxAction completion,
                               boolean visible, boolean strict, boolean readOnly, boolean mandatory) {
        add(new Property(group, property, type, null, completion, visible, readOnly, mandatory, true));
    }

    private static void add(Property property) {
        List<Property> properties = SETUP.get();
        if (properties == null) {
            throw new IllegalStateException("model type property added outside of its setup");
        }
        properties.add(property);
    }

    private List<Property> setupProperties(UxQueryContext context, @Nullable Object modelOwner, @Nullable T model) {
        List<Property> previous = SETUP.get();
        List<Property> properties = new ArrayList<>();
        SETUP.set(properties);
        try {
            doSetupProperties(context, modelOwner, model);
        } finally {
            SETUP.set(previous);
        }
        return properties;
    }

    public UxModel convertToUxModel(UxQueryContext context, UxModeTypeRepository repository, int revNumber, @Nullable Object modelOwner, @Nullable T model) {
        UxBabylonService babylon = context.getUxBabylonService();
        Map<String, Object> values = new LinkedHashMap<>();
        Map<String, UxModelProperty> descriptions = new LinkedHashMap<>();
        for (Property property : setupProperties(context, modelOwner, model)) {
            String name = property.property.getName();
            descriptions.put(name, new UxModelProperty(name, property.group, babylon.translateModelPropertyCaption(persistentId, name),
                babylon.translateModelPropertyDescription(persistentId, name),
                new UxFieldMeta(property.type, property.editor, !property.readOnly, !property.visible, property.mandatory),
                property.completion, property.visible, property.sentBack));
            if (model != null) {
                values.put(name, toUxValue(context, repository, model, read(property.property, model)));
            }
        }
        return new UxModel(persistentId, revNumber, values, descriptions);
    }

    public T convertToServerModel(UxQueryContext context, UxModeTypeRepository repository, UxModel model) {
        T server = newServerModel();
        applyToServerModel(context, repository, model, server);
        return server;
    }

    /**
     * Writes the values of the model sent back by the client into the server object.
     */
    public void applyToServerModel(UxQueryContext context, UxModeTypeRepository repository, UxModel model, T server) {
        for (Property property : setupProperties(context, null, server)) {
            if (!property.sentBack || !(property.property instanceof CdReadWriteProperty writable)) {
                continue;
            }
            // a property the client did not send keeps its value
            if (!model.getValues().containsKey(property.property.getName())) {
                continue;
            }
            Object value = model.getValue(property.property.getName());
            // the items of a list take the class its generic type declares (Object when none)
            Class<?> itemType = property.property.getGenericType() instanceof ParameterizedType list
                && list.getActualTypeArguments()[0] instanceof Class<?> item ? item : Object.class;
            write(writable, server, toServerValue(context, repository, value, property.property.getType(), itemType));
        }
    }

    private T newServerModel() {
        try {
            Constructor<T> constructor = serverModelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException("model type [" + persistentId + "] : cannot create [" + serverModelClass.getName() + "]", ex);
        }
    }

    @Nullable
    private static Object read(CdProperty property, Object model) {
        try {
            return property.get(model);
        } catch (InvocationTargetException | IllegalAccessException ex) {
            throw new RuntimeException("cannot read the property [" + property + "]", ex);
        }
    }

    private static void write(CdReadWriteProperty property, Object model, @Nullable Object value) {
        try {
            property.set(model, value);
        } catch (InvocationTargetException | IllegalAccessException ex) {
            throw new RuntimeException("cannot write the property [" + property + "]", ex);
        }
    }

    @Nullable
    static Object toUxValue(UxQueryContext context, UxModeTypeRepository repository, Object owner, @Nullable Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Enum<?> e) {
            return e.name();
        }
        if (value instanceof Locale locale) {
            return locale.toLanguageTag();
        }
        if (value instanceof Date date) {
            return date.getTime();
        }
        if (value instanceof Collection<?> collection) {
            List<Object> values = new ArrayList<>();
            for (Object item : collection) {
                values.add(toUxValue(context, repository, owner, item));
            }
            return values;
        }
        // values of the JDK (File, URL...) are sent as text
        String className = value.getClass().getName();
        if (className.startsWith("java.") || className.startsWith("javax.")) {
            return value.toString();
        }
        return repository.convertToUxModel(context, -1, owner, value);
    }

    @Nullable
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object toServerValue(UxQueryContext context, UxModeTypeRepository repository, @Nullable Object value, Class<?> type, Class<?> itemType) {
        if (value == null) {
            return null;
        }
        if (value instanceof Map<?, ?> map && map.get("type") instanceof String typeId) {
            Object revNumber = map.get("revNumber");
            Object values = map.get("values");
            value = UxModel.create(typeId, revNumber instanceof Number n ? n.intValue() : -1, values instanceof Map ? (Map<String, Object>) values : null);
        }
        if (value instanceof UxModel model) {
            // a new value of the type of the property (one the client was not sent yet)
            if (repository.getType(model.getType()) == null && model.getType().equals(type.getSimpleName())) {
                repository.getTypeForServerModelClass(type);
            }
            return repository.convertToServerModel(context, model);
        }
        // the values of a list are converted as toUxValue sent them, to the class of its items
        if (value instanceof Collection<?> collection) {
            List<Object> values = new ArrayList<>();
            for (Object item : collection) {
                values.add(toServerValue(context, repository, item, itemType, Object.class));
            }
            return values;
        }
        if (value instanceof Number number) {
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            }
            if (type == long.class || type == Long.class) {
                return number.longValue();
            }
            if (type == double.class || type == Double.class) {
                return number.doubleValue();
            }
            if (type == Date.class) {
                return new Date(number.longValue());
            }
            return number;
        }
        if (value instanceof String text) {
            if (type.isEnum()) {
                return text.isEmpty() ? null : Enum.valueOf((Class<? extends Enum>) type, text);
            }
            if (type == Locale.class) {
                return text.isEmpty() ? null : Locale.forLanguageTag(text);
            }
            if (type == int.class || type == Integer.class) {
                return text.isEmpty() ? null : Integer.valueOf(text);
            }
            if (type == boolean.class || type == Boolean.class) {
                return Boolean.valueOf(text);
            }
        }
        return value;
    }

    private record Property(String group, CdProperty property, UxFieldType type, @Nullable UxFieldEditorMeta editor, @Nullable UxAction completion,
                            boolean visible, boolean readOnly, boolean mandatory, boolean sentBack) {
    }
}
