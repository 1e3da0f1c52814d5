/*
 * Extracts the status code from an SDK payment result string; parse must be called before
 * getResultStatus returns anything.
 */
package com.telralor.game.ui.pay;

import android.text.TextUtils;

/**
 * 支付宝 sdk 的支付结果, 形如 "resultStatus={9000};memo={...};result={...}".
 * parse() 之后由 getResultStatus() 取得状态码 (9000 成功, 8000 确认中, 6001 用户取消).
 */
public class AlipayResult {

	private String rawResult;
	private String resultStatus;

	public AlipayResult(String rawResult) {
		this.rawResult = rawResult;
	}

	/**
	 * 解析原始结果; 结果为空时状态码保持为 null (按支付失败处理).
	 */
	public void parse() {
		if (TextUtils.isEmpty(rawResult)) {
			return;
		}

		String[] resultParams = rawResult.split(";");
		for (String resultParam : resultParams) {
			if (resultParam.startsWith("resultStatus")) {
				resultStatus = getValue(resultParam, "resultStatus");
			}
		}
	}

	private String getValue(String content, String key) {
		String prefix = key + "={";
		// The value is the text between "resultStatus={" and the last "}", so
		// "resultStatus={9000}" yields "9000". Without a closing brace, the rest of the segment is
		// used.
		int start = content.indexOf(prefix) + prefix.length();
		int end = content.lastIndexOf("}");
		if (end < start) {
			return content.substring(start);
		}
		return content.substring(start, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
