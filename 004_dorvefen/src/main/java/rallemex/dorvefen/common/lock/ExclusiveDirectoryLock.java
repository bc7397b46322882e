/*
 * Guards a directory with an exclusive OS file lock on a .lock file inside it, so a second process
 * using the same directory fails to acquire it. Calls go init, then acquire, then release. init
 * resolves the canonical directory, and acquire opens the file and takes a non-blocking lock.
 * release frees the lock, closes the handles and deletes the file.
 */
package rallemex.dorvefen.common.lock;

import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class ExclusiveDirectoryLock extends DirectoryLock{

public static final String LOCK=".lock"; //$NON-NLS-1$

private File file;

private RandomAccessFile raFile;

private FileLock lock;

public ExclusiveDirectoryLock(String role){
	super(role);
	}

@Override
public void init(File directory)throws DirectoryLockException{
	try{
		this.directory=directory.getCanonicalFile();
		this.file=new File(this.directory,LOCK);
		this.lock=null;
		}
	catch(IOException ex){
		throw new DirectoryLockException("Could not initialize the lock ["
				+directory.getAbsolutePath()+"]",ex);
		}
	}

@Override
public void acquire()throws DirectoryLockException{
	// A leftover file is only logged; the OS lock, not the file's presence, decides ownership.
	if(this.file.exists())
		OlapLoggers.SERVER.warn("["+this.role+"] existing lock file ["
				+this.file.getAbsolutePath()+"] detected. dorveFen was not shut down properly.");

	try{
		this.tryLock();
		}
	catch(DirectoryLockException ex){
		// Closes the file opened by a failed attempt so the handle is not left open.
		this.closeRandomAccessFile();
		throw ex;
		}
	}

private void tryLock()throws DirectoryLockException{
	try{
		this.raFile=new RandomAccessFile(this.file,"rw");

		// Returns null when another process holds the lock. Throws OverlappingFileLockException
		// when this JVM already holds it.
		this.lock=this.raFile.getChannel().tryLock();
		}
	catch(java.io.IOException ex){
		throw new DirectoryLockException("Unable to create or lock the file ["
				+this.file.getAbsolutePath()+"]",ex);
		}
	catch(OverlappingFileLockException ex){
		throw new DirectoryLockException("The file ["+this.file.getAbsolutePath()
				+"] is already locked by the current dorveFen process.");
		}

	// tryLock returns null when another process holds the lock
	if(this.lock==null)
		throw new DirectoryLockException("The file ["+this.file.getAbsolutePath()
				+"] is locked by another dorveFen process.");
	}

private void closeRandomAccessFile(){
	if(this.raFile!=null){
		try{
			this.raFile.close();
			}
		catch(IOException ex){
			OlapLoggers.SERVER.warn("["+this.role+"] unable to close the (random access) file ["
					+this.file.getAbsolutePath()+"]",ex);
			}

		this.raFile=null;
		}
	}

@Override
public void release()throws DirectoryLockException{
	if(this.lock!=null){
		try{

			// Taken before release so the channel can still be closed afterwards.
			FileChannel channel=this.lock.channel();

			this.lock.release();
			channel.close();
			}
		catch(IOException ex){
			// silent fail
			}

		this.lock=null;

		this.closeRandomAccessFile();
		}

	// A failed deletion is only logged, never thrown.
	if(this.file.delete()==false)
		OlapLoggers.SERVER.warn("["+this.role+"] unable to delete the lock file ["
				+this.file.getAbsolutePath()+"]");
	}
}
