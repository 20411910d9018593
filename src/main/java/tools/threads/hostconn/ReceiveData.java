package tools.threads.hostconn;

import org.json.JSONObject;

/**
 * 從服務器收到的一筆 JSON 訊息, msgid 為等待中 Sender 的 key
 */
public class ReceiveData {
	private JSONObject data;
	private long timecreated = System.currentTimeMillis();

	public ReceiveData(String msg) {
		data = new JSONObject(msg);
	}

	public JSONObject getData() {
		return data;
	}

	public String getMsgId() {
		return data.optString("msgid");
	}

	public long getTimecreated() {
		return timecreated;
	}
}
