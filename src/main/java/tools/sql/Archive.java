/*
 * Static helpers for database and I/O code. A family of close routines takes any resource typed as
 * Object, dispatches on its runtime type, and prints failures instead of throwing them. Two
 * readers pull text from an XML element or a value from a JSON object and give null rather than
 * failing. Two binders walk a list of Parameter objects to fill a PreparedStatement or to build a
 * log line. The typedef codes are the contract between them: each Parameter's code picks the
 * setter or format, so a list must pair every code with data of the matching Java type before
 * either binder runs.
 */
package tools.sql;

import com.alibaba.druid.pool.DruidPooledConnection;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.net.ssl.SSLSocket;

import org.jdom.Element;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Tools;
import tools.net.HTTPConnector;
import tools.net.SocketConnector;

public class Archive
{
  /**
   * Type codes held by Parameter.
   */
  public static final int typedef_string = 1;
  /**
   * Codes are compared with ==, so each must stay distinct. A Parameter whose code matches none of
   * them is skipped by fillPreparedStatement but still printed by printSQL.
   */
  public static final int typedef_int = 2;
  public static final int typedef_long = 3;
  public static final int typedef_double = 4;
  public static final int typedef_float = 5;
  public static final int typedef_bytearray = 6;
  public static final int typedef_date = 7;
  public static final int typedef_timestamp = 8;

  /**
   * Tries the types in order and the first instanceof match wins, which is why PreparedStatement
   * is tested before its supertype Statement and SSLSocket before Socket. Null returns at once. An
   * unknown type only prints its class name to stderr. Any Throwable from close is printed and not
   * rethrown, so the caller never learns whether the close failed.
   */
  public static void closeObject(Object object) {
    if (object == null)
    {
      return;
    }
    String classname = object.getClass().getName();
    try {
      if ((object instanceof Connection)) {
        ((Connection)object).close();
      } else if ((object instanceof PreparedStatement)) {
        ((PreparedStatement)object).close();
      } else if ((object instanceof ResultSet)) {
        ((ResultSet)object).close();
      } else if ((object instanceof Statement)) {
        ((Statement)object).close();
      } else if ((object instanceof DruidPooledConnection)) {
        ((DruidPooledConnection)object).close();
      } else if ((object instanceof InputStream)) {
        // This matches the exact class name, so a subclass of FileInputStream takes the plain
        // close path. For an exact FileInputStream, the channel is closed first and then the
        // stream.
        if (classname.equals("java.io.FileInputStream")) {
          FileInputStream fis = (FileInputStream)object;
          fis.getChannel().close();
          fis.close();
        } else {
          ((InputStream)object).close();
        }
      } else if ((object instanceof OutputStream)) {
        // Uses the same exact-name rule as the input branch. Only a plain FileOutputStream gets
        // its channel closed before the stream.
        if (classname.equals("java.io.FileOutputStream")) {
          FileOutputStream fos = (FileOutputStream)object;
          fos.getChannel().close();
          fos.close();
        } else {
          ((OutputStream)object).close();
        }
      } else if ((object instanceof SSLSocket)) {
        ((SSLSocket)object).close();
      } else if ((object instanceof SocketConnector)) {
        ((SocketConnector)object).close();
      } else if ((object instanceof HTTPConnector)) {
        ((HTTPConnector)object).close();
      } else if ((object instanceof Socket)) {
        ((Socket)object).close();
      } else {
        System.err.println(new StringBuilder().append("Class type not support! (").append(classname).append(")").toString());
      }
    }
    catch (Throwable t) {
      // Catching Throwable means even Errors raised by a close are printed and swallowed here.
      t.printStackTrace();
    }
  }

