package tools.sql.pageseperate;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;

import org.json.JSONObject;

import tools.sql.Archive;

/**
 * 
 * 提供DB分页查询抽象类, 使用者可继承, 并实作compose_processsql及compose_countsql:<br>
 * 	compose_processsql: 例如 SELECT A.*, @ RNUM FROM (select t1 from t11 WHERE t10='id10') A WHERE 
 * 	RNUM >= ?;<br>
 * 	<br>
 * 	<b>其中的@代表实际分页参数, 使用者需要依实际DB特性填入相对应语法标志, 例如以上在 H2 而言就是 ROWNUM, 但在 maria= LIMIT ? </b><br>
 * 	<br>
 * 	注意, 必须增加所有字段为 RNUM 以作为分页参数.<br>
 * 	<br>
 * 	以上您必须自已实作相关方法, 例如 maria <b>LIMIT</b> 您必须实作类似 SELECT A.*, ROW_NUMBER() OVER(ORDER BY a.id) as RNUM FROM (select t1 from t11 a WHERE t10='id10') A LIMIT ?, ?; <br>
 * <br>
 * 
 * compose_countsql: 例如 SELECT COUNT(*) FROM (select t1 from t11 WHERE t10='id10') A; 
 * <br>
 * 
 */
public abstract class PageSeperator implements Serializable {
	private String whereclause;
	private ArrayList parameters;
	private String fields;
	private int totalcount;
	private int totalpages;
	private int currentpage;
	private int countperpage = 200;
	private String orderby;
	
	public String getOrderby() {
		return orderby;
	}

	public void setOrderby(String orderby) {
		this.orderby = orderby;
	}

	public int getCountperpage() {
		return countperpage;
	}

	public void setCountperpage(int countperpage) {
		this.countperpage = countperpage;
	}

	public ArrayList getParameters() {
		return parameters;
	}

	public void setParameters(ArrayList parameters) {
		this.parameters = parameters;
	}
	
	public void addParameter(Object obj) {
		if (parameters == null)
			parameters = new ArrayList();
		parameters.add(obj);
	}

	public int getTotalcount() {
		return totalcount;
	}

	public void setTotalcount(int totalcount) {
		this.totalcount = totalcount;
	}

	public int getTotalpages() {
		return totalpages;
	}

	public void setTotalpages(int totalpages) {
		this.totalpages = totalpages;
	}

	public int getCurrentpage() {
		return currentpage;
	}

	public void setCurrentpage(int currentpage) {
		this.currentpage = currentpage;
	}
	
	/**
	 * 建立指定一页的SQL字串, 以下列字串取得所有正常栏位, 以及RNUM, 范例:<br>
	 * SELECT A.*, @ RNUM FROM (select t1 from t11 WHERE t10='id10') A WHERE RNUM >= ?;
	 * 
	 * 	<b>其中的@代表实际分页参数, 使用者需要依实际DB特性填入相对应语法标志, 例如以上在 H2 而言就是 ROWNUM, 但在 maria= LIMIT ? </b><br>
	 * 	<br>
	 * 	注意, 必须增加所有字段为 RNUM 以作为分页参数.<br>
	 * 
	 * @return 分页查询字串指令
	 */
	public abstract String compose_processsql();
	
	/**
	 * 建立查询总页数指令SQL字串, 范例: select count(*) from (select t1 from t11 WHERE t10='id10') A
	 * 
	 * @return count查询字串指令
	 */
	public abstract String compose_countsql();
	
	/**
	 * 使用classname字串以处理过的ResultSet存入物件, 以下方法只能处理无paramter的default construct物件
	 * 
	 *<br>
	 * referenced auto generated codes:<br>
	 * <br>
		public class TestPageSeperate implements PageSeperateImp {
			
			HashMap<Integer, Object> result = new HashMap<Integer, Object>();
			
			public TestPageSeperate() {
			}
			
			@Override
			public void init(ResultSet rs) throws Exception {
				result.put(rs.getInt("t1"), 
					String.format("[%s][%s][%s][%s][%s]",
						rs.getInt("t1"), 
						rs.getString("t2"), 
						rs.getDate("t3"), 
						rs.getTime("t4"), 
						rs.getTimestamp("t5")));
			}
		}
	 * <br>
	 * 
	 * 以上code必须符合以下要求:<br>
	 * 1. 有default constructor
	 * 2. 有override PageSeperateImp 的 init method
	 * <br>
	 * 
	 * @param conn 可使用的 DB connection
	 * @param classname 处理物件名, 必须存在于CLASSPATH中, 例如 com.abc.PageSeperateHandle
	 * @return 物件arraylist, 无资料时返回 null
	 * @throws Exception
	 */
	public ArrayList process(Connection conn, String classname) throws Exception {
		// A null class name selects the JSON mode, where each row becomes a JSONObject instead of
		// a PageSeperateImp instance. A name that is not on the classpath makes Class.forName
		// throw ClassNotFoundException.
		if (classname == null)
			return process(conn, (Class) null);
		else {
			return process(conn, Class.forName(classname));
		}
	}
	
