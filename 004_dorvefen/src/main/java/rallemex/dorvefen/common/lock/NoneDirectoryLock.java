/*
 * Lock that does nothing: init, acquire and release return at once, so work proceeds without
 * guarding the directory.
 */
package rallemex.dorvefen.common.lock;

import java.io.File;

public class NoneDirectoryLock extends DirectoryLock{

@SuppressWarnings("unused")
public NoneDirectoryLock(String role){
	super(role);
	}

@Override
public void init(File directory)throws DirectoryLockException{}

@Override
public void acquire()throws DirectoryLockException{}

@Override
public void release()throws DirectoryLockException{}
}
