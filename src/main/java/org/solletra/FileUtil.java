package org.solletra;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Utility class for file operation
 */
public class FileUtil {
  public final static String FILE_EXT_FLAG = ".";
  public final static String EXT_NONE = "";

  //文件类型
  public final static int FILE_UNKNOWN = 0;
  public final static int FILE_IMAGE = 1;
  public final static int FILE_ARCHIVE = 2;
  public final static int FILE_DOCUMENT = 3;
  public final static int FILE_HTML = 4;

  /**
   * Returns whether specified path name is a directory
   *
   * @param filename String   //path name
   * @return boolean     //if true, it is a directory, otherwise not
   */
  public static boolean isDirectory(String filename) {
    File fdir = new File(filename);
    return fdir.isDirectory();
  }

  /**
   * Returns whether specified path name is a file
   *
   * @param filename String   //path name
   * @return boolean     //if true, it is a file, otherwise not
   */
  public static boolean isFile(String filename) {
    File file = new File(filename);
    return file.isFile();
  }

  /**
   * Returns whether specified path name exists
   *
   * @param filename String   //path name
   * @return boolean     //if true, it exists
   */
  public static boolean exists(String filename) {
    File file = new File(filename);
    return file.exists();
  }

  /**
   * Copies a file to another
   *
   * @param from String   //source file
   * @param to String     //target file
   * @exception IOException when I/O error occurs
   */
  public static void copyToFile(String from, String to) throws IOException {
    FileInputStream in = new FileInputStream(from);
    FileOutputStream out = null;
    try {
    // An existing target file is truncated and overwritten.
    out = new FileOutputStream(to);
    // 4096 * 4 = 16384-byte copy buffer.
    byte[] buffer = new byte[4096 * 4];
    int len;
    while ( (len = in.read(buffer)) > 0) {
      out.write(buffer, 0, len);
    }
    } finally {
    in.close();
    if (out != null) out.close();
    }
  }

  /**
   * Gets a file extendsion
   *
   * @param file String //specified file
   * @return String     //the extension of the file
   */
  public static String getFileExt(String file) {
    if (file == null) {
      return null;
    }
    // The extension is the text after the last ".". For example, "report.pdf" gives "pdf",
    // "a.tar.gz" gives "gz", and "name." gives "".
    int pos = file.lastIndexOf(FILE_EXT_FLAG);
    int dpos = file.lastIndexOf(File.separator);

    if (pos == -1) {
      return EXT_NONE;
    }
    // A dot that sits before the last File.separator belongs to a directory name, so the file has
    // no extension.
    if (dpos > -1 && dpos > pos) {
      return EXT_NONE;
    }
    return file.substring(pos + 1);
  }

  /**
   * Gets a file type according to the file extension
   *
   * @param file String //specified file
   * @return int        //the type of the file
   */
  public static int getFileType(String file) {
    String ext = FileUtil.getFileExt(file);
    if (ext == null || ext.length() == 0) {
      return FileUtil.FILE_UNKNOWN;
    }
    // Matching ignores case, so "Photo.JPG" and "photo.jpg" are both images.
    ext = ext.toUpperCase();
    if ("JPG".equals(ext) || "BMP".equals(ext) || "GIF".equals(ext) ||
        "PNG".equals(ext) || "JPEG".equals(ext) || "BMP".equals(ext)) {
      return FileUtil.FILE_IMAGE;
    }
    else if ("DOC".equals(ext) || "XLS".equals(ext) || "TXT".equals(ext) ||
             "PDF".equals(ext)) {
      return FileUtil.FILE_DOCUMENT;
    }
    else if ("ZIP".equals(ext) || "RAR".equals(ext) || "TGZ".equals(ext) ||
             "BZ2".equals(ext) || "GZ".equals(ext)) {
      return FileUtil.FILE_ARCHIVE;
    }
    return FileUtil.FILE_UNKNOWN;
  }

