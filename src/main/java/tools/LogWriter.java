/*
 * Writes a message at one of five levels, either through a supplied Log4j Logger or, when none is
 * given, to standard output with a timestamp and a level tag. Levels are the characters '1' to
 * '5', and any other character is treated as info on both paths. The three-argument overload logs
 * without an exception.
 */
package tools;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.logging.log4j.Logger;

public class LogWriter {
    /**
     * Level codes are only compared for equality, and their order is not used.
     */
    public static final char loglevel_debug = '1';
    public static final char loglevel_info = '2';
    public static final char loglevel_warn = '3';
    public static final char loglevel_error = '4';
    public static final char loglevel_fatal = '5';
    /**
     * The trailing space in the pattern separates the timestamp from the level tag. A
     * DateTimeFormatter is safe to share between threads.
     */
    private static final DateTimeFormatter timeformatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss ");

    /**
     * 
     *      <p>輸出訊息
     * @param loglevel
     * @param logger
     * @param message
     * @param ex 
     */
    public static void log(char loglevel, Logger logger, String message, Throwable ex) {
        String loglevelstr = null;
        if (logger == null) {
            // Each tag is padded to the same width so messages line up, as in "[Warn ] " and
            // "[Error] ".
            if (loglevel == loglevel_debug)
                loglevelstr = "[Debug] ";
            else if (loglevel == loglevel_warn)
                loglevelstr = "[Warn ] ";
            else if (loglevel == loglevel_error) 
                loglevelstr = "[Error] ";
            else if (loglevel == loglevel_fatal) 
                loglevelstr = "[Fatal] ";
            else
                loglevelstr = "[Info ] ";
            if (ex == null)
                System.out.println(timeformatter.format(LocalDateTime.now()) + loglevelstr + message);
            else {
                // The stack trace is captured in memory so it prints below the message in the same
                // println as the timestamp.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(baos);
                ex.printStackTrace(ps);
                try {
                    System.out.println(timeformatter.format(LocalDateTime.now()) + loglevelstr + message + "\n" + baos.toString("utf-8"));
                }
                catch (UnsupportedEncodingException ex1) {
                    ex1.printStackTrace();
                }
            }
        }
        else {
            // With a logger, timestamps and level filtering come from the Logger's own
            // configuration rather than from this method.
            if (loglevel == loglevel_debug) {
                if (ex == null)
                    logger.debug(message);
                else
                    logger.debug(message, ex);
            }
            else if (loglevel == loglevel_warn) {
                if (ex == null)
                    logger.warn(message);
                else 
                    logger.warn(message, ex);
            }
            else if (loglevel == loglevel_error) {
                if (ex == null)
                    logger.error(message);
                else
                    logger.error(message, ex);
            }
            else if (loglevel == loglevel_fatal) {
                if (ex == null)
                    logger.fatal(message);
                else 
                    logger.fatal(message, ex);
            }
            else {
                if (ex == null)
                    logger.info(message);
                else 
                    logger.info(message, ex);
            }
        }
    }

    /**
     * 
     *      <p>輸出訊息
     * @param loglevel
     * @param logger
     * @param message 
     */
    public static void log(char loglevel, Logger logger, String message) {
        log(loglevel, logger, message, null);
    }
}