  /**
   * Unlike closeObject, this uses instanceof, so subclasses of the file streams also have their
   * channel closed before the stream. Any other type is reported on stderr and left open.
   */
  public static void closeFileObject(Object object)
  {
    if (object == null)
    {
      return;
    }
    try {
      if ((object instanceof FileInputStream)) {
        FileInputStream fis = (FileInputStream)object;
        fis.getChannel().close();
        fis.close();
      } else if ((object instanceof FileOutputStream)) {
        FileOutputStream fos = (FileOutputStream)object;
        fos.getChannel().close();
        fos.close();
      } else {
        System.err.println("Class type not support!");
      }
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Database-only variant of closeObject, with the same type order and the same handling of null,
   * unknown types and failures.
   */
  public static void closeDBObject(Object object) {
    if (object == null)
    {
      return;
    }
    try {
      if ((object instanceof Connection)) {
        ((Connection)object).close();
      } else if ((object instanceof PreparedStatement)) {
        ((PreparedStatement)object).close();
      } else if ((object instanceof ResultSet)) {
        ((ResultSet)object).close();
      } else if ((object instanceof Statement)) {
        ((Statement)object).close();
      } else {
        System.err.println("Class type not support!");
      }
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Closes only Druid pooled connections; every other type is reported on stderr and left as it
   * is.
   */
  public static void closeDBPoolObject(Object object) {
    if (object == null)
    {
      return;
    }
    try {
      if ((object instanceof DruidPooledConnection)) {
        ((DruidPooledConnection)object).close();
      } else {
        System.err.println("Class type not support!");
      }
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Network variant. Streams here are closed through their own close, with no file channel step.
   */
  public static void closeNetObject(Object object) {
    if (object == null)
    {
      return;
    }
    try {
      if ((object instanceof InputStream)) {
        ((InputStream)object).close();
      } else if ((object instanceof OutputStream)) {
        ((OutputStream)object).close();
      } else if ((object instanceof Socket)) {
        ((Socket)object).close();
      } else if ((object instanceof SSLSocket)) {
        ((SSLSocket)object).close();
      } else if ((object instanceof SocketConnector)) {
        ((SocketConnector)object).close();
      } else if ((object instanceof HTTPConnector)) {
        ((HTTPConnector)object).close();
      } else {
        System.err.println("Class type not support!");
      }
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Reads the text of el's direct child named key and passes it through Tools.initPara with true.
   * A null element or a missing child gives null instead of an exception.
   */
  public static String getElementtext(Element el, String key) {
    if (el == null)
    {
      return null;
    }
    el = el.getChild(key);
    if (el == null)
    {
      return null;
    }
    return Tools.initPara(el.getText(), true);
  }

  /**
   * JSONObject.get throws JSONException for an absent key, which is caught here. A missing key, a
   * null json or a null key therefore all yield null.
   */
  public static Object getJsonvalue(JSONObject json, String key) {
    if ((json == null) || (key == null))
    {
      return null;
    }
    try
    {
      Object value = json.get(key);
      return value;
    } catch (JSONException ex) {
    }
    return null;
  }

  /**
   * Binds values in list order to placeholders starting at index 1. For example, [string "a", int
   * 5] gives setString(1,"a") and then setInt(2,5). pindex advances only when a code matches, so a
   * parameter with an unknown code consumes no placeholder. Data is cast to the type its code
   * names: a mismatch throws ClassCastException, and null data for int, long, double or float
   * throws NullPointerException on unboxing. A null parameters list throws on the loop.
   */
  public static void fillPreparedStatement(PreparedStatement ps, ArrayList<Parameter> parameters)
    throws Exception
  {
    // JDBC parameter indices are 1-based.
    int pindex = 1;
    for (Parameter parameter : parameters)
    {
      if (parameter.getDatatype() == typedef_string) {
        ps.setString(pindex++, (String)parameter.getData());
      } else if (parameter.getDatatype() == typedef_int) {
        ps.setInt(pindex++, ((Integer)parameter.getData()).intValue());
      } else if (parameter.getDatatype() == typedef_long) {
        ps.setLong(pindex++, ((Long)parameter.getData()).longValue());
      } else if (parameter.getDatatype() == typedef_double) {
        ps.setDouble(pindex++, ((Double)parameter.getData()).doubleValue());
      } else if (parameter.getDatatype() == typedef_float) {
        ps.setFloat(pindex++, ((Float)parameter.getData()).floatValue());
      } else if (parameter.getDatatype() == typedef_bytearray) {
        ps.setBytes(pindex++, (byte[])parameter.getData());
      } else if (parameter.getDatatype() == typedef_date) {
        ps.setDate(pindex++, (Date)parameter.getData());
      } else if (parameter.getDatatype() == typedef_timestamp)
        ps.setTimestamp(pindex++, (Timestamp)parameter.getData());
    }
  }

  /**
   * Appends each value in brackets after the SQL text, with no separator. For example, "select ?
   * ?" with string "a" and int 5 gives "select ? ?[a][5]". Either argument null returns null, and
   * an empty list returns the SQL text alone.
   */
  public static String printSQL(StringBuilder sbsql, ArrayList<Parameter> parameters)
  {
    if (sbsql == null)
    {
      return null;
    }
    if (parameters == null)
    {
      return null;
    }
    StringBuilder sblog = new StringBuilder(sbsql.toString());
    for (Parameter p : parameters) {
      if (p.getDatatype() == typedef_bytearray) {
        // Byte arrays are logged as hex through Tools.ByteToHexString, and a null array prints as
        // "null".
        sblog.append('[').append(p.getData() == null ? "null" : Tools.ByteToHexString((byte[])p.getData())).append(']');
      }
      else if (p.getDatatype() == typedef_date) {
        // Only the day is kept. For a timestamp the milliseconds are dropped.
        sblog.append('[').append(p.getData() == null ? "null" : new SimpleDateFormat("yyyyMMdd").format((java.util.Date)p.getData())).append(']');
      }
      else if (p.getDatatype() == typedef_timestamp) {
        // A fresh formatter per value means concurrent callers of this static method never share
        // one SimpleDateFormat, which is not thread-safe. Output is to the second, in the default
        // time zone.
        sblog.append('[').append(p.getData() == null ? "null" : new SimpleDateFormat("yyyyMMddHHmmss").format((Timestamp)p.getData())).append(']');
      }
      else {
        // Any other code, including unknown ones, uses the value's toString, and StringBuilder
        // prints null data as "null".
        sblog.append('[').append(p.getData()).append(']');
      }
    }

    return sblog.toString();
  }
}
