/*
 * Checked exception reporting a directory lock failure, optionally with its cause.
 */
package rallemex.dorvefen.common.lock;

public class DirectoryLockException extends Exception{

public DirectoryLockException(String msg){
	super(msg);
	}

public DirectoryLockException(String msg,Throwable t){
	super(msg,t);
	}
}
