/*
 * Maps MC and DTC result codes to user messages, with a fallback that shows the code itself.
 */
package com.melraro.common;

import android.content.Context;

import com.melraro.channel.DTC;
import com.melraro.channel.MC;

/**
 * Turns the SDK's result codes into messages for the user.
 */
public class DisplayFilter {
	public static String translate(Context context, int code) {
		switch (code) {
			case MC.E_OK:
				return "操作成功";
			case MC.E_UNREACHABLE:
				return "无法连接服务器";
			case MC.E_WOULDBLOCK:
			// Both WOULDBLOCK constants, -1, -2 and 1004 must stay distinct, since duplicate case
			// labels do not compile.
			case DTC.E_WOULDBLOCK:
				return "操作未完成";
			case MC.E_REQTIMEOUT:
				return "请求超时";
			case DTC.E_FRAMEBUF_LEN:
				return "帧缓冲区太小";
			case DTC.E_END:
				return "已播放到末尾";
			case -1:
			case 1004:
				return "应答无法解析";
			case -2:
				return "应答与请求不符";
			default:
				// Any other code appears as a number, e.g. 42 gives 错误码：42.
				return String.format("错误码：%d", code);
		}
	}
}
