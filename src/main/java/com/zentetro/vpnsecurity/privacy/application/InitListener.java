/*
 * Callback that AppContext invokes once its startup task has finished.
 */
package com.zentetro.vpnsecurity.privacy.application;

public interface InitListener {
    /**
     * app初始化完成回调
     */
    public void onAppInitialized();
}
