/*
 * Stand-in for the pay SDK's com.tencent.protocol.reverse_protocol.ReverseResData class, written only from how
 * the business classes in com.gd.si.wx.business use it.
 */
package com.tencent.protocol.reverse_protocol;

import com.tencent.protocol.ResData;

public class ReverseResData extends ResData {

    private String recall;

    public ReverseResData() {
    }

    public String getRecall() {
        return recall;
    }

    public void setRecall(String recall) {
        this.recall = recall;
    }
}
