package com.obravan.app;

/**
 * Answer of the account provider's exit flow.
 */
public interface IExitCallback {

    void onExit(boolean exit);

    void onCancel();
}
