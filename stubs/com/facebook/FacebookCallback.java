// Stands in for the Facebook SDK (com.facebook): Facebook's sign-in service is not here.
package com.facebook;

/**
 * Told how a Facebook operation ended.
 */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
