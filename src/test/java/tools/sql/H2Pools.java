package tools.sql;

import java.io.StringReader;

import org.jdom.input.SAXBuilder;

import tools.Tools;
import tools.crypto.AES;

/** Registers in-memory H2 databases as Druid pools, from XML as DruidConnectionPoolManager reads it. */
public class H2Pools {

	/** A datasources document with one druid entry; the password is AES-256 encrypted under hexkey. */
	public static String xml(String alias, String password, String hexkey) throws Exception {
		String enc = Tools.ByteToHexString(new AES(Tools.StringToByte(hexkey)).encrypt(password.getBytes("utf-8")));
		return "<datasources><druid><dbservertype>h2</dbservertype><alias>" + alias + "</alias>"
				+ "<driver-url>jdbc:h2:mem:" + alias + ";DB_CLOSE_DELAY=-1</driver-url><driver-class>org.h2.Driver</driver-class>"
				+ "<driver-user>sa</driver-user><driver-password>" + enc + "</driver-password>"
				+ "<max-active>3</max-active></druid></datasources>";
	}

	public static void register(String alias, String password) throws Exception {
		String key = Tools.ByteToHexString(new AES().generateSecretkeyspec(256));
		DruidConnectionPoolManager.register_datasources(new SAXBuilder().build(new StringReader(xml(alias, password, key))).getRootElement(), key);
	}
}
