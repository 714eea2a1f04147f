package com.cyderex.cloud.deploy;

/**
 * Enumeration to describe the type of update needed to synchronize a local file
 * to a remote file.
 */
public enum FileDeltaType {
	/**
	 * Create a new file with the contents locally.
	 */
	ADD,

	/**
	 * The remote file was added, so we need to pull it to our local copy.
	 */
	REMOTE_ADD,

	/**
	 * The remote file was updated, so we need to pull the changes into our
	 * local copy.
	 */
	REMOTE_UPDATE,

	/**
	 * Changes are locally available for updating the remote copy.
	 */
	UPDATE,

	/**
	 * The file has been deleted on the remote side.
	 */
	DELETE;
}
