package util;

public class Log {

	public enum LogType {ERROR, WARNING, INFO};
	private static boolean active = true;
	
	public Log()
	{
		
	}
	
	public static boolean isActive() {
		return active;
	}

	public static void setActive(boolean active) {
		Log.active = active;
	}

	public static void logMessage(LogType type, String s)
	{
		// Only ERROR goes to stderr; nothing is printed while the log is not active.
		if(!active)
			return;
		if(type==LogType.ERROR)
			System.err.println(s);
		else System.out.println(s);
			
	}
}
