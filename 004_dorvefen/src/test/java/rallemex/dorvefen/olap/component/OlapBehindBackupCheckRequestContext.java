package rallemex.dorvefen.olap.component;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderContextMode;
import rallemex.dorvefen.cluster.master.backup.restore.M_RestoreContext;
import rallemex.dorvefen.cluster.master.backup.restore.M_RestorePartitionManager;
import rallemex.dorvefen.cluster.master.backup.save.M_BackupContext;
import rallemex.dorvefen.cluster.master.backup.save.M_BackupManager;
import rallemex.dorvefen.cluster.shared.backup.S_BackupMode;
import rallemex.dorvefen.cluster.shared.schema.S_BuildSchemaContextKind;
import rallemex.dorvefen.cluster.shared.schema.S_BuildSchemaContextRef;
import rallemex.dorvefen.olap.component.command.builtin.IOlapEngineLoadSchemaParams;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapEngineSessionContext;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.pub.principal.OlapAnonymousPrincipal;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.log.OlapRequestType;

import java.lang.reflect.Field;

/**
 * The request context of a full load (its params given) on an engine of
 * OlapCsvSalesFixture.createBehindBackupLicenceCheck(), that begins behind the licence check of
 * the backup in OlapBuilderContext (the check itself still answers unlicensed): once the builder
 * context is installed, it is given what its constructor builds past that check, the restore
 * context of a restore or the backup context of a load with backup, with the cluster reference
 * carrying them. The builder runs on this context instead of an elevated copy so it sees the
 * builder context installed.
 */
public final class OlapBehindBackupCheckRequestContext extends OlapEngineRequestContext {

	private final IOlapEngineLoadSchemaParams params;
	private OlapBuilderContext completed;

	public OlapBehindBackupCheckRequestContext(OlapCsvSalesFixture fixture, IOlapEngineLoadSchemaParams params) {
		super(new OlapEngineSessionContext(fixture.applicationContext, false, "backup-session", new OlapAnonymousPrincipal()),
				OlapRequestId.next(OlapRequestType.UX), false);
		this.params = params;
	}

	@Override
	public OlapEngineRequestContext elevateForBuilder() {
		return this;
	}

	@Override
	public void setBuilderContext(OlapBuilderContext builderContext) {
		super.setBuilderContext(builderContext);
		if (builderContext != null && builderContext != completed) {
			completed = builderContext;
			try {
				setupPastLicenceCheck(builderContext);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * As setupRestoreContext and setupBackupContext of OlapBuilderContext do for a full load.
	 */
	private void setupPastLicenceCheck(OlapBuilderContext context) throws Exception {
		if (context.getMode() != OlapBuilderContextMode.FULL_LOAD) {
			throw new IllegalStateException("full loads only : " + context.getMode());
		}
		OlapSchema schema = context.getSchema();
		M_BackupManager backupManager = getOrCreateBackupManager();
		M_RestoreContext restoreContext = null;
		M_BackupContext backupContext = null;
		if (params.isRestoreActivated()) {
			restoreContext = backupManager.onRestoreStarted(context, null, params.getRestoringMode(), S_BackupMode.FULL_LOAD, params.getRestoreTimestamp());
			schema.setBackupDir(restoreContext.getDir(), true,
					new M_RestorePartitionManager(asRuntimeContext().getVfs(), schema.getName(), params.getRestoringMode(), restoreContext.getDir()));
		} else if ((schema.isBackupActivated() || schema.isBackuping() || params.isForceBackupOn()) && !schema.isBackupDisabledOnError()) {
			backupContext = backupManager.createBackupContext(context);
			if (backupContext != null) {
				schema.setBackupDir(backupContext.getDir(), false, null);
			}
		}
		set(context, "restoreContext", restoreContext);
		set(context, "backupContext", backupContext);
		set(context, "clusterContextRef", new S_BuildSchemaContextRef(getRequestClientUUID(), S_BuildSchemaContextKind.FULL_LOAD, schema, backupContext,
				restoreContext, asRuntimeContext()));
	}

	private static void set(OlapBuilderContext context, String name, Object value) throws Exception {
		final Field field = OlapBuilderContext.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(context, value);
	}
}
