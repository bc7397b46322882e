package rallemex.dorvefen.ux.builder.queries.datasource.create;

import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.builder.ux.meta.datasource.UxBuilderDataSourceType;
import rallemex.dorvefen.builder.ux.meta.datasource.UxBuilderDataSourceTypeGroup;
import rallemex.dorvefen.builder.ux.meta.datasource.UxBuilderDataSourceTypeGroupId;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.ux.common.query.UxQueryContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The data source types the builder can create: every concrete data source class known by the
 * builder (plugins included) declares its types (with their creation wizard), by group.
 */
public final class UxBuilderDataSourceTypes {

    private UxBuilderDataSourceTypes() {
    }

    public static List<UxBuilderDataSourceTypeGroup> groups(UxQueryContext context) {
        // A LinkedHashMap keeps groups in the order their first data source class appears among
        // the persistent classes.
        Map<UxBuilderDataSourceTypeGroupId, UxBuilderDataSourceTypeGroup> groups = new LinkedHashMap<>();
        for (Class<?> persistentClass : context.getOlapEngineComponent().getBuilderMetaInformationRepository().getPersistentClasses()) {
            // Abstract classes cannot be instantiated, so only concrete OlapBuilderBaseDataSource
            // subclasses declare types.
            if (!OlapBuilderBaseDataSource.class.isAssignableFrom(persistentClass) || Modifier.isAbstract(persistentClass.getModifiers())) {
                continue;
            }
            try {
                Constructor<?> constructor = persistentClass.getDeclaredConstructor();
                // Needs a no-argument constructor; setAccessible lets a non-public one be used.
                constructor.setAccessible(true);
                OlapBuilderBaseDataSource dataSource = (OlapBuilderBaseDataSource) constructor.newInstance();
                // Classes reporting the same group id fill one shared group.
                UxBuilderDataSourceTypeGroup group = groups.computeIfAbsent(dataSource.getUxGroupId(), UxBuilderDataSourceTypeGroup::new);
                dataSource.setupUxType(group);
            } catch (ReflectiveOperationException ex) {
                // A class that cannot be built is logged and skipped, and the other types are
                // still listed.
                OlapLoggers.UX_REQUEST_BUILDER.error("[ux.builder] could not create the data source [" + persistentClass.getName() + "]", ex);
            }
        }
        return new ArrayList<>(groups.values());
    }

    @Nullable
    public static UxBuilderDataSourceType type(UxQueryContext context, String typeId) {
        for (UxBuilderDataSourceTypeGroup group : groups(context)) {
            for (UxBuilderDataSourceType type : group.getTypes()) {
                if (typeId.equals(type.getId())) {
                    return type;
                }
            }
        }
        return null;
    }
}
