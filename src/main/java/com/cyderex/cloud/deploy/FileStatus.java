package com.cyderex.cloud.deploy;

import com.google.common.base.Charsets;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.hash.Funnels;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.util.List;

/**
 * Represents a file in a project.
 * <p>
 * The file tracked by a <code>FileStatus</code> instance is represented by
 * <ol>
 * <li>A path relative to the project directory
 * <li>A checksum based on the file contents
 * </ol>
 */
public final class FileStatus {

  /**
   * Same header Git puts in front of blob contents, so checksums equal Git blob object ids.
   */
  private static final byte[] BLOB_PREFIX_BYTES =
      "blob ".getBytes(Charsets.UTF_8);

  private String path;
  private String checksum;

  FileStatus(String path, String checksum) {
    this.path = path;
    this.checksum = checksum;
  }

  /**
   * Leaves path and checksum null.
   */
  FileStatus() {
  }

  /** Returns the path of this file, relative to the project directory. */
  public String getPath() {
    return path;
  }


  /** Returns the checksum for this file. */
  public String getChecksum() {
    return checksum;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (obj instanceof FileStatus) {
      FileStatus other = (FileStatus) obj;
      return Objects.equal(this.path, other.path)
          && Objects.equal(this.checksum, other.checksum);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(path, checksum);
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("path", this.path)
        .add("checksum", this.checksum)
        .toString();
  }

  /**
   * Returns a collection with the statuses of all the files contained in the
   * given directory and sub directories, recursively.
   * 
   * @param dir
   *          the local directory
   * @return the collection of statuses of the files
   */
  public static List<FileStatus> getStatuses(File dir) {
    List<FileStatus> statuses = Lists.newArrayList();
    getStatuses(dir, dir.getAbsolutePath(), statuses);
    return statuses;
  }

  private static void getStatuses(File dir, String baseDir,
      List<FileStatus> statuses) {
    File[] files = dir.listFiles();
    // listFiles returns null when dir is not a directory or cannot be read; then nothing is added.
    if (files != null) {
      for (File f : files) {
        if (f.isDirectory()) {
          getStatuses(f, baseDir, statuses);
        } else if (f.isFile()) {
          // Keeps the leading separator, e.g. base "/p" and file "/p/a/b.txt" give "/a/b.txt"
          // after normalising to '/'.
          String filePath = f.getAbsolutePath().substring(baseDir.length());
          filePath = filePath.replace(File.separatorChar, '/');
          statuses.add(new FileStatus(filePath, getChecksum(f)));
        }
      }
    }
  }

  private static String getChecksum(File file) {
    try {
      HashFunction hf = Hashing.sha1();
      Hasher hasher = hf.newHasher();
      hasher.putBytes(BLOB_PREFIX_BYTES);
      // Size in decimal, then a zero byte, e.g. "blob 5\0" for a five-byte file, followed by the
      // content.
      hasher.putString(Long.toString(file.length()), Charsets.UTF_8);
      hasher.putByte((byte) 0);
      Files.asByteSource(file).copyTo(Funnels.asOutputStream(hasher));
      return hasher.hash().toString();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
}
