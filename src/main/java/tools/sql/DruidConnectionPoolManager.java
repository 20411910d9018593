/*
 * Static registry of Druid data sources keyed by alias. It is filled from XML configuration and
 * read by callers that borrow connections and by the monitoring thread. register_datasources
 * builds one DruidDataSource per druid child element, decrypting the password with AES when asked
 * and applying optional pool settings or their defaults, then stores it in the shared map. Lookups
 * by alias throw when the alias is absent. The map is a plain HashMap with no locking, so
 * registration must be ordered before reads from other threads.
 */
package tools.sql;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;

import org.jdom.Element;
import org.json.JSONArray;
import org.json.JSONObject;

import tools.Tools;
import tools.crypto.AES;

public class DruidConnectionPoolManager
{
  public static final String password_encrypt_method_none = "none";
  public static final String password_encrypt_method_aes256 = "aes256";
  /**
   * Alias-to-data-source map. Registering the same alias again replaces the map entry without
   * closing the earlier data source.
   */
  private static HashMap dss = new HashMap();

  public DruidConnectionPoolManager()
  {
  }

  /**
   * Builds one object per registered alias holding activecount, maxactive and alias, in HashMap
   * iteration order, which is not stable. An empty registry gives an empty array.
   */
  public static JSONArray getCheckConnectionData() throws Exception {
    JSONArray jres = new JSONArray();
    for (Object key : dss.keySet())
    {
      JSONObject data=new JSONObject();
      String alias = key.toString();
      DruidDataSource dds = null;

      dds = getDatasource(alias);

      data.put("activecount", dds.getActiveCount());
      data.put("maxactive", dds.getMaxActive());
      data.put("alias", alias);

      jres.put(data);
    }
    return jres;
  }

  /**
   * An unknown alias throws NullPointerException naming the alias, so callers never receive null.
   */
  public static DruidDataSource getDatasource(String alias)
    throws Exception
  {
    DruidDataSource dds = (DruidDataSource)dss.get(alias);
    if (dds == null)
    {
      throw new NullPointerException(new StringBuilder().append("Data source(").append(alias).append(") not found!").toString());
    }
    return dds; }

  public static Connection getConnection(String alias) throws Exception {
    return getDSConnection(alias);
  }

  public static DruidPooledConnection getDSConnection(String alias) throws Exception {
    DruidDataSource dds = getDatasource(alias);
    if (dds == null)
    {
      throw new NullPointerException(new StringBuilder().append("Data source(").append(alias).append(") not found!").toString());
    }
    return dds.getConnection();
  }

  /**
   * Uses the aes256 method, so every driver-password must be stored encrypted.
   */
  public static void register_datasources(Element el, String encryptkey)
    throws Exception
  {
    register_datasources(el, encryptkey, "aes256");
  }

