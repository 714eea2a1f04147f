/*
 * Callbacks Controller.upload uses to report a task, its work units and log messages.
 */
package com.cyderex.cloud;

public interface UploadMonitor {
	void setTaskName(String taskName);

	void beginTask(String name, int totalWork);

	void worked(int work);

	void done();

	void logInfo(String message);

	void logVerbose(String message);

	void logError(String message, Throwable t);

}
