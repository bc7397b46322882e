/*
 * Drives the wizard that creates a dimension, starting from two steps with the type picker first.
 * validate reads the class name chosen in the first step, loads and instantiates that dimension
 * class, then either hands the step list to a per-type wizard registered in withWizard or returns
 * a single editing step for the new dimension. Dimensions that index facts get an extra final step
 * whose model records the link status, which getCreatedDimStatus reads back. getModelFromUi
 * resolves the same type again to return the finished definitions.
 */
package rallemex.dorvefen.builder.ux.meta.dimension.wizard;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdUiEnums;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderNamedDef;
import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderMultiLevelDimension;
import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderStatisticalDimension;
import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderTimeWizardDimension;
import rallemex.dorvefen.builder.ux.meta.common.model.UxAutomodel;
import rallemex.dorvefen.builder.ux.meta.common.model.UxSchemaInfoReadI;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizard;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardProps;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class UxBuilderCreateDimensionWizard extends UxBuilderWizard {


   /**
    * Shared by all instances: maps a dimension class to the wizard that handles its steps; types
    * missing here use the generic one-step editor.
    */
   static Map<Class, UxTimeWizard> withWizard = new HashMap<>();

   static {
      withWizard.put(OlapBuilderTimeWizardDimension.class, new UxBuilderTimeDimensionWizard());
      withWizard.put(OlapBuilderStatisticalDimension.class, new UxBuilderStatisticalDimensionWizard());
      withWizard.put(OlapBuilderMultiLevelDimension.class, new UxBuilderMultiLevelDimensionWizard());
   }


   public UxBuilderCreateDimensionWizard(List<UxBuilderWizardStep> steps) {
      this(null, steps);
   }

   public UxBuilderCreateDimensionWizard(@Nullable UxBuilderWizardProps props, List<UxBuilderWizardStep> steps) {
      super(props, steps);
   }

   public static UxBuilderCreateDimensionWizard create() {
      return new UxBuilderCreateDimensionWizard(Arrays.asList(UxBuilderCreateDimensionWizardSteps.dimensionTypes(),
                                                              UxBuilderCreateDimensionWizardSteps.more()));
   }

   public UxBuilderWizardValidation validate(OlapRuntimeContext context,
                                             CdBabylonService babylon,
                                             UxSchemaInfoReadI schemaInfoReadI,
                                             int activeStep,
                                             @Nullable ValidationHelper helper) {

      // The first step's model must be the type selector, and its type is a fully qualified class
      // name.
      UxBuilderDimensionTypeSelectorForm form = (UxBuilderDimensionTypeSelectorForm) steps.get(0).getModel();
      String type = form.getType();
      try {
         Class<IOlapBuilderDimensionDef> clazz = dimensionClass(type);
         // A fresh instance is made even when a specialized wizard handles the steps, because the
         // title helper and the fact-indexing check need it; the class needs an accessible
         // no-argument constructor.
         IOlapBuilderDimensionDef dimension = clazz.newInstance();
         UxTimeWizard wizard = withWizard.get(clazz);
         UxBuilderWizardValidation uxSteps;
         if (wizard != null) {
            uxSteps = wizard.validate(context, babylon, schemaInfoReadI, steps, activeStep);
         } else {
            // The generic path has only one validation round, so any step other than 0 is
            // rejected.
            if (activeStep != 0) {
               throw new RuntimeException("unexpected validation step : " + activeStep);
            }

            List<UxBuilderWizardStep> newSteps = new ArrayList<>();
            // The returned list holds just the dimension editor, whose model is the new instance;
            // getModelFromUi expects this dimension at step index 1.
            newSteps.add(UxBuilderCreateDimensionWizardSteps.dimension(dimension));
            uxSteps = new UxBuilderWizardValidation(activeStep, newSteps);
         }

         if (helper != null) {
            uxSteps.setUseCaseTitle(helper.useCaseTitle(activeStep, dimension));
         }

         // Fact-indexing dimensions get one more full-width step after the validated steps,
         // holding a WizardCreatedDimStatusModel for the link choice.
         if (!dimension.isFactIndexing()) {
            return uxSteps;
         } else {
            UxBuilderWizardStep extraStep = UxBuilderCreateDimensionWizardSteps.props("dimWizard.step.links",
                                                                                      new WizardCreatedDimStatusModel(),
                                                                                      false,
                                                                                      true)
                                                                               .withFullWidth();
            return new UxBuilderWizardValidation(uxSteps, extraStep);
         }
      }
      catch (IllegalAccessException | InstantiationException | ClassNotFoundException ex) {
         // Reflection failures, including a class name that isn't a dimension, are logged and
         // rethrown unchecked with the type name.
         OlapLoggers.UX_REQUEST_BUILDER.error("[ux.builder] could not create the dimension : " + type, ex);
         throw new RuntimeException("unexpected dimension type : " + type, ex);
      }
   }

   @Nullable
   public WizardCreatedDimStatusEnum getCreatedDimStatus() {
      // Only the last step is checked; a status is returned only when that step's model is a
      // WizardCreatedDimStatusModel, as in the extra step validate adds, otherwise or with no
      // steps the result is null.
      if (steps.size() > 0) {
         UxBuilderWizardStep last = steps.get(steps.size() - 1);
         Object model = last.getModel();
         if (model instanceof WizardCreatedDimStatusModel sModel) {
            return sModel.wizardCreatedDimStatus;
         }

      }

      return null;
   }

   public List<IOlapBuilderNamedDef> getModelFromUi(UxSchemaInfoReadI schemaInfoR, CdBabylonService babylonService) {

      try {
         UxBuilderDimensionTypeSelectorForm form = (UxBuilderDimensionTypeSelectorForm) steps.get(0).getModel();
         String type = form.getType();
         Class<IOlapBuilderDimensionDef> clazz = dimensionClass(type);
         UxTimeWizard wizard = withWizard.get(clazz);
         if (wizard != null) {
            return wizard.getModel(babylonService, schemaInfoR, steps);
         } else {
            // Without a specialized wizard the second step's model must be the dimension
            // definition; any other model type fails with ClassCastException.
            return Collections.singletonList((IOlapBuilderDimensionDef) steps.get(1).getModel());
         }

      } catch (ClassNotFoundException e) {
         throw new RuntimeException(e);
      }
   }

   @SuppressWarnings("unchecked")
   private static Class<IOlapBuilderDimensionDef> dimensionClass(String type) throws ClassNotFoundException {
      // Loads without running static initializers; a class that isn't a dimension def is reported
      // as ClassNotFoundException so callers treat both cases alike.
      Class<?> clazz = Class.forName(type, false, UxBuilderCreateDimensionWizard.class.getClassLoader());
      if (!IOlapBuilderDimensionDef.class.isAssignableFrom(clazz)) {
         throw new ClassNotFoundException(type);
      }
      return (Class<IOlapBuilderDimensionDef>) clazz;
   }


   @FunctionalInterface
   public interface ValidationHelper {

      @Nullable
      String useCaseTitle(int activeStep, IOlapBuilderDimensionDef dimension);

   }

   /**
    * Contract for a per-type wizard: validate gets the whole step list and the active step and
    * returns the next steps, and getModel turns the completed steps into one or more definitions.
    */
   public interface UxTimeWizard {

      UxBuilderWizardValidation validate(OlapRuntimeContext context,
                                         CdBabylonService babylon,
                                         UxSchemaInfoReadI schemaInfoReadI,
                                         List<UxBuilderWizardStep> steps,
                                         int activeStep);


      List<IOlapBuilderNamedDef> getModel(CdBabylonService babylonService,
                                          UxSchemaInfoReadI schemaInfoR,
                                          List<UxBuilderWizardStep> steps);

   }

   public static class WizardCreatedDimStatusModel implements UxAutomodel {

      /**
       * Binds the wizardCreatedDimStatus field as a read-write property edited with the actionable
       * enum editor.
       */
      public static final CdProperty type = new CdReadWriteProperty(WizardCreatedDimStatusModel.class,
                                                                     "wizardCreatedDimStatus",
                                                                     true) {
         public Class<?> getTypeForDefaultEditor() {
            return CdUiEnums.CdEnumActionable.class;
         }
      };

      private UxBuilderCreateDimensionWizard.WizardCreatedDimStatusEnum wizardCreatedDimStatus;

   }

   /**
    * The two values the link step of a created fact-indexing dimension can record.
    */
   public enum WizardCreatedDimStatusEnum {
      CREATED_AS_NOT_SPECIFIED_LINK,
      CREATED_AS_NOT_MAPPED_LINK;

   }
}
