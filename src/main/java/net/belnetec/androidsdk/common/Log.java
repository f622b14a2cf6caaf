package net.belnetec.androidsdk.common;

import android.text.TextUtils;

/**
 * Log class
 */
public final class Log {
    /** Logging TAG */
    private static final String TAG = "BelneTec";
    
    /** Level of current logging */
    private static LogLevel mLogLevel = LogLevel.Debug;
    
    /** Set current logging level
     * @param level Level of logging
     */
    public static void setLogLevel(LogLevel level) {
    	mLogLevel = level;
    	// Written at verbose priority whatever the new level is.
    	android.util.Log.v(TAG, "Set logging level: " + level);
    }
    
    /** Returns current logging level
     * @return Current logging level
     */
    public static LogLevel getLogLevel() {
		return mLogLevel;
	}
    
    /** Check is level allow logging
     * @param level Level for logging
     * @return true if the message must be written
     */
    public static boolean checkLogLevel(LogLevel level) {
    	// A message passes when its level's ordinal is not below the current one. The declaration
    	// order of the LogLevel constants therefore decides which levels include which.
    	return mLogLevel.ordinal() <= level.ordinal();
    }
    
    /** Verbose logging level. Simple text
     * @param msg Message
     */
    public static void v(String msg) {
        if (mLogLevel.ordinal() <= LogLevel.Verbose.ordinal()) {
        	android.util.Log.v(TAG, getLocation() + msg);
        }
    }
    
    /** Verbose logging level. Message with throwable
     * @param msg Message
     * @param throwable Throwable
     */
    public static void v(String msg, Throwable throwable) {
        if (mLogLevel.ordinal() <= LogLevel.Verbose.ordinal()) {
        	android.util.Log.v(TAG, getLocation() + msg, throwable);
        }
    }
    
    /** Verbose logging level. Formatted string
     * @param format Message format
     * @param msg Arguments of message
     */
    public static void fv(String format, Object... msg) {
        if (mLogLevel.ordinal() <= LogLevel.Verbose.ordinal()) {
            // Formatting happens only once the level check passes, so filtered calls do not pay
            // for String.format.
            android.util.Log.v(TAG, getLocation() + String.format(format, msg));
        }
    }
    
    
    /** Debug logging level. Simple text
     * @param msg Message
     */
    public static void d(String msg) {
        if (mLogLevel.ordinal() <= LogLevel.Debug.ordinal()) {
            android.util.Log.d(TAG, getLocation() + msg);
        }
    }
    
    /** Debug logging level. Message with throwable
     * @param msg Message
     * @param throwable Throwable
     */
    public static void d(String msg, Throwable throwable) {
        if (mLogLevel.ordinal() <= LogLevel.Debug.ordinal()) {
            android.util.Log.d(TAG, getLocation() + msg, throwable);
        }
    }
    
    /** Debug logging level. Formatted string
     * @param format Message format
     * @param msg Arguments of message
     */
    public static void fd(String format, Object... msg) {
        if (mLogLevel.ordinal() <= LogLevel.Debug.ordinal()) {
            android.util.Log.d(TAG, getLocation() + String.format(format, msg));
        }
    }
    
    
    /** Info logging level. Simple text
     * @param msg Message
     */
    public static void i(String msg) {
        if (mLogLevel.ordinal() <= LogLevel.Info.ordinal()) {
            android.util.Log.i(TAG, getLocation() + msg);
        }
    }
    
    /** Info logging level. Message with throwable
     * @param msg Message
     * @param throwable Throwable
     */
    public static void i(String msg, Throwable throwable) {
        if (mLogLevel.ordinal() <= LogLevel.Info.ordinal()) {
            android.util.Log.i(TAG, getLocation() + msg, throwable);
        }
    }
    
    /** Info logging level. Formatted string
     * @param format Message format
     * @param msg Arguments of message
     */
    public static void fi(String format, Object... msg) {
        if (mLogLevel.ordinal() <= LogLevel.Info.ordinal()) {
            android.util.Log.i(TAG, getLocation() + String.format(format, msg));
        }
    }
    
    
    
    /** Error logging level. Simple text
     * @param msg Message
     */
    public static void e(String msg) {
        if (mLogLevel.ordinal() <= LogLevel.Error.ordinal()) {
            android.util.Log.e(TAG, getLocation() + msg);
        }
    }
    
    /** Error logging level. Message with throwable
     * @param msg Message
     * @param throwable Throwable
     */
    public static void e(String msg, Throwable throwable) {
        if (mLogLevel.ordinal() <= LogLevel.Error.ordinal()) {
        	// The full stack trace is attached only at Verbose. Otherwise only getMessage is
        	// appended, which may print "null". The throwable must be non-null.
        	if (mLogLevel.ordinal() <= LogLevel.Verbose.ordinal()) {
        		android.util.Log.e(TAG, getLocation() + msg, throwable);
        	} else {
        		android.util.Log.e(TAG, getLocation() + msg + ": " + throwable.getMessage());
        	}
        }
    }
    
    /** Error logging level. Throwable
     * @param throwable Throwable
     */
    public static void e(Throwable throwable) {
        if (mLogLevel.ordinal() <= LogLevel.Error.ordinal()) {
        	if (mLogLevel.ordinal() <= LogLevel.Verbose.ordinal()) {
        		android.util.Log.e(TAG, getLocation(), throwable);
        	} else {
        		android.util.Log.e(TAG, getLocation() + ": " + throwable.getMessage());
        	}
        }
    }
    
