/*
 * Quartz job that checks whether a DelTask job is scheduled through DelSchedule. If none is found,
 * it adds org.solletra.DelTask with an empty JobDataMap and calls start. main only calls
 * DelSchedule.schedule.
 */
package org.solletra;

import java.util.Iterator;
import java.util.List;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.util.Debug;

public class DelManageTask implements Job{
  DelSchedule del =new DelSchedule();
  boolean hasRun;
  public DelManageTask() {
  }

  public void execute(JobExecutionContext context){
    try {
      List jobs=del.getAllScheduleTasks();
      Debug.prtOut("jobsSize="+jobs.size());
      if(jobs.size()==0){
        del.add("org.solletra.DelTask",new JobDataMap());
        del.start();
      }else{
        // Reset on each run because the field keeps its value on this instance between executions.
        hasRun=false;
        Iterator it=jobs.iterator();
        while(it.hasNext()){
          String name=(String)it.next();
          // Matches any name containing DelTask, which requires getAllScheduleTasks to return
          // String names.
          if(name.indexOf("DelTask")!=-1) hasRun=true;
        }
        if(!hasRun){
          del.add("org.solletra.DelTask",new JobDataMap());
          del.start();
          Debug.prtOut("no delTask, add one ");
        }else
          Debug.prtOut("delTask run normal ");
      }

    }
    catch (Exception ex) {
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
