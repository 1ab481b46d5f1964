/*
 * Delivers a single delayed tick to clockHandler. startPeriodicTask schedules runnablePT after
 * timeDelayPT ms on a Handler bound to the creating thread's looper. The runnable sends a message
 * with arg1 = 1 and arg2 = 2, and it does not repost itself.
 */
package ixbedor.net.tabatatimer;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;

public class PeriodicTask {
	
    public static Handler clockHandler;
    private Handler handler = new Handler();
	private long timeDelayPT = 1000;  				// delay for periodic clock task (delay in MS)
	
	public void startPeriodicTask () throws IllegalStateException, IOException
	{ 
        FileHandler.logEntry("startPeriodicTask");
        // Dropping any pending post first means repeated start calls leave only one tick
        // scheduled.
        handler.removeCallbacks (runnablePT);
        handler.postDelayed (runnablePT, timeDelayPT);
	}
	  
	public void stopPeriodicTask ()  
	{ 
        FileHandler.logEntry("stopPeriodicTask");
        handler.removeCallbacks (runnablePT);
	}
	  
	private Runnable runnablePT = new Runnable() {  								
		public void run() { 

            FileHandler.logEntry ("run");

			// clockHandler is static and may be unset, and in that case the tick is dropped.
			if (clockHandler != null) {
                Message msg = new Message();
                msg.arg1 = 1;
                msg.arg2 = 2;
                clockHandler.sendMessage(msg);
			}

		} 
	};

}
