package tools.sql.pageseperate;

import java.sql.ResultSet;

/**
 * 
 * 预留供 PageSeperator.process 调用的接口
 * 
 *
 */
public interface PageSeperateImp {
	/**
	 * 以查询结果的当前一笔资料初始化物件
	 * 
	 * @param rs 执行後的 ResultSet 数据
	 * @throws Exception
	 */
	public void init(ResultSet rs) throws Exception;
	
}
