package com.evdenor.api.base.dmr;

/**
 * Roam and scan switch state callbacks for DMR C.
 */
public interface DmrCRoamScanListener {

	/**
	 * DMR Switch 漫游开关状态回调
	 * @param state	0:关闭漫游  1:打开漫游   2:未知状态
	 */
	public void unsolDmrCRoamSwitch(int state);


	/**
	 * DMR Switch 扫描开关状态回调
	 * @param state	 0:关闭扫描  1:打开扫描   2:未知状态
	 */
	public void unsolDmrCScanSwitch(int state);

}
