/*
 * Background monitor that polls DruidConnectionPoolManager for each registered pool's active and
 * maximum connection counts, logs the snapshot, and formats it as an HTML report. When at least
 * one pool's active count exceeds the threshold, the report is mailed from a separate short-lived
 * MailSender_Thread. If the mail settings are incomplete, the report is only logged instead.
 * Configuration lives in instance fields set through the setters with no synchronization, so they
 * should be set before start(). The logger has no default and is used on every pass, so setLogger
 * must be called.
 */
package tools.sql;

import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import tools.Mailer;

/**
 * Monitor loop that runs until interrupted. Every threadtime ms it reads all registered Druid
 * pools and mails notifyemail when any pool's active count is above checkactivecount.
 */
public class CheckConnectionDataThread extends Thread {
    /**
     * No default value; run and checkData dereference it on every pass, so a missing logger throws
     * NullPointerException.
     */
    private Logger logger;
    private String notifyemail = "it@company.example";
    /**
     * Passed straight to Thread.sleep. A negative value makes sleep throw
     * IllegalArgumentException, which run does not catch, so the thread ends.
     */
    private int threadtime = 600000;//600 sec = 10 min
    /**
     * Compared with a strict >, so with 50 a pool at 50 active stays quiet and one at 51 triggers
     * mail.
     */
    private int checkactivecount = 50;//超過 50 發mail
    private String frommail = "service@company.example";
    private String fromname = "mailservice";
    private String mailhost;
    /**
     * Zero means unset: run and checkData both treat port 0 as incomplete mail settings.
     */
    private int mailport;
    private String mailuid;
    private String mailpwd;
    /**
     * Prefix label for every log and mail line; run restores PROD whenever it has been set to
     * null.
     */
    private String mailenvironment = "PROD";
    /**
     * No default, so the report and subject show "null" until it is set.
     */
    private String mailservicename;

