/*
 * Contract used by KweJClassLoader: per-class read/write locks, loading or compiling classes from
 * source, and the package and source directory holding their class files.
 */
package com.lanvebex.knowledge_impls;

import java.util.concurrent.locks.ReadWriteLock;

public abstract interface IKweURLClassLoader 
{
    public ReadWriteLock getLockForClass(String iClassName);
    public void cleanLock(ReadWriteLock iLockToRemove);
   public Class loadClass(String iClassName) throws ClassNotFoundException;
	public Class compileAndLoadClass(String iClassName, String iClassCode) 
																	throws ClassNotFoundException;
	public String getPackage();
	public String getSrcDir();
};
