/*
 * Serializable pair of an Archive type code and a value, read by Archive's statement binding and
 * log formatting, with toString rendering the value according to its code.
 */
package tools.sql;

import java.io.Serializable;
import java.util.Date;

import tools.Tools;

public class Parameter
  implements Serializable
{
  private int datatype;
  private Object data;

  /**
   * Nothing ties data to datatype here; a mismatch only fails later, when a cast is made.
   */
  public Parameter(int datatype, Object data)
  {
    this.datatype = datatype;
    this.data = data;
  }

  public int getDatatype() {
    return this.datatype;
  }

  public Object getData() {
    return this.data;
  }

  /**
   * Log text. Dates and timestamps format through Tools.normalizeDate, and an unknown code falls
   * back to the data's own toString.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder(new StringBuilder().append("datatype=").append(this.datatype).toString());
    // Null data returns before any cast, so it never causes a cast or unboxing error.
    if (this.data == null)
      return sb.append(", data=null").toString();
    // Each branch casts to the type its code implies, so mismatched data throws ClassCastException
    // here as well.
    if (this.datatype == Archive.typedef_string)
      return sb.append(", data=").append((String)this.data).toString();
    if (this.datatype == Archive.typedef_int)
      return sb.append(", data=").append(((Integer)this.data).intValue()).toString();
    if (this.datatype == Archive.typedef_long)
      return sb.append(", data=").append(((Long)this.data).longValue()).toString();
    if (this.datatype == Archive.typedef_bytearray)
      return sb.append(", data=").append(Tools.ByteToHexString((byte[])this.data)).toString();
    if (this.datatype == Archive.typedef_date)
      return sb.append(", data=").append(Tools.normalizeDate((Date)this.data, "yyyyMMdd")).toString();
    // Timestamp extends java.util.Date, so the same cast serves both date codes; only the pattern
    // differs.
    if (this.datatype == Archive.typedef_timestamp) {
      return sb.append(", data=").append(Tools.normalizeDate((Date)this.data, "yyyyMMddHHmmss")).toString();
    }
    if (this.datatype == Archive.typedef_float) {
      return sb.append(", data=").append(String.valueOf(((Float)this.data).floatValue())).toString();
    }
    if (this.datatype == Archive.typedef_double) {
      return sb.append(", data=").append(String.valueOf(((Double)this.data).doubleValue())).toString();
    }

    return sb.append(", data=").append(this.data).toString();
  }
}
