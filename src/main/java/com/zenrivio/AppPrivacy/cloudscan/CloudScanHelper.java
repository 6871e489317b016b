package com.zenrivio.AppPrivacy.cloudscan;

import android.content.Context;

import com.zenrivio.cloudscan.scan.PrivacyReputation;

/**
 * 云扫描调用接口
 *
 */
public class CloudScanHelper {

    /**
     * 扫描监听器
     */
    public interface ScanListener {
        /**
         * Used for realtime scans, registered through addPackageListener; the callback interface
         * below is for task scans.
         */
        void onFinished();

        void onItemFound(PrivacyReputation reputation);

        void onProgress(int nProgress);
    }

    /**
     * 云扫描回调
     */
    public interface ScanCallback {
        void onScanFinished(int prevState, ScanResult2 result);

        void onItemScanned(PrivacyReputation reputation, int scanedNum, int total);

        void onStart();
    }


    /** 获取扫描任务
     * @param context 上下文环境
     * @param scanType  扫描类型
     * @return 返回扫描任务
     */
    public static CloudScanTask getScanTask(final Context context, final int scanType) {
        return CloudScanManager.getInstance(context).getTask(scanType);
    }

    /** 注册扫描回调
     * @param context 上下文环境
     * @param scanType  扫描类型
     * @param scanCallback 需要注册的回调接口
     * @return 返回创建的任务实例
     */
    public static CloudScanTask registerCallback(final Context context, final int scanType, final ScanCallback scanCallback) {
        // Creates a task rather than only adding a callback, and may return null. When it does,
        // the caller still owns the callback and must clean it up.
        return CloudScanManager.getInstance(context).createTask(scanType, scanCallback);
    }

    /** 增加OSS扫描回调
     * @param context 上下文环境
     * @param scanCallback  需要监听OSS扫描的回调接口
     * @return 成功注册，返回true，否则返回false
     */
    public static boolean addOssCallback(final Context context, final ScanCallback scanCallback) {
        // OSS callbacks use scan type 1, and cloud callbacks use type 2.
        return CloudScanManager.getInstance(context).addCallback(1, scanCallback);
    }

    /** 添加实时扫描回调
     * @param context 上下文环境
     * @param listener 需要监听扫描的回调接口
     * @return 成功注册，返回true，否则返回false
     */
    public static boolean addPackageListener(final Context context, final ScanListener listener) {
        // Goes to RealtimeScanManager, not CloudScanManager.
        return RealtimeScanManager.getInstance(context).addListener(listener);
    }

    /** 取消扫描任务
     * @param context 上下文环境
     * @param scanType  扫描类型
     * @return 成功，返回true，否则返回false
     */
    public static boolean removeScanTask(final Context context, final int scanType) {
        // Removes the whole task of this type, not a single callback.
        return CloudScanManager.getInstance(context).removeTask(scanType);
    }

    /** 移除OSS扫描回调
     * @param context 上下文环境
     * @param scanCallback  需要监听OSS扫描的回调接口
     * @return 成功移除，返回true，否则返回false
     */
    public static boolean removeOssCallback(final Context context, final ScanCallback scanCallback) {
        // Must be given the same instance passed to addOssCallback.
        return CloudScanManager.getInstance(context).removeCallback(1, scanCallback);
    }

    /** 添加云扫描回调
     * @param context 上下文环境
     * @param scanCallback  需要监听云扫描的回调接口
     * @return 成功注册，返回true，否则返回false
     */
    public static boolean addCloudCallback(final Context context, final ScanCallback scanCallback) {
        return CloudScanManager.getInstance(context).addCallback(2, scanCallback);
    }

    /** 移除云扫描回调
     * @param context 上下文环境
     * @param scanCallback  需要监听云扫描的回调接口
     * @return 成功移除，返回true，否则返回false
     */
    public static boolean removeCloudCallback(final Context context, final ScanCallback scanCallback) {
        return CloudScanManager.getInstance(context).removeCallback(2, scanCallback);
    }
}
