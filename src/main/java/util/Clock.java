/*
 * Provides a process-wide microsecond clock shifted by an accumulated offset, a Chronometer for
 * elapsed microseconds, and a WatchDog that blocks a thread until its countdown runs out.
 */
package util;

public class Clock {
	
	private static long offset = 0;
	private static long syncError = 0;
	
	public Clock()
	{
	
	}
	
	public static long currentMicros()
	{
		return (System.nanoTime()/1000) + offset;
	}
	
	public static void setOffset(long of, long err)
	{
		// Offsets add up: calls with 50 and then -20 leave the offset at 30, while the error keeps
		// only the last value.
		offset += of;
		syncError = err;
	}
	
	public static long getOffset()
	{
		return offset;
	}
	
	public static long getError()
	{
		return syncError;
	}
	
	public static class Chronometer
	{
		private long startTime = 0;
		
		public Chronometer()
		{
			start();
		}

		public void start()
		{
			startTime = System.nanoTime();
		}

		public void stop()
		{
			startTime = 0;
		}

		// elapsed time in microseconds
		public long diffNow()
		{
			long diff = (System.nanoTime()-startTime);
			return diff/1000;
		}
	}
	
	public static class WatchDog
	{
		private static long resolution = 20; //milis
		private volatile long fireCountDown;
		
		public WatchDog(long milis)
		{
			fireCountDown = milis;
		}
		
		public synchronized void kick(long milis)
		{
			fireCountDown = milis;
		}
		
		public void waitBark()
		{
			while(fireCountDown>0)
		    {
				try {Thread.sleep(resolution);} catch (InterruptedException e) {}
				// Each pass subtracts 20 ms after sleeping, so a countdown of 50 takes three
				// passes, about 60 ms, and a kick from another thread restarts it.
				synchronized(this) {fireCountDown-=resolution;}
		    }
		}
	}
	
}
