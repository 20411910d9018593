import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tools.schedule.monitor.ScheduleMonitor;

/**
 * A scheduled job that records its run in schedule_monitor and mails when the run fails.
 * Arguments: the folder of datasource.xml (ending with a separator), then "fail" to make the work fail.
 */
public class ScheduledJob {

	public static void main(String[] args) {
		Logger logger = LogManager.getLogger(ScheduledJob.class);
		ScheduleMonitor monitor = new ScheduleMonitor();
		monitor.setLogger(logger);
		monitor.loadConfiguration(args[0]);
		monitor.setApId("daily.report");
		monitor.setApDesc("Daily report");
		monitor.setSourceSystem("example");
		monitor.insertScheduleMonitor();
		try {
			if (args.length > 1 && args[1].equals("fail")) {
				throw new IllegalStateException("the report source is missing");
			}
			logger.info("report done");
		} catch (Exception e) {
			monitor.setErrorOccurred(true);
			monitor.appendMessage(e.toString());
		}
		monitor.updateScheduleMonitor();
		System.out.println("run " + monitor.getSerialno() + " recorded, error_occurred=" + monitor.getErrorOccurred());
	}
}
