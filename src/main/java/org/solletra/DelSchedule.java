/*
 * Loads job definitions from the s_schedule table into a Quartz scheduler and offers calls to add,
 * list, remove, interrupt, start and stop jobs. Every method gets the Scheduler from one static
 * factory, so all instances share the same jobs. Each job is named from its class name plus a
 * timestamp value, and its trigger takes that name plus a fixed suffix; both go in one fixed
 * group. remove and interrupt find jobs by these names. schedule() is the entry point: it sets a
 * transaction, rebuilds the jobs from the table, then starts the scheduler.
 */
package org.solletra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.db.DBTransaction;
import org.sydetix.AppException;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;
import org.util.Debug;
import org.vo.Uvo;

public class DelSchedule extends IDelegate {
	/**
	 * Created on first use by getSchedulerFactory and shared by all instances. Every method calls
	 * that getter first because the methods then read this field directly rather than the returned
	 * value.
	 */
	private static SchedulerFactory schefact = null;

	public DelSchedule() {
	}
	/**
	 * Rebuilds the schedule from s_schedule and then starts the scheduler. The transaction must be
	 * set before initSechdule, because init hands it to the DAO. It is closed when start returns
	 * or when loading or starting throws.
	 */
	public void schedule() throws AppException {
		DBTransaction tranc = new DBTransaction(false);
		this.setTransaction(tranc);
		try {
		Debug.prtOut("\u521d\u59cb\u5316\u4efb\u52a1\u5f00\u59cb");
		// If loading throws, start is skipped, so the scheduler stays unstarted while any rows
		// added before the failure stay registered.
		initSechdule();
		this.start();
		Debug.prtOut("\u4efb\u52a1\u5f00\u59cb\u8c03\u7528");
		} finally {
		tranc.close();
		}
	}

