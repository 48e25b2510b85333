package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app callback that carries a result back to JS.
 */
public interface UniJSCallback {
	void invoke(Object data);
}
