package com.bravoria.rjcb;

import java.io.IOException;

// Per thread data; creating an instance initializes COM for the current thread.

class ThreadLocalData
{
   /**
    * A COM initialization failure is traced and swallowed. The instance is still created, and the
    * thread goes on without COM.
    */
   private ThreadLocalData ()
   {
      // COM must be initialized in each thread participating in COM work.
      try
      {
         NativeObject.InitializeComThread();
         RJCBTrace.println("Successfully initialized COM for \"" +
                           Thread.currentThread().getName() + "\" thread.");
      }
      catch (Throwable t)
      {
         RuntimeException e = new RuntimeException("Failed to initialize " +
            "COM for \"" + Thread.currentThread().getName() + "\" thread: " +
               t.getMessage());
         RJCBTrace.printException(e);
      }
   }

   /**
    * The first instance created is kept as the main one. Later calls return plain instances. In
    * MTA-only mode the main instance releases directly.
    */
   static ThreadLocalData newInstance ()
   {
      if (mainThreadLocalData != null)
      {
         return new ThreadLocalData();
      }
      if (NativeObject.IsRjcbInMtaOnly())
      {
         mainThreadLocalData = new ThreadLocalData();
         return mainThreadLocalData;
      }
      // Outside MTA-only mode, the main thread releases objects in the STA.
      mainThreadLocalData = new ThreadLocalData()
      {
         public void release (long nativeObject)
         {
            NativeObject.ReleaseInSTA(nativeObject);
         }
      };
      return mainThreadLocalData;
   }

   // Release the given native COM object.
   void release (long nativeObject) throws IOException
   {
      if (finalizerThreadLocalData == null)
      {
         finalizerThreadLocalData = MultithreadingSupport.getThreadLocalData();
      }
      NativeObject.Release(nativeObject);
   }

   private static ThreadLocalData mainThreadLocalData = null;
   private static ThreadLocalData finalizerThreadLocalData = null;
}
