package com.cyderex.cloud.deploy;

/**
 * The update needed to synchronize one file of a project with its remote copy.
 */
public final class FileDelta {

  private FileDeltaType type;
  private FileStatus status;

  /**
   * Package-private: only this package creates deltas, which start with type and status unset.
   */
  FileDelta() {
  }

  /** Returns the type of update needed. */
  public FileDeltaType getType() {
    return type;
  }

  /** Returns the status of the file to update. */
  public FileStatus getStatus() {
    return status;
  }
}
