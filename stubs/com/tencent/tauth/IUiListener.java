/*
 * Stand-in for the QQ Connect SDK (com.tencent.tauth), written for this project: the listener that
 * receives the answer to Tencent.login. See Tencent for how it behaves.
 */
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