    public CheckConnectionDataThread() {
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setNotifyemail(String notifyemail) {
        this.notifyemail = notifyemail;
    }

    public void setThreadtime(int threadtime) {
        this.threadtime = threadtime;
    }

    public void setCheckactivecount(int checkactivecount) {
        this.checkactivecount = checkactivecount;
    }

    public void setFrommail(String frommail) {
        this.frommail = frommail;
    }

    public void setFromname(String fromname) {
        this.fromname = fromname;
    }


    public void setMailhost(String mailhost) {
        this.mailhost = mailhost;
    }

    public void setMailport(int mailport) {
        this.mailport = mailport;
    }

    public void setMailuid(String mailuid) {
        this.mailuid = mailuid;
    }

    public void setMailpwd(String mailpwd) {
        this.mailpwd = mailpwd;
    }

    public void setMailenvironment(String mailenvironment) {
        this.mailenvironment = mailenvironment;
    }

    public void setMailservicename(String mailservicename) {
        this.mailservicename = mailservicename;
    }


    public void run() {
        // Runs until interrupted. After an error the next check still waits threadtime ms.
        while (true) {
            try {
                // Checked on every pass, so clearing the label through the setter only lasts until
                // the next check.
                if (this.mailenvironment == null) {
                    this.mailenvironment = "PROD";
                }
                // Warns only when a recipient is set. checkData still runs, and it later skips
                // sending on these same missing settings.
                if ((this.notifyemail != null) && (
                    (this.mailhost == null) || (this.mailport == 0) || (this.mailuid == null) ||
                    (this.mailpwd == null))) {
                    this.logger.error(new StringBuilder().append("[").append(this.mailenvironment).append(
                        "] █【 CheckConnectionDataThread Mail Server資訊未設定完整】\n").toString());
                }
                checkData();
            }
            catch (Exception e) {
                // Catching Exception keeps one failed check from ending the loop.
                this.logger.error(new StringBuilder().append("[").append(this.mailenvironment).append(
                    "] █ 監控Connection連線數Thread 執行錯誤").toString(), e);
            }
            try {
                Thread.sleep(this.threadtime);
            }
            catch (InterruptedException e) {
                // An interrupt during sleep is the only exit. An interrupt that arrives while
                // checkData runs keeps the flag set, so the next sleep throws at once.
                return;
            }
        }
    }

    /**
     * Takes one snapshot and writes a block per pool into an HTML body, with an active count over
     * the threshold shown in red. checkactive becomes true if any pool is over, and then the whole
     * report is mailed. With threshold 50, pool A at 51 and pool B at 10, A is red, B is plain,
     * and one mail lists both.
     */
    private void checkData() throws Exception {
        JSONArray jresarray = new JSONArray();
        StringBuffer content = new StringBuffer();

        boolean checkactive=false;

        // Replaces the empty array created above with the manager's fresh snapshot.
        jresarray = DruidConnectionPoolManager.getCheckConnectionData();

        this.logger.info(new StringBuilder().append("[").append(this.mailenvironment).append("][").append(this.mailservicename).append(
                "]  監控Connection連線數Thread: ").append(jresarray.toString()).toString());
        if (jresarray != null) {

            content.append(new StringBuilder().append("環境名稱: [").append(this.mailenvironment).append("]").append("<br>").toString());
            content.append(new StringBuilder().append("服務名稱: [").append(this.mailservicename).append("]").append("<br>").toString());
            content.append("<hr>");

            for (int i = 0; i < jresarray.length(); ++i) {

                JSONObject obj  = jresarray.getJSONObject(i);

                content.append(new StringBuilder().append("資料庫名稱: ").append(obj.optString("alias")).append("<br>").toString());

                // optInt returns 0 for a missing key, so a pool entry without activecount never
                // triggers mail.
                if (obj.optInt("activecount") > this.checkactivecount){
                    content.append(new StringBuilder().append("<font color=\"red\">activecount: ").append(obj.optInt("activecount")).append("</font><br>").toString());

                    checkactive=true;
                }
                else {
                    content.append(new StringBuilder().append("activecount: ").append(obj.optInt("activecount")).append("<br>").toString());
                }
                // The manager stores maxactive as an int; optString renders it as text for the
                // body.
                content.append(new StringBuilder().append("maxactive: ").append(obj.optString("maxactive")).append("<br>").toString());
                content.append("<hr>");
            }
        }

        if (checkactive){
            //寄出通知 email
                try {
                    // Without full mail settings, the alert is logged at error level with the raw
                    // snapshot and no mail is sent.
                    if ((this.mailhost == null) || (this.mailport == 0) || (this.mailuid == null) || (this.mailpwd == null))
                    {   logger.error(new StringBuilder().append("[").append(this.mailenvironment).append("] ██【 監控Connection超過連線數 】\n" ).append(jresarray.toString()).append("\n").toString());
                    }
                    else{//有設定 mailer 時process
                        Mailer mailer = null;

                        if (this.mailport != 0)
                            mailer = new Mailer(this.mailhost, this.mailport);
                        else {
                            mailer = new Mailer(this.mailhost);
                        }

                        if ((this.mailuid != null) && (this.mailpwd != null)) {
                            mailer.setAuthority(this.mailuid, this.mailpwd);
                        }
                        mailer.setFrom(this.frommail, this.fromname);
                        // Only a To address is given; the other two recipient slots are null.
                        mailer.setTo(this.notifyemail, null, null);

                        mailer.setMailcontent(new StringBuilder().append("[").append(this.mailenvironment).append("][").append(
                                this.mailservicename).append("] ").append("Connection 監控資料").toString(),
                                content.toString());

                        // Sending on its own thread keeps a slow mail server from delaying this
                        // loop. The thread is not joined, and its outcome is only logged.
                        MailSender_Thread mst = new MailSender_Thread(mailer, null);
                        mst.start();

                        // Logged right after start, so it records that sending began, not that it
                        // succeeded.
                        this.logger.info(new StringBuilder().append("超過連線數 寄mail通知").append(" frommail=").append(this.frommail).append("  ,fromname=").append(this.fromname).append("  ,notifyemail=").append(this.notifyemail).toString());
                    }
                }
                catch (Exception e)
                {
                // A failure while building the mail is logged without its exception, and checkData
                // still returns normally.
                this.logger.error(new StringBuilder().append("[").append(this.mailenvironment).append("] █ 監控mail資訊設定 錯誤").toString());
                }
        }
    }

    /**
     * Inner, non-static class, so its run can log through the enclosing monitor's logger.
     */
    private class MailSender_Thread extends Thread
    {
        private Mailer mailer;
        private Object attachment;

        public MailSender_Thread(Mailer mailer, Object attachment)
                throws Exception
        {
            this.mailer = mailer;
            this.attachment = attachment;
            // The attachment is added at construction, so a failure to attach surfaces from the
            // constructor in the calling thread.
            if (attachment != null)
                mailer.addAttachment(attachment);
        }

        public void run()
        {
            try
            {
                // A send failure is logged without its cause and ends only this sender thread.
                this.mailer.send();
                CheckConnectionDataThread.this.logger.info("█ 監控mail寄送 成功"); } catch (Exception ex) {
                CheckConnectionDataThread.this.logger.error("█ 監控mail寄送 錯誤");
            }
        }
    }
}
