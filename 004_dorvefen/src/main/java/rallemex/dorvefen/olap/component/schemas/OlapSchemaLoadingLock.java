package rallemex.dorvefen.olap.component.schemas;

import rallemex.dorvefen.olap.schema.OlapSchemaInformation;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Held by the request loading a schema, from the start of the load until it is done: only one
 * request at a time loads a given schema.
 */
public class OlapSchemaLoadingLock {

	private final OlapSchemaInformation schemaInformation;
	private final ReentrantLock lock;

	OlapSchemaLoadingLock(OlapSchemaInformation schemaInformation, ReentrantLock lock) {
		this.schemaInformation = schemaInformation;
		this.lock = lock;
	}

	public OlapSchemaInformation getSchemaInformation() {
		return schemaInformation;
	}

	public String getSchemaName() {
		return schemaInformation.getName();
	}

	/**
	 * Package-private so only classes of this package can lock or unlock; other holders of this
	 * object reach just the schema information.
	 */
	ReentrantLock getLock() {
		return lock;
	}
}
