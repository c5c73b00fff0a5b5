/*
 * Mutable usage totals for one risk record, filled in by LimitCTLService.
 */
package com.gd.si.gw.risk;

public class RiskInfo {

	Long id;
	
	int usedCount;
	
	long usedSumAmt;
}