	// 初始化任务
	private void initSechdule() throws AppException {
		Collection col = null;
		init();
		// The table is read before anything is removed, so a failing query leaves the existing
		// jobs in place.
		col = dao.find("select * from s_schedule");

		// 删除所有任务
		this.removeall();

		try {
			for (Iterator iter = col.iterator(); iter.hasNext();) {
				Uvo poschedult = (Uvo) iter.next();
				// Each row becomes one job, and the row's param text reaches the job under the key
				// "param".
				String strParam = poschedult.getString("param");
				JobDataMap jobParam = new JobDataMap();
				jobParam.put("param", strParam);

				String strClassName = poschedult.getString("task");
				String strStartDate = poschedult.getString("stime");

				// stime 同时含 * 和 ? 时按 cron 表达式处理
				if (strStartDate != null
						&& strStartDate.indexOf('*') != -1
						&& strStartDate.indexOf('?') != -1) {
					// A stime such as "0 0 2 * * ?" holds both characters and is taken as a cron
					// expression; period, counter and etime are ignored on this path.
					addPeriodic(strClassName, strStartDate, jobParam);
				} else {
					Date dStartTime = DelPublic.str2DateTime(strStartDate);
					// period is in seconds, so a period of 60 gives a repeat interval of 60000 ms.
					long lRepeatInterval = poschedult.getLong("period") * 1000L;
					// counter becomes the SimpleTrigger repeat count, so 0 fires once and -1 makes
					// Quartz repeat until etime.
					int iRepeatCount = poschedult.getInt("counter");

					String strEndDate = poschedult.getString("etime");
					Date dEndTime = DelPublic.str2DateTime(strEndDate);

					Debug.prtOut("\u4efb\u52a1\u5f00\u59cb\u6dfb\u52a0");
					add(strClassName, dStartTime, dEndTime, iRepeatCount,
							lRepeatInterval, jobParam);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// This also wraps AppException thrown by add, so the loop stops at the first bad row.
			throw new AppException(ex);
		}
	}

	/**
	 * Unschedules every trigger in every group, then deletes every job. This empties the shared
	 * scheduler, including jobs added through the add methods and not only those from the table.
	 */
	private void removeall() throws AppException {
		try {
			getSchedulerFactory();
			Scheduler sched = schefact.getScheduler();
			String[] groups = sched.getTriggerGroupNames();
			int groupsize = groups.length;
			for (int i = 0; i < groupsize; i++) {
				String[] names = sched.getTriggerNames(groups[i]);
				int size = names.length;
				for (int j = 0; j < size; j++) {
					Debug.prtOut(new StringBuffer("remove:").append("trigger:").append(
							"Name=").append(names[j]).append(":").append("group=").append(
							groups[i]).toString());
					sched.unscheduleJob(names[j], groups[i]);
				}
			}

			groups = sched.getJobGroupNames();
			groupsize = groups.length;
			for (int i = 0; i < groupsize; i++) {
				String[] names = sched.getJobNames(groups[i]);
				int size = names.length;
				for (int j = 0; j < size; j++) {
					Debug.prtOut(new StringBuffer("remove:").append("trigger:").append(
							"Name=").append(names[j]).append(":").append("group=").append(
							groups[i]).toString());
					sched.deleteJob(names[j], groups[i]);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new AppException(ex);
		}
	}

	private static SchedulerFactory getSchedulerFactory() {
		if (null == schefact) {
			schefact = new StdSchedulerFactory();
		}
		return schefact;
	}

	/**
	 * Returns the full name of every registered job, which Quartz forms as group and name joined
	 * by a dot. The list is empty when no jobs exist.
	 */
	public List getAllScheduleTasks() throws AppException {
		List schedule_list = new ArrayList();
		try {
			getSchedulerFactory();
			Scheduler sched = schefact.getScheduler();
			String[] temp = sched.getJobGroupNames();
			for (int i = 0; i < temp.length; i++) {
				String[] temp2 = sched.getJobNames(temp[i]);
				for (int j = 0; j < temp2.length; j++) {
					JobDetail jobdel = sched.getJobDetail(temp2[j], temp[i]);
					schedule_list.add(jobdel.getFullName());
				}
			}
			return schedule_list;
		} catch (Exception ex) {
			throw new AppException(ex);
		}
	}

	/**
	 * strClassName must name a class implementing org.quartz.Job. The job fires from dStartTime
	 * until dEndTime, repeating iRepeatCount more times every lRepeatInterval ms. The returned job
	 * name is what remove and interrupt accept.
	 */
	public String add(String strClassName, Date dStartTime, Date dEndTime,
			int iRepeatCount, long lRepeatInterval, JobDataMap jobParam)
			throws AppException {
		try {
			getSchedulerFactory();
			Scheduler sched = schefact.getScheduler();
			// defineJob command class name
			String strTaskName = new StringBuffer(String.valueOf(strClassName)).append(
					".").append(DelPublic.getTimestampValue()).toString();
			// Two calls for the same class that get the same timestamp value produce the same
			// name, and Quartz rejects the second job.
			JobDetail job = new JobDetail(strTaskName, "\u7cfb\u7edf\u521b\u5efa", Class
					.forName(strClassName));
			// pass initialization parameters into the job
			job.setJobDataMap(jobParam);

			// remove() rebuilds this trigger name the same way, so the suffix must change in both
			// places together.
			SimpleTrigger trigger = new SimpleTrigger(new StringBuffer(String.valueOf(
					strTaskName)).append("\u8c03\u5ea6").toString(), "\u7cfb\u7edf\u521b\u5efa", dStartTime,
					dEndTime, iRepeatCount, lRepeatInterval);
			// Tell quartz to schedule the job using our trigger
			sched.scheduleJob(job, trigger);
			return strTaskName;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new AppException(ex);
		}
	}

	/**
	 * Uses the same naming as add but fires on the cron expression sTimeFormat. CronTrigger parses
	 * the expression here, so an invalid one fails before anything is scheduled.
	 */
	public String addPeriodic(String strClassName, String sTimeFormat, JobDataMap jobParam)
			throws AppException {
		try {
			getSchedulerFactory();
			Scheduler sched = schefact.getScheduler();
			String strTaskName = new StringBuffer(String.valueOf(strClassName)).append(
					".").append(DelPublic.getTimestampValue()).toString();
			JobDetail job = new JobDetail(strTaskName, "\u7cfb\u7edf\u521b\u5efa", Class
					.forName(strClassName));
			// pass initialization parameters into the job
			job.setJobDataMap(jobParam);

			CronTrigger trigger = new CronTrigger(new StringBuffer(String.valueOf(
					strTaskName)).append("\u8c03\u5ea6").toString(), "\u7cfb\u7edf\u521b\u5efa", sTimeFormat);

			sched.scheduleJob(job, trigger);
			return strTaskName;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new AppException(ex);
		}
	}

	/**
	 * A SimpleTrigger given only a name and group starts now and does not repeat, so the job fires
	 * once as soon as the scheduler runs.
	 */
	public String add(String strClassName, JobDataMap jobParam) throws AppException {
		try {
			getSchedulerFactory();
			Scheduler sched = schefact.getScheduler();
			// defineJob command class name
			String strpk = new StringBuffer(String.valueOf(strClassName)).append(".")
					.append(DelPublic.getTimestampValue()).toString();
			JobDetail job = new JobDetail(strpk, "\u7cfb\u7edf\u521b\u5efa", Class.forName(strClassName));
			// pass initialization parameters into the job
			job.setJobDataMap(jobParam);

			SimpleTrigger trigger = new SimpleTrigger(new StringBuffer(String.valueOf(
					strpk)).append("\u8c03\u5ea6").toString(), "\u7cfb\u7edf\u521b\u5efa");
			// Tell quartz to schedule the job using our trigger
			sched.scheduleJob(job, trigger);
			return strpk;
		} catch (Exception ex) {
			throw new AppException(ex);
		}
	}

	/**
	 * Fires the job once at startTime.
	 */
	public String add(String strClassName, Date startTime, JobDataMap jobParam)
			throws AppException {
		try {
			getSchedulerFactory();
			Scheduler sched = schefact.getScheduler();
			// defineJob command class name
			String strpk = new StringBuffer(String.valueOf(strClassName)).append(".")
					.append(DelPublic.getTimestampValue()).toString();
			JobDetail job = new JobDetail(strpk, "\u7cfb\u7edf\u521b\u5efa", Class.forName(strClassName));
			// pass initialization parameters into the job
			job.setJobDataMap(jobParam);

			SimpleTrigger trigger = new SimpleTrigger(new StringBuffer(String.valueOf(
					strpk)).append("\u8c03\u5ea6").toString(), "\u7cfb\u7edf\u521b\u5efa", startTime);
			// Tell quartz to schedule the job using our trigger
			sched.scheduleJob(job, trigger);
			return strpk;
		} catch (Exception ex) {
			throw new AppException(ex);
		}
	}

	/**
	 * Starts now and repeats repeatCount more times every repeatInterval ms.
	 */
	public String add(String strClassName, int repeatCount, long repeatInterval,
			JobDataMap jobParam) throws AppException {
		try {
			getSchedulerFactory();
			Scheduler sched = schefact.getScheduler();
			// defineJob command class name
			String strpk = new StringBuffer(String.valueOf(strClassName)).append(".")
					.append(DelPublic.getTimestampValue()).toString();
			JobDetail job = new JobDetail(strpk, "\u7cfb\u7edf\u521b\u5efa", Class.forName(strClassName));
			// pass initialization parameters into the job
			job.setJobDataMap(jobParam);

			SimpleTrigger trigger = new SimpleTrigger(new StringBuffer(String.valueOf(
					strpk)).append("\u8c03\u5ea6").toString(), "\u7cfb\u7edf\u521b\u5efa", repeatCount,
					repeatInterval);
			// Tell quartz to schedule the job using our trigger
			sched.scheduleJob(job, trigger);
			return strpk;
		} catch (Exception ex) {
			// Unlike the other methods, this keeps only the message text of the failure.
			throw new AppException(new StringBuffer().append(ex.getMessage()).toString());
		}
	}

	/**
	 * Jobs may be added before or after this call, but none fires until the scheduler has started.
	 */
	public void start() throws AppException {
		try {
			getSchedulerFactory();
			Scheduler sched = schefact.getScheduler();
			sched.start();

		} catch (Exception ex) {
			throw new AppException(ex);
		}
	}

	public void shutdown() throws AppException {
		try {
			Debug.prtOut("\u5f00\u59cbshutdown()");
			getSchedulerFactory();
			Scheduler sched = schefact.getScheduler();
			// true makes shutdown wait for running jobs to finish before returning.
			sched.shutdown(true);
			Debug.prtOut("\u7ed3\u675fshutdown()");
		} catch (Exception ex) {
			throw new AppException(ex);
		}
	}

	/**
	 * Takes a name returned by add or addPeriodic. It unschedules the trigger named with that name
	 * plus the suffix, then deletes the job with that name. If neither exists, it does nothing.
	 */
	public void remove(String strTaskName) throws AppException {
		try {
			getSchedulerFactory();
			Scheduler sched = schefact.getScheduler();
			String[] groups = sched.getTriggerGroupNames();
			int groupsize = groups.length;

			int i, j, size;
			for (i = 0; i < groupsize; i++) {
				String[] names = sched.getTriggerNames(groups[i]);
				size = names.length;
				for (j = 0; j < size; j++) {
					if (names[j].equals(new StringBuffer(String.valueOf(strTaskName))
							.append("\u8c03\u5ea6").toString())) {
						sched.unscheduleJob(names[j], groups[i]);
						// break ends only the inner loop, so matching names in other groups are
						// removed too.
						break;
					}
				}
			}

			groups = sched.getJobGroupNames();
			groupsize = groups.length;
			for (i = 0; i < groupsize; i++) {
				String[] names = sched.getJobNames(groups[i]);
				size = names.length;
				for (j = 0; j < size; j++) {
					if (names[j].equals(strTaskName)) {
						sched.deleteJob(names[j], groups[i]);
						break;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new AppException(ex);
		}
	}
	/**
	 * Quartz throws unless the job class implements InterruptableJob, and that failure comes back
	 * as AppException.
	 */
	public void interrupt(String strTaskName) throws AppException {
		try {
			getSchedulerFactory();
			Scheduler sched = schefact.getScheduler();
			String[] groups = sched.getJobGroupNames();
			int groupsize = groups.length;

			int i, j, size;
			for (i = 0; i < groupsize; i++) {
				String[] names = sched.getJobNames(groups[i]);
				size = names.length;
				for (j = 0; j < size; j++) {
					if (names[j].equals(strTaskName)) {
						sched.interrupt(names[j], groups[i]);
						break;
					}

				}
			}
		} catch (Exception ex) {
			throw new AppException(ex);
		}
	}
	/**
	 * Debug output is switched on before the schedule is built so that its progress messages
	 * print.
	 */
	public static void main(String[] args) throws Exception {
		Debug.DEBUG = true;
		DelSchedule del = new DelSchedule();
    del.schedule();
	}
}