	/**
	 * 使用classname以处理过的ResultSet存入物件, 以下方法只能处理无paramter的default construct物件
	 * 
	 * @param conn 可使用的 DB connection
	 * @param classname 处理物件名, 可为 null class
	 * @return 物件arraylist, 无资料时返回 null
	 * @throws Exception
	 */
	public ArrayList process(Connection conn, Class classname) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = conn.prepareStatement(compose_countsql());
			fillparameters(ps, true);
			rs = ps.executeQuery();
			
			// If the count query returns no row, totalcount keeps whatever value it already had.
			if (rs.next()) {
				setTotalcount(rs.getInt(1));
			} 
			
			// The count statement is closed here because rs and ps are reused for the page query,
			// and the finally block only closes whichever pair they hold last.
			Archive.closeDBObject(rs);
			Archive.closeDBObject(ps);
			
			// A total of zero returns null, not an empty list, and the page query is never run.
			if (getTotalcount() == 0) { // nothing-set
				return null;
			}
			
			// This is ceiling division. 450 rows at 200 per page gives 2 + 1 = 3 pages, and 400
			// rows gives exactly 2. countperpage must not be 0, or this throws
			// ArithmeticException.
			setTotalpages(getTotalcount()/getCountperpage()
				+(getTotalcount()%getCountperpage()==0?0:1));

			// The page SQL must declare parameters.size() + 2 placeholders, with the two page
			// bounds last.
			ps = conn.prepareStatement(compose_processsql());
			fillparameters(ps, false);
			
			ArrayList data = new ArrayList();
			PageSeperateImp psi = null;
			rs = ps.executeQuery();
			
			ResultSetMetaData rsmd = rs.getMetaData();
			int colcount = rsmd.getColumnCount();
			
			while (rs.next()) {
				if (classname != null) {
					// The class needs a public no-arg constructor and must implement
					// PageSeperateImp, or the cast throws ClassCastException.
					psi = (PageSeperateImp)classname.newInstance();
					psi.init(rs);
					data.add(psi);
				} else {
					JSONObject json = new JSONObject();
					for (int i=1; i<=colcount ; i++) {
						// Column names are lowercased and every value is read as a string. Two
						// columns with the same name leave only the last value, because put
						// replaces the earlier one.
						json.put(rsmd.getColumnName(i).toLowerCase(), rs.getString(i));
					}
					data.add(json);
				}
			}
			
			Archive.closeObject(rs);
			Archive.closeObject(ps);
			
			return data;
		} catch (Exception ex) {
			throw ex;
		} finally {
			Archive.closeObject(rs);
			Archive.closeObject(ps);
		}
	}
	
	/**
	 * The user parameters bind first at 1..n, then the page bounds at n+1 and n+2. With 2
	 * parameters, page 3 and 200 per page, 401 binds at 3 and 601 at 4. The end bound is one past
	 * the page's last row, so RNUM < ? selects rows 401 to 600. Pages are 1-based: the default
	 * currentpage of 0 gives a start of -199.
	 */
	private void fillparameters(PreparedStatement ps, boolean iscount) throws Exception {
		if (parameters != null)
			Archive.fillPreparedStatement(ps, parameters);
		
		if (!iscount) { 
			int pindex = (parameters == null ? 0 : parameters.size())+1;
			int startrow = (getCurrentpage()-1)*getCountperpage()+1;
			int endrow = startrow+getCountperpage();
			ps.setInt(pindex++, startrow);
			ps.setInt(pindex++, endrow);
		}
	}

	public String getWhereclause() {
		return whereclause;
	}

	public void setWhereclause(String whereclause) {
		this.whereclause = whereclause;
	}

	public String getFields() {
		return fields;
	}

	public void setFields(String fields) {
		this.fields = fields;
	}
}