  /**
   * Copies a file to a directory
   *
   * @param from String   //source file
   * @param dir String     //target directory
   * @exception IOException when I/O error occurs
   */
  public static void copyToDir(String from, String dir) throws IOException {
    File fin = new File(from);
    // The copy keeps the source's file name.
    String to = makePath(dir, fin.getName());
    copyToFile(from, to);
  }

  /**
   * changes current working directory
   *
   * @param dir String    //the destination directory
   */
  public static void chdir(String dir) {
    // Only changes the user.dir property; the process working directory stays as it is.
    System.setProperty("user.dir", dir);
  }

  /**
   * Makes a path according to the given directory name and file name
   *
   * @param dir String    //directory
   * @param path String   //file name
   * @return String       //the full path
   */
  public static String makePath(String dir, String path) {
    // Always inserts one separator, so "a/" and "b" give "a//b".
    return dir + File.separator + path;
  }

  /**
   * Deletes whatever exists at dir, then creates the directory
   *
   * @param dir String
   * @exception IOException if the directory could not be created
   */
  public static void makeDirectory(String dir) throws
    IOException {
    // File.delete removes only an empty directory. A non-empty one survives, mkdirs then returns
    // false, and IOException is thrown. An empty one is deleted and recreated.
    File fdir = new File(dir);
    if (fdir.isDirectory()) {
      fdir.delete();
    }
    if (fdir.isFile()) {
      fdir.delete();
    }
    if (!fdir.mkdirs()) {
      throw new IOException();
    }
  }

  /**
   * Makes directories forcefully
   *
   * @param path String   //directory pattern
   * @exception IOException when an I/O error occurs
   * @return String       //the absolute path of the directory
   */
  public static String forceMakeDir(String path) throws IOException {
    File dir = new File(path);
    if (dir.isDirectory()) {
      return dir.getAbsolutePath();
    }
    // The mkdirs result is ignored, so the absolute path is returned even if creation failed.
    dir.mkdirs();
    return dir.getAbsolutePath();
  }

  public static File getTempFile(String prefix, String suffix) throws
      IOException {
    File tempfile = File.createTempFile(prefix, suffix);
    // Removed when the JVM exits normally.
    tempfile.deleteOnExit();
    return tempfile;
  }

  /**
   * Makes a temporary directory
   * @param base String
   * @return String
   */
  public static String getTempDir(String base) throws IOException {
    // The name is the current millis followed by a random long seeded with those same millis. Two
    // calls in the same millisecond get the same name and share one directory, and a negative long
    // adds a "-".
    long seed = System.currentTimeMillis();
    String dir = new StringBuffer(String.valueOf(seed)).append(String.valueOf(new Random(seed).nextLong())).
        toString();
    dir = makePath(base, dir);

    forceMakeDir(dir);
    return dir;
  }

  /**
   * Deletes a file specified by fileName
   *
   * @param fileName String
   */
  public static void delete(String fileName) throws IOException {
    File f = new File(fileName);
    delete(f);
  }

  /**
   * Deletes the given file
   *
   * @param f File
   */
  public static void delete(File f) throws IOException {
    // A missing path is a no-op. An unwritable one throws before anything is deleted. Directories
    // are emptied depth-first, and anything that cannot be deleted now is retried at JVM exit.
    if (!f.exists()) {
      return;
    }
    if (!f.canWrite()) {
      throw new IOException();
    }
    if (f.isDirectory()) {
      File[] files = f.listFiles();
      if (files.length > 0) {
        for (int i = 0; i < files.length; i++) {
          delete(files[i]);
        }
      }
    }

    boolean success = f.delete();
    if (!success) {
      f.deleteOnExit();
    }
  }

  /**
   * Unlike delete, this ignores failure and does not recurse.
   */
  public static void remove(String filename) {
    File file = new File(filename);
    if (file.exists()) {
      file.delete();
    }
  }

}