  /**
   * Each druid child must carry dbservertype, alias, driver-url, driver-class, driver-user and
   * driver-password, or getproperty throws. Each source is stored as soon as it is built, so
   * elements processed before a failure stay registered.
   */
  public static void register_datasources(Element el, String encryptkey, String pem) throws Exception {
    List ls_dss = el.getChildren("druid");
    for (int i = 0; i < ls_dss.size(); ++i) {
      Element el_ds = (Element)ls_dss.get(i);
      DruidDataSource dds = new DruidDataSource();

      dds.setDbType(getproperty(el_ds, "dbservertype", false));
      dds.setName(getproperty(el_ds, "alias", false));

      dds.setUrl(getproperty(el_ds, "driver-url", false));
      dds.setDriverClassName(getproperty(el_ds, "driver-class", false));
      dds.setUsername(getproperty(el_ds, "driver-user", false));

      String temppwd = getproperty(el_ds, "driver-password", false);

      // pem is compared with equals, so a null pem throws NullPointerException. For aes256, the
      // key and the stored password both pass through Tools.StringToByte, and the decrypted bytes
      // are read as UTF-8. Any other value stores the configured text unchanged.
      if (pem.equals("aes256")) {
        AES aes = new AES(Tools.StringToByte(encryptkey));
        dds.setPassword(new String(aes.decrypt(Tools.StringToByte(temppwd)), "utf-8"));
      } else {
        if (pem.equals("none")) {
          dds.setPassword(temppwd);
        }
        else {
          dds.setPassword(temppwd);
        }
      }

      // Numeric settings use Integer.parseInt, so non-numeric text throws NumberFormatException
      // and stops registration. Defaults are 100 max active, 1 min idle and 1 initial connection.
      String temp = getproperty(el_ds, "max-active", true);
      if (temp != null)
        dds.setMaxActive(Integer.parseInt(temp));
      else
        dds.setMaxActive(100);
      temp = getproperty(el_ds, "min-idle", true);
      if (temp != null)
        dds.setMinIdle(Integer.parseInt(temp));
      else
        dds.setMinIdle(1);
      temp = getproperty(el_ds, "initial-size", true);
      if (temp != null)
        dds.setInitialSize(Integer.parseInt(temp));
      else {
        dds.setInitialSize(1);
      }

      // use-unfair-lock is read only when max-wait is present. Without max-wait, the wait is 10000
      // ms and the unfair lock is on.
      temp = getproperty(el_ds, "max-wait", true);
      if (temp != null) {
        dds.setMaxWait(Integer.parseInt(temp));

        dds.setUseUnfairLock(Tools.initPara(getproperty(el_ds, "use-unfair-lock", true)).equalsIgnoreCase("true"));
      } else {
        dds.setMaxWait(10000L);

        dds.setUseUnfairLock(true);
      }
      // Statement caching and its limit, default 100, are set only when pool-preparedstatements
      // reads true; otherwise max-open-preparedstatements is ignored.
      temp = getproperty(el_ds, "pool-preparedstatements", true);
      if ((temp != null) && (temp.equalsIgnoreCase("true")))
      {
        dds.setPoolPreparedStatements(true);
        temp = getproperty(el_ds, "max-open-preparedstatements", true);
        if (temp != null)
          dds.setMaxOpenPreparedStatements(Integer.parseInt(temp));
        else {
          dds.setMaxOpenPreparedStatements(100);
        }
      }
      // A missing validation-query passes null to Druid.
      dds.setValidationQuery(getproperty(el_ds, "validation-query", true));
      temp = getproperty(el_ds, "validation-query-timeout", true);
      if (temp != null) {
        dds.setValidationQueryTimeout(Integer.parseInt(temp));
      }
      dds.setTestWhileIdle(Tools.initPara(getproperty(el_ds, "test-while-idle", true)).equalsIgnoreCase("true"));

      temp = getproperty(el_ds, "time-between-eviction-runs-millis", true);
      if (temp != null)
      {
        dds.setTimeBetweenEvictionRunsMillis(Integer.parseInt(temp));
      }

      temp = getproperty(el_ds, "min-evictable-idle-time-millis", true);
      if (temp != null)
      {
        dds.setMinEvictableIdleTimeMillis(Integer.parseInt(temp));
      }

      temp = getproperty(el_ds, "max-wait-thread-count", true);
      if (temp != null)
      {
        dds.setMaxWaitThreadCount(Integer.parseInt(temp));
      }

      dds.setTestOnBorrow(Tools.initPara(getproperty(el_ds, "test-on-borrow", true)).equalsIgnoreCase("true"));

      dds.setTestOnReturn(Tools.initPara(getproperty(el_ds, "test-on-return", true)).equalsIgnoreCase("true"));

      dds.setRemoveAbandoned(Tools.initPara(getproperty(el_ds, "remove-abandoned", true)).equalsIgnoreCase("true"));

      temp = getproperty(el_ds, "remove-abandoned-timeout", true);
      if (temp != null) {
        dds.setRemoveAbandonedTimeout(Integer.parseInt(temp));
      }
      dds.setLogAbandoned(Tools.initPara(getproperty(el_ds, "log-abandoned", true)).equalsIgnoreCase("true"));

      // The filters text is handed to Druid as-is, and setFilters may throw for a name Druid does
      // not know.
      temp = getproperty(el_ds, "filters", true);
      if (temp != null) {
        dds.setFilters(temp);
      }
      temp = getproperty(el_ds, "exception-sorter", true);

      if (temp != null) {
        dds.setExceptionSorter(temp);
      }

      // Keyed by the name just set from the alias element.
      dss.put(dds.getName(), dds);
    }
  }

  /**
   * A missing child, or one whose text Tools.initPara with true reduces to null, counts as absent.
   * Absent returns null when nullable and otherwise throws NullPointerException naming the tag. A
   * present value is returned trimmed.
   */
  private static String getproperty(Element el, String propertyname, boolean nullable) throws Exception
  {
    Element el_temp = el.getChild(propertyname);
    if ((el_temp == null) || (Tools.initPara(el_temp.getText(), true) == null))
    {
      if (nullable) {
        return null;
      }
      throw new NullPointerException(new StringBuilder().append("Element '").append(propertyname).append("' not found!").toString());
    }
    return el_temp.getTextTrim();
  }
}
