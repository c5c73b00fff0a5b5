// Stand-in for the pay SDK's answer to a reverse, written from the project's callers (wx.business).
package com.tencent.protocol.reverse_protocol;

import com.tencent.protocol.ResData;

public class ReverseResData extends ResData {

	private String recall;

	public void setRecall(String recall) {
		this.recall = recall;
	}
}
