/*
 * Turns a throwable into its printed stack-trace text and decides whether an exception counts as
 * temporary.
 */
package net.belnetec.androidsdk.common;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import net.belnetec.androidsdk.common.exceptions.ServerSideException;

public class ExceptionHelper {

	public static String GetStackTrace(Throwable exception) {
		if (exception == null) {
			return "<exception is null>";
		} else {
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			exception.printStackTrace(printWriter);
			printWriter.flush();

			return writer.toString();
		}
	}

	public static boolean isTemporaryException(Exception exc) {
		// && binds tighter than ||, so any IOException counts, a ServerSideException counts only
		// when isTemporary() is true, and null gives false.
		return exc instanceof ServerSideException
				&& ((ServerSideException) exc).isTemporary()
				|| exc instanceof IOException;
	}
}
