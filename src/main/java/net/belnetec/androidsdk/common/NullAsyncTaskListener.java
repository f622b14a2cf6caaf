/*
 * AsyncTaskListener whose success and failure callbacks do nothing.
 */
package net.belnetec.androidsdk.common;

public class NullAsyncTaskListener implements AsyncTaskListener {
	@Override
	public void onTaskSucceeded() { }
	
	@Override
	public void onTaskFailed(String error) { }
}
