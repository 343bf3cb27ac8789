package com.brisara.client;

/**
 * 上层回调接口，由APP实现并通过 BtReaderClient.setCallBack 设置
 */
public interface IClientCallBack {
	
	/**
	 * 蓝牙连接状态改变
	 */
	void onBtState(boolean connected);
	
	/**
	 * 读卡器主动上传的身份证数据
	 */
	void onIddataHandle(IdCardItem item);
}
