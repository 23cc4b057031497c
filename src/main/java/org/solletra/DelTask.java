/*
 * A Quartz job that, each time it fires, queries the dongle state through JRockey2Opp and prints
 * the USB state and the user licence. main builds the schedule from the table.
 */
package org.solletra;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.util.Debug;

public class DelTask implements Job {
  public void execute(JobExecutionContext context) {
    try {
      JRockey2Opp.getDogState();
      Debug.prtOut(new StringBuffer("\u4efb\u52a1\u8f93\u51fa\uff1a").append(JRockey2Opp.getUsbDogState()).append("; user=")
          .append(JRockey2Opp.getUserLic()).toString());
    }
    catch (Exception ex) {
      // Failures are only printed, so Quartz sees every run succeed.
      ex.printStackTrace();
    }
  }

  public static void main(String[] args) {
    DelSchedule del = null;
    try {
      del = new DelSchedule();
      del.schedule();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }


}
