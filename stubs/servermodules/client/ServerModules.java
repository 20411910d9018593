/*
 * Stand-in for the client of the outside serial-number ("maxkey") service, which cannot be had
 * here. Only the members that tools.schedule.monitor.ScheduleMonitor calls.
 */
package servermodules.client;

public class ServerModules {
	public static final String SERVICE_MAXKEY = "maxkey";

	public static Object getService(String service, ServiceConfig conf) {
		if (SERVICE_MAXKEY.equals(service)) {
			return new Maxkey(conf);
		}
		throw new IllegalArgumentException("Service(" + service + ") not supported!");
	}
}
