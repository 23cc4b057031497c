/*
 * Runs an external command, copies its merged output to the console and waits for it to exit;
 * failures are printed, not thrown.
 */
package org.solletra.win32;

import java.io.InputStream;

/**
 * 启动一个外部命令，把它的输出抄到控制台，并等它结束
 */
public class Exec {
  public static void exec(String command) {
    try {
      // Splits on runs of whitespace, so " ping  -n 1 host " becomes four arguments.
      ProcessBuilder pb = new ProcessBuilder(command.trim().split("\\s+"));
      pb.redirectErrorStream(true);
      Process p = pb.start();
      InputStream in = p.getInputStream();
      byte[] b = new byte[1024];
      int n;
      // Reading to the end before waitFor drains the pipe, so the child cannot stall on a full
      // output buffer.
      while ((n = in.read(b)) != -1) {
        System.out.write(b, 0, n);
        System.out.flush();
      }
      p.waitFor();
    } catch (Exception e) {
      System.err.println("启动命令出错：" + command + "，" + e.getMessage());
    }
  }
}
