/*
 * Tests DelSchedule against the default Quartz scheduler. schedule() loads the rows written to
 * s_schedule, and a global listener records each finished job as name|param in ran, so tests can
 * wait for runs. Each test rebuilds the table through rows and calls schedule before it checks the
 * scheduled names. The scheduler is shut down once, after all tests.
 */
package org.solletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.db.DBTransaction;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.sydetix.AppException;

public class DelScheduleTest {
  /** full names of the jobs Quartz has run, with the param each one got */
  static List ran = Collections.synchronizedList(new ArrayList());
  DelSchedule del = new DelSchedule();

  /** job names carry the class and the millisecond, so rows loaded together use distinct classes */
  public static class Later implements org.quartz.Job {
    public void execute(JobExecutionContext c) { }
  }

  @Before
  public void setUp() throws Exception {
    Scheduler sched = new StdSchedulerFactory().getScheduler();
    // The scheduler from StdSchedulerFactory is shared across tests, so the listener is added only
    // once; a second copy would record every run twice.
    if (sched.getGlobalJobListener("recorder") == null) {
      sched.addGlobalJobListener(new JobListener() {
        public String getName() { return "recorder"; }
        public void jobToBeExecuted(JobExecutionContext c) { }
        public void jobExecutionVetoed(JobExecutionContext c) { }
        public void jobWasExecuted(JobExecutionContext c, JobExecutionException e) {
          ran.add(c.getJobDetail().getName() + "|" + c.getMergedJobDataMap().get("param"));
        }
      });
    }
    ran.clear();
  }

  @AfterClass
  public static void shutdown() throws Exception {
    new DelSchedule().shutdown();
  }

  private void rows(String[] values) throws Exception {
    // Replaces every s_schedule row with the given value lists.
    DBTransaction t = new DBTransaction(false);
    t.executeUpdate1("delete from s_schedule");
    for (int i = 0; i < values.length; i++) {
      t.executeUpdate1("insert into s_schedule(cnname, task, stime, etime, period, counter, param) values(" + values[i] + ")");
    }
    t.close();
  }

  private boolean ranLike(String part) {
    // Iterating a synchronized list must hold its lock, because the listener adds to it from
    // scheduler threads.
    synchronized (ran) {
      for (Iterator it = ran.iterator(); it.hasNext();) {
        if (((String) it.next()).indexOf(part) != -1) return true;
      }
    }
    return false;
  }

  private void waitFor(String part) throws Exception {
    // Polls for up to 50 × 100 ms, about five seconds, before asserting.
    for (int i = 0; i < 50 && !ranLike(part); i++) Thread.sleep(100);
    assertTrue(part + " did not run: " + ran, ranLike(part));
  }

  @Test
  public void scheduleLoadsRowsAndRunsThem() throws Exception {
    rows(new String[] {
      "'定时', 'org.solletra.DelTask', '0/1 * * * * ?', null, null, null, 'cron'",
      "'一次', 'org.solletra.DelManageTask', '2000-01-01 01:00:00', '2099-01-01 01:00:00', 0, 0, 'simple'",
      "'将来', 'org.solletra.DelScheduleTest$Later', '2099-01-01 01:00:00', '2099-01-02 01:00:00', 60, 2, 'later'",
    });
    del.schedule();
    // Called twice to show that reloading does not duplicate jobs.
    del.schedule();
    // the past one-shot row may already have run and gone; the cron and future rows stay, once each
    String names = del.getAllScheduleTasks().toString();
    // split with limit -1 keeps trailing empty parts, so the number of pieces minus one counts
    // occurrences; a name that appears once gives 2 pieces.
    assertEquals(1, names.split("DelScheduleTest\\$Later", -1).length - 1);
    assertEquals(1, names.split("DelTask", -1).length - 1);
    waitFor("|cron");
    waitFor("|simple");
    // The future row's start has not come, so it must not have run.
    assertTrue(!ranLike("|later"));
    // The licence state and count that JRockey2Opp reports in this environment.
    assertEquals("未注册版，并发限制", JRockey2Opp.getUsbDogState());
    assertEquals(0, JRockey2Opp.getUserLic());
    // a one-shot DelManageTask still running would re-add DelTask after the table is emptied
    Scheduler sched = new StdSchedulerFactory().getScheduler();
    for (int i = 0; i < 50 && (del.getAllScheduleTasks().toString().indexOf("DelManageTask") != -1
        || sched.getCurrentlyExecutingJobs().toString().indexOf("DelManageTask") != -1); i++) Thread.sleep(100);
    rows(new String[0]);
    // With the table empty, schedule removes every job it had loaded.
    del.schedule();
    assertEquals(0, del.getAllScheduleTasks().size());
  }

  @Test
  public void manageTaskAddsDelTaskWhenMissing() throws Exception {
    rows(new String[0]);
    del.schedule();
    // DelManageTask is added directly with an empty data map; once it runs, a DelTask job name
    // appears among the runs.
    del.add("org.solletra.DelManageTask", new JobDataMap());
    waitFor("DelManageTask");
    waitFor("org.solletra.DelTask.");
  }

  @Test
  public void addRemoveAndRefusals() throws Exception {
    rows(new String[0]);
    del.schedule();
    String name = del.addPeriodic("org.solletra.DelTask", "0 0 3 * * ?", new JobDataMap());
    // The sleeps put jobs of the same class in different milliseconds, so their names differ.
    Thread.sleep(5);
    String later = del.add("org.solletra.DelTask", new java.util.Date(System.currentTimeMillis() + 3600000L), new JobDataMap());
    Thread.sleep(5);
    del.add("org.solletra.DelTask", 1, 3600000L, new JobDataMap());
    assertEquals(3, del.getAllScheduleTasks().size());
    // Removing an unknown name leaves the three jobs in place.
    del.remove("no.such.Task.1");
    assertEquals(3, del.getAllScheduleTasks().size());
    del.remove(name);
    del.remove(later);
    List left = del.getAllScheduleTasks();
    assertEquals(1, left.size());
    // The job left is the repeating one added third, not the periodic one.
    assertTrue(((String) left.get(0)).indexOf(name) == -1);
    try {
      del.add("org.nosuch.Task", new JobDataMap());
      fail();
    } catch (AppException e) {
      assertTrue(e.getRootCause() instanceof ClassNotFoundException);
    }
    try {
      // A bad cron expression is refused with a ParseException root cause, just as the unknown
      // class is refused with ClassNotFoundException.
      del.addPeriodic("org.solletra.DelTask", "not a cron ?*", new JobDataMap());
      fail();
    } catch (AppException e) {
      assertTrue(e.getRootCause() instanceof java.text.ParseException);
    }
  }
}
