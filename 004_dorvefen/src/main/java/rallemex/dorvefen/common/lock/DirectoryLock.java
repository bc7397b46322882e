package rallemex.dorvefen.common.lock;

import java.io.File;

/**
 * Lock on a directory for the current process.
 * 
 */
public abstract class DirectoryLock{

/** Name of the lock file. */
public static final String LOCK=".lock"; // NOI18N

/**
 * Label used in log messages to tell which lock is reporting.
 */
protected final String role;

/**
 * Set by init in subclasses; acquire and release rely on it.
 */
protected File directory;

protected DirectoryLock(String role){
	super();
	this.role=role;
	}

/** Initialize the lock on the given directory. */
public abstract void init(File directory)throws DirectoryLockException;

/** Acquire the lock for the current process. */
public abstract void acquire()throws DirectoryLockException;

/** Release the lock for the current process. */
public abstract void release()throws DirectoryLockException;
}
