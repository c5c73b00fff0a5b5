// Stand-in for the acquiring module's risk record entity, which LimitCTLService loads by name.
package com.gd.acq.risk;

import com.gd.magic.RootEntity;

public class RiskRecord extends RootEntity {

	private int usedCount;

	private long usedSumAmt;

	public int getUsedCount() {
		return usedCount;
	}

	public void setUsedCount(int usedCount) {
		this.usedCount = usedCount;
	}

	public long getUsedSumAmt() {
		return usedSumAmt;
	}

	public void setUsedSumAmt(long usedSumAmt) {
		this.usedSumAmt = usedSumAmt;
	}
}
