/*
 * Routes leveled log calls to android.util.Log when DEBUG is true, passing tag and message
 * unchanged. Otherwise a call reaches the shared Printer P only if its level is at least
 * PERMANENT_PRIORITY, written as "LEVEL:tag\tmsg". With the defaults, w("Net", "down") prints
 * "WARN:Net\tdown" through a LogPrinter at INFO priority under tag MC_LOG, while v, d and i print
 * nothing.
 */
package com.melraro.log;

import android.util.LogPrinter;
import android.util.Printer;

import java.io.PrintStream;

public class Log {
	public static final String TAG = "MC_LOG";
	/**
	 * Used only when DEBUG is false; setting it to ERROR also silences w.
	 */
	public static int PERMANENT_PRIORITY = android.util.Log.WARN;
	public static Printer P = new LogPrinter(android.util.Log.INFO, TAG);
	
	public static boolean DEBUG = false;

	public static void v(String tag, String msg){
		if(DEBUG){
			android.util.Log.v(tag, msg);
		}else{
			if(PERMANENT_PRIORITY <= android.util.Log.VERBOSE){
				P.println(
						String.format("%s:%s\t%s", "VERBOSE",
								tag, msg));
			}
		}
	}
	
	public static void d(String tag, String msg){
		if(DEBUG){
			android.util.Log.d(tag, msg);
		}else{
			if(PERMANENT_PRIORITY <= android.util.Log.DEBUG){
				P.println(
						String.format("%s:%s\t%s", "DEBUG",
								tag, msg));
			}
		}
	}
	
	public static void i(String tag, String msg){
		if(DEBUG){
			android.util.Log.i(tag, msg);
		}else{
			if(PERMANENT_PRIORITY <= android.util.Log.INFO){
				P.println(
						String.format("%s:%s\t%s", "INFO",
								tag, msg));
			}
		}
	}
	
	public static void w(String tag, String msg){
		if(DEBUG){
			android.util.Log.w(tag, msg);
		}else{
			if(PERMANENT_PRIORITY <= android.util.Log.WARN){
				P.println(
						String.format("%s:%s\t%s", "WARN",
								tag, msg));
			}
		}
	}
	
	public static void e(String tag, String msg){
		if(DEBUG){
			android.util.Log.e(tag, msg);
		}else{
			if(PERMANENT_PRIORITY <= android.util.Log.ERROR){
				P.println(
						String.format("%s:%s\t%s", "ERROR",
								tag, msg));
			}
		}
	}

	public static void wtf(String tag, String msg){
		if(DEBUG){
			android.util.Log.wtf(tag, msg);
		}else{
			if(PERMANENT_PRIORITY <= android.util.Log.ASSERT){
				P.println(
						String.format("%s:%s\t%s", "WTF",
								tag, msg));
			}
		}
	}
	
	/**
	 * Writes msg unformatted, ignoring both DEBUG and PERMANENT_PRIORITY.
	 */
	public static void println(String msg){
		P.println(msg);
	}
	/**
	 * Prints the stack trace only when P is also a PrintStream; with the default LogPrinter
	 * nothing is written.
	 */
	public static void println(Exception e){
		if(P instanceof PrintStream){
			e.printStackTrace((PrintStream) P);
		}
	}
}
