-- Tables read and written by tools.schedule.monitor.ScheduleMonitor (database alias settingsdb).

create table settings (
  fieldname varchar(100) not null primary key,
  fieldvalue varchar(2000)
);

create table schedule_monitor (
  serialno bigint not null primary key,
  apid varchar(50) not null,
  apdesc varchar(50) not null,
  error_occurred char(1) not null,
  message varchar(500),
  sourcesystem varchar(50) not null,
  starttime decimal(14),
  endtime decimal(14),
  timecreated decimal(14),
  timemodified decimal(14)
);
