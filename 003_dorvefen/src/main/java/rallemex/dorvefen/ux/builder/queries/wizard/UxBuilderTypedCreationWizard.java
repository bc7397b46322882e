package rallemex.dorvefen.ux.builder.queries.wizard;

import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizard;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardProps;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardValidation;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A creation wizard whose first step chooses the class of the entity (among the given ones) and
 * whose second step edits the properties of a new instance of that class.
 */
public class UxBuilderTypedCreationWizard extends UxBuilderWizard {

    /**
     * The form of the first step: the chosen type (simple class name) among the possible ones.
     */
    @SuppressWarnings("unused")
    public static class TypeForm {
        private String type;
        private final List<String> types;

        TypeForm(List<String> types) {
            this.types = types;
            // The first type is preselected; with no concrete class, type is null.
            this.type = types.isEmpty() ? null : types.get(0);
        }

        @Nullable
        public String getType() {
            return type;
        }
    }

    private final List<Class<?>> classes;

    public UxBuilderTypedCreationWizard(String titleTag, List<? extends Class<?>> classes) {
        // The wizard starts with the type step only; validate adds the properties step.
        super(new UxBuilderWizardProps(titleTag), Collections.singletonList(typeStep(classes)));
        // A copy, so later changes to the caller's list do not change what newInstance searches.
        this.classes = new ArrayList<>(classes);
    }

    private static UxBuilderWizardStep typeStep(List<? extends Class<?>> classes) {
        List<String> types = new ArrayList<>();
        for (Class<?> type : classes) {
            // Abstract classes are never offered as a choice.
            if (!Modifier.isAbstract(type.getModifiers())) {
                types.add(type.getSimpleName());
            }
        }
        return new UxBuilderWizardStep("wizard.type", new TypeForm(types), true, false, true, false, true);
    }

    /**
     * Creates an instance of the chosen class: the step editing it follows the type step.
     */
    public UxBuilderWizardValidation validate(int activeStep) {
        // Only leaving the type step creates the entity; other steps are validated without adding
        // steps.
        if (activeStep != 0) {
            return new UxBuilderWizardValidation(activeStep);
        }
        TypeForm form = (TypeForm) steps.get(0).getModel();
        // A missing form gives a null type, which newInstance rejects.
        Object entity = newInstance(form != null ? form.getType() : null);
        // The new entity becomes the model of the properties step.
        return new UxBuilderWizardValidation(activeStep, Collections.singletonList(new UxBuilderWizardStep("wizard.props", entity, false, true, false, true, true)));
    }

    private Object newInstance(@Nullable String type) {
        for (Class<?> entityClass : classes) {
            if (entityClass.getSimpleName().equals(type)) {
                try {
                    Constructor<?> constructor = entityClass.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    return constructor.newInstance();
                } catch (ReflectiveOperationException ex) {
                    throw new RuntimeException("could not create [" + entityClass.getName() + "]", ex);
                }
            }
        }
        // Reached when the type is null or names none of the given classes.
        throw new RuntimeException("unexpected type : " + type);
    }
}
