package com.taobao.weex;

/**
 * Stand-in for the weex SDK's engine, which the uni-app host provides: only the module base class
 * that plug-ins extend.
 */
public class WXSDKEngine {
	public abstract static class DestroyableModule {
		/**
		 * The page instance, set by the host before it calls a JS method of the module.
		 */
		public WXSDKInstance mWXSDKInstance;

		public abstract void destroy();
	}
}
