/*
 * Zips the plain files of one directory into an archive inside that directory, and extracts an
 * archive with its subdirectories; entry names are encoded as GBK both ways. zip and both unZip
 * methods share the private copy loop. Each one closes its archive in finally, so the archive is
 * released even when a file copy throws.
 */
package org.solletra;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

/**
 * 压缩和解压文件（文件名用GBK，与JarFiles一致）
 */
public class DelZip {

  /**
   * 把目录path下的文件（不含子目录和压缩包本身）压缩到path/fileName
   */
  public void zip(String path, String fileName) throws Exception {
    File dir = new File(path);
    File zipFile = new File(dir, fileName);
    File[] files = dir.listFiles();
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
    out.setEncoding("GBK");
    try {
      for (int i = 0; files != null && i < files.length; i++) {
        // Skips subdirectories and any file with the archive's own name. That file is in the
        // listing when an earlier archive already exists there.
        if (!files[i].isFile() || files[i].getName().equals(fileName)) continue;
        out.putNextEntry(new ZipEntry(files[i].getName()));
        InputStream in = new FileInputStream(files[i]);
        copy(in, out);
        in.close();
        out.closeEntry();
      }
    } finally {
      out.close();
    }
  }

  /**
   * 把path/fileName解压到path
   */
  public void unZip(String path, String fileName) throws Exception {
    unZip(path, fileName, path);
  }

  /**
   * 把path/fileName解压到toPath，含子目录
   */
  public void unZip(String path, String fileName, String toPath) throws Exception {
    // GBK matches the encoding zip sets, so entry names it writes are read back unchanged.
    ZipFile zf = new ZipFile(new File(path, fileName), "GBK");
    try {
      Enumeration en = zf.getEntries();
      while (en.hasMoreElements()) {
        ZipEntry entry = (ZipEntry) en.nextElement();
        File f = new File(toPath, entry.getName());
        if (entry.isDirectory()) {
          f.mkdirs();
          continue;
        }
        // Creates the parent folders for entries whose directory entries are absent or come later
        // in the archive.
        f.getParentFile().mkdirs();
        InputStream in = zf.getInputStream(entry);
        OutputStream out = new FileOutputStream(f);
        copy(in, out);
        out.close();
        in.close();
      }
    } finally {
      zf.close();
    }
  }

  private static void copy(InputStream in, OutputStream out) throws Exception {
    byte[] buf = new byte[4096];
    int len;
    // Copies in 4096-byte chunks until read reports no more data.
    while ((len = in.read(buf)) > 0) {
      out.write(buf, 0, len);
    }
  }
}