    /** Error logging level. Formatted string
     * @param format Message format
     * @param msg Arguments of message
     */
    public static void fe(String format, Object... msg) {
        if (mLogLevel.ordinal() <= LogLevel.Error.ordinal()) {
            android.util.Log.e(TAG, getLocation() + String.format(format, msg));
        }
    }
    
    
    /** Warn logging level. Simple text
     * @param msg Message
     */
    public static void w(String msg) {
        if (mLogLevel.ordinal() <= LogLevel.Warn.ordinal()) {
            android.util.Log.w(TAG, getLocation() + msg);
        }
    }
    
    /** Warn logging level. Message with throwable
     * @param msg Message
     * @param throwable Throwable
     */
    public static void w(String msg, Throwable throwable) {
        if (mLogLevel.ordinal() <= LogLevel.Warn.ordinal()) {
        	if (mLogLevel.ordinal() <= LogLevel.Verbose.ordinal()) {
        		android.util.Log.w(TAG, getLocation() + msg, throwable);
        	} else {
        		android.util.Log.w(TAG, getLocation() + msg + ": " + throwable.getMessage());
        	}
        }
    }
    
    /** Warn logging level. Formatted string, written regardless of the current level
     * @param format Message format
     * @param msg Arguments of message
     */
    public static void fw(String format, Object... msg) {
    	// Formatting runs on every call, so a format string that does not match its arguments
    	// throws even when the level would filter other methods.
    	String s = String.format(format, msg);
        android.util.Log.w(TAG, getLocation() + s);
    }
    
    
    
    /** Returns location information of caller method
     * @return Location info
     */
    public static String getLocation() {
    	// Location is only added at verbose level
    	if (mLogLevel.ordinal() > LogLevel.Verbose.ordinal()) {
    		// The prefix is empty at any level above Verbose, so messages carry no location.
    		return "";
    	}
    	
		// Get stacktrace of current thread
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		StackTraceElement element;
		
		// Remember the logging class name
		final String ClassName = Log.class.getName();
		
		// Find the first location that is OUTSIDE logging class
		boolean first = false;
		String clsName;
		for (int i = 0; i < stack.length; ++i) {
			element = stack[i];
			
			try {
				// Once a frame of the logging class is found,
				// the first following frame of a different class is the caller.
				if (first) {
					// startsWith also matches nested classes of Log, so their frames count as
					// logging frames too.
					if (!element.getClassName().startsWith(ClassName)) {
						// The class is loaded only to get its simple name. If loading fails, the
						// frame is skipped and the next one is tried.
						Class<?> classObj = Class.forName(element.getClassName());
						clsName = getClassName(classObj);
						
						StringBuilder builder = new StringBuilder(64);
						builder.append('[');
						builder.append(clsName);
						builder.append(':');
						builder.append(element.getMethodName());
						builder.append(':');
						builder.append(element.getLineNumber());
						builder.append("]: ");
						return builder.toString();
					}
					
				} else {
					// Find the first frame of the logging class
					if (element.getClassName().startsWith(ClassName)) {
						first = true;
					}
				}
				
			} catch (ClassNotFoundException e) { }
		}
		
		// Returned when no frame outside Log follows the logging frames.
		return "[]: ";
    }
    
    /** Returns formatted stack trace by class name from caller of logging method
     * @return Stack trace formatted string
     */
    public static String getStackTrace() {
		// Get stacktrace of current thread
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		StackTraceElement element;
		
		// Remember the logging class name
		final String ClassName = Log.class.getName();
		
		// Find the locations that are OUTSIDE logging class
		boolean first = false;
		
		// Each caller frame is formatted like a printStackTrace line, but with the simple class
		// name.
		StringBuilder builder = new StringBuilder();
		String clsName;
		for (int i = 0; i < stack.length; ++i) {
			element = stack[i];
			
			try {
				// Once a frame of the logging class is found,
				// every following frame of a different class is appended.
				if (first) {
					if (!element.getClassName().startsWith(ClassName)) {
						Class<?> classObj = Class.forName(element.getClassName());
						clsName = getClassName(classObj);
						
						builder.append("\tat ");
						builder.append(clsName);
						builder.append('.');
						builder.append(element.getMethodName());
						builder.append('(');
						builder.append(element.getFileName());
						builder.append(':');
						builder.append(element.getLineNumber());
						builder.append(')');
						builder.append('\n');
					}
					
				} else {
					// Find the first frame of the logging class
					if (element.getClassName().startsWith(ClassName)) {
						first = true;
					}
				}
				
			} catch (ClassNotFoundException e) { }
		}
		
		return builder.toString();
    }
    
    
    /**
     * Anonymous classes have an empty simple name, so the walk moves outward to the enclosing
     * class. Returns an empty string when no class has a name.
     */
    private static String getClassName(Class<?> cls) {
    	if (cls != null) {
			if (!TextUtils.isEmpty(cls.getSimpleName())) {
				return cls.getSimpleName();
			} else {
				return getClassName(cls.getEnclosingClass());
			}
		}
		return "";
    }
    
}
