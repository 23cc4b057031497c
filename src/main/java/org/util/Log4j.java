/*
 * Exercises java.util.logging: logging() sends one message at each level to the logger
 * "org.util.Log4j", and log() first writes one SEVERE record to a temporary-directory file through
 * a handler on the "file" logger, then sends a message at each level to the class logger. Which
 * messages appear depends on the logger and handler levels in effect.
 */
package org.util;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Log4j{
  /**
   * 日志
   */
  public Log4j() {
  }
  
  public void logging(){ 
    Logger logger =Logger.getLogger("org.util.Log4j");
    logger.severe("my severe message");
    logger.warning("my warning message");
    logger.info("my info message");
    logger.config("my config message");
    logger.fine("my fine message");
    logger.finer("my finer message");
    logger.finest("my finest message");
  }
/**
 * 生成日志文本
 */
  public void log(){    
    Logger testLog =Logger.getLogger("org.util.Log4j");
    Handler fh;
    try {
      // With no %g or %u in the pattern and no append flag, each call rewrites the same test2.out.
      fh = new FileHandler("%t/test2.out"); // %t 操作系统临时目录      
      fh.setFormatter(new SimpleFormatter());
      Logger.getLogger("file").addHandler(fh);
      Logger.getLogger("file").setLevel(Level.SEVERE);
      Logger.getLogger("file").log(Level.SEVERE,
                                   "haha");
      Logger.getLogger("file").removeHandler(fh); //每次调用都新开文件，用完关闭
      fh.close();
    }
    catch (SecurityException ex) {
      ex.printStackTrace();
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
    
    testLog.log(Level.SEVERE, "severe log");
    testLog.warning("sample warning");
    testLog.log(Level.INFO, "info log");
    testLog.log(Level.CONFIG, "config log");
    testLog.log(Level.FINE, "fine log");
    testLog.log(Level.FINER, "finer log");
    testLog.log(Level.FINEST, "finest log");
    // Level.ALL has the lowest value, so this record passes only if the logger's level is ALL.
    testLog.log(Level.ALL, "all log");
  }


  public static void main(String[] args){
    Log4j log =  new Log4j();
    log.log();
  }

}
