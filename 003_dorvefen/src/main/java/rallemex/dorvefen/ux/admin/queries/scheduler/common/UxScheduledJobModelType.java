package rallemex.dorvefen.ux.admin.queries.scheduler.common;

import rallemex.dorvefen.ux.common.field.UxFieldType;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.model.UxModeTypeRepository;
import rallemex.dorvefen.ux.common.model.UxModelType;
import rallemex.dorvefen.ux.common.query.UxQueryContext;

import org.jetbrains.annotations.Nullable;

/**
 * The read-only runtime info of a scheduled job (status, next run, latest request, errors) shown
 * within the editor of its definition.
 */
public class UxScheduledJobModelType extends UxModelType<UxScheduledJob> {

  /**
   * Key of this model type in the repository; create looks it up there before registering, so a
   * type is registered once per repository.
   */
  public static final String PERSISTENT_ID = "scheduledJob";

  public static final String GROUP = "group.scheduledJob";

  public UxScheduledJobModelType() {
    super(PERSISTENT_ID, UxScheduledJob.class);
  }

  @Override
  protected void doSetupProperties(UxQueryContext context, @Nullable Object modelOwner, @Nullable UxScheduledJob model) {
    // All four properties share one group and the same flags. ERRORS alone is TEXT rather than
    // STRING.
    addProperty(context, GROUP, UxScheduledJob.STATUS, UxFieldTypes.STRING, true, true, false, false);
    addProperty(context, GROUP, UxScheduledJob.NEXT_TRIGGER_TIME, UxFieldTypes.STRING, true, true, false, false);
    addProperty(context, GROUP, UxScheduledJob.LATEST_REQUEST_UUID, UxFieldTypes.STRING, true, true, false, false);
    addProperty(context, GROUP, UxScheduledJob.ERRORS, UxFieldTypes.TEXT, true, true, false, false);
  }

  /**
   * The field type of a property holding the job info; the model type is registered on first use.
   */
  public static UxFieldType create(UxQueryContext context) {
    UxModeTypeRepository repository = context.getUxModelTypeRepository();
    // Checked first so repeated calls reuse the type already registered under PERSISTENT_ID
    // instead of registering another instance.
    if (repository.getType(PERSISTENT_ID) == null) {
      repository.register(new UxScheduledJobModelType());
    }
    // Runs after the registration, so the repository already holds this type when the field type
    // is derived from UxScheduledJob.
    return UxFieldTypes.MODEL(context, repository.createTypeFromServerModelClass(context, UxScheduledJob.class));
  }
}
