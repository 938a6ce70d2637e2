/*
 * Runs a caller's task on a new thread named after the log tag, and logs the start, the finish and
 * any failure under that tag.
 */
package com.zalvidex.zalvidex.utils;

import android.util.Log;

public class AsyncHelper {

    
    public static void runInBackground(final String TAG, final Runnable runnable) 
    {
        
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "async thread start:  "+Thread.currentThread().getId());
                // Catching Throwable means the finish line is still logged when the task throws.
                // Nothing is rethrown to the caller.
                try {                    
                    runnable.run();                    
                } catch(Throwable t) {
                    Log.e(TAG, "thread exception", t);
                }                
                Log.d(TAG, "async thread finish: "+Thread.currentThread().getId());                
            }
        },TAG+"-Thread");
        t.start();                    
    }
    
}
