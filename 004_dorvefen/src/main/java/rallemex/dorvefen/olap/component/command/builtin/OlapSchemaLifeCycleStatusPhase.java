package rallemex.dorvefen.olap.component.command.builtin;

/**
 * Whether a schema life-cycle command is starting or is done.
 */
public enum OlapSchemaLifeCycleStatusPhase {
	/**
	 * STARTED: the command has begun and its outcome is not known yet.
	 */
	STARTED,
	DONE
}
