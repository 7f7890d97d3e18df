/*
 * Produces operation evaluators backed by Java classes that are loaded or compiled through an
 * IKweURLClassLoader. createEvaluator turns the operation name into a file-safe class name and
 * takes that name's shared lock. It then loads the class, or compiles the supplied source when the
 * class is missing or due for regeneration, and wraps the result in a KweJClassEvaluator.
 * destroyEvaluator deletes the class files for the same name, so the next load cannot find the old
 * binary.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.OperationEvaluator;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReadWriteLock;

public class KweJClassLoader extends KweWithJPOLoader
{
   private IKweURLClassLoader _classLoader;

   public KweJClassLoader(IKweURLClassLoader iLoader, int iVersion)
   {
      super(null, iVersion);
      _classLoader = iLoader;
   }

   private void printTrace(String iTrace)
   {
      KweDictionary.printTrace("CKE_LOCKS", iTrace);
   }

   /**
    * Replaces each space and slash with an underscore, e.g. "lib/my op" becomes "lib_my_op".
    */
   private String fromClassNameToFileName(String iClassName)
   {
      StringBuffer result = new StringBuffer();
      StringTokenizer tokenizer = new StringTokenizer(iClassName, " /", true);
      while(tokenizer.hasMoreTokens())
      {
         String token = tokenizer.nextToken();
         if (" ".equals(token) || "/".equals(token))
            result.append("_");
         else
            result.append(token);
      }
      return result.toString();
   }

   /**
    * Loads the class under the name as given, without conversion, creates an instance and returns
    * its version and timestamp map; any failure yields null.
    */
   @Override
   public Map getVersionAndTS(String iJPOName)
   {
      KweJClassServerAdapter obj = null;
      try
      {
         Class toExec = _classLoader.loadClass(iJPOName);
         obj = (KweJClassServerAdapter)toExec.newInstance(); 
         return obj.getVersionAndTS();
      }
      catch (Exception iExp)
      {
         return null;
      }
   }

   @Override
   public OperationEvaluator createEvaluator(String iJPOName) throws Exception
   {
      return createEvaluator(iJPOName, null);
   }

   @Override
   public OperationEvaluator createEvaluator(String iJPOName, String iClassCode)
         throws Exception
   {
      // Setting the CKE_JAVA_DUMP environment variable prints the operation name and its source to
      // standard output.
      if (System.getenv("CKE_JAVA_DUMP") != null)
         System.out.println(">> JClass "+iJPOName+" <<\n"+iClassCode+"\n<<");

      String jpoName = fromClassNameToFileName(iJPOName);

      // The same lock object serves every request on one class name. Callers that pass source take
      // the write lock because they may compile; the others share the read lock.
      ReadWriteLock lock = _classLoader.getLockForClass(jpoName);
      if (iClassCode != null) // we may modify the source code, lock in write
      {
         printTrace("Trying to lock RW "+jpoName);
         lock.writeLock().lock();
         printTrace("Locking RW "+jpoName);
      }
      else // we do not write anything, lock in read
      {
         printTrace("Trying to lock RO "+jpoName);
         lock.readLock().lock();
         printTrace("Locking RO "+jpoName);
      }

      Class toExec = null;
      try
      {
         try
         {
            toExec = _classLoader.loadClass(jpoName);
         }
         catch(Exception iExp)
         {
            toExec = null;
         }
         // Without source nothing can be compiled, so a missing or stale class ends in
         // ClassNotFoundException, after the finally block has released the lock.
         if ((toExec == null) || isToBeRegenerated(jpoName))
         {
            if (iClassCode == null)
               throw new ClassNotFoundException();
            try
            {
               toExec = _classLoader.compileAndLoadClass(jpoName, iClassCode); 
            }
            catch(Exception iExp)
            {
               // A failed compile leaves the class null; the error only surfaces when the returned
               // evaluator is run.
               toExec = null;
            }
         }
      }
      finally
      {
         // Releases the same lock mode that was taken above, chosen by the same test on the
         // source.
         if (iClassCode != null) // we may have modified the source code, unlock in write
         {
            printTrace("Unlocking RW "+jpoName);
            lock.writeLock().unlock();
         }
         else // we have not written anything, unlock in read
         {
            printTrace("Unlocking RO "+jpoName);
            lock.readLock().unlock();
         }
      }

      return new KweJClassEvaluator(toExec);
   }

   @Override
   public void destroyEvaluator(String iJPOName)
   {
      String jpoName = fromClassNameToFileName(iJPOName);

      // remove .class file
      File f = new File(_classLoader.getSrcDir() +  File.separator
                        + _classLoader.getPackage() + File.separator + jpoName + ".class");
      // A class file that exists but cannot be deleted stops the cleanup with a RuntimeException.
      if (f.exists() && !f.delete())
         throw new RuntimeException("Unable to delete old " + f.getName());

      // remove .class files for inner classes
      final String prefix = jpoName + "$";
      File[] ls = new File(_classLoader.getSrcDir() +  File.separator
                           + _classLoader.getPackage()).listFiles(new FilenameFilter()
                                                                  {
                                                                     public boolean accept(File iDir, String iName)
                                                                     {
                                                                        return iName.startsWith(prefix);
                                                                     }
                                                                  });
      // listFiles returns null when the directory is missing or unreadable, and that case is
      // treated as having no inner class files.
      int count = ls == null ? 0 : ls.length;
      for (int i = 0; i < count; i++)
      {
         f = ls[i];
         if (f.exists() && !f.delete())
            throw new RuntimeException("Unable to delete old " + f.getName());
      }
   }

   /**
    * The cast only succeeds when the supplied loader implementation is itself a ClassLoader
    * subclass; otherwise it throws ClassCastException.
    */
   public ClassLoader getClassLoader()
   {
      return (ClassLoader)_classLoader;
   }
}
