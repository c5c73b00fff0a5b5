/*
 * Configuration for one message handler: the service action run by reflection, the package of
 * received and sent message ids, and the parameter and result field definitions.
 */
package com.gd.si.gw.gw8583;

import com.gd.si.DataDef;

import java.util.ArrayList;

public class GWHandlerDef {
	String uniqueId;
	String code;
	String action;
	ArrayList<DataDef> paramDefs = new ArrayList<DataDef>(0);

	ArrayList<DataDef> resultDefs = new ArrayList<DataDef>(0);

	PackageDef packageDef;// receive, send
	String tradeType;
	String packageAction;

	/**
	 * Joins the received message id and the code, so receive 0200 with code 01 gives 020001.
	 */
	void setUniqueId() {
		assert (code != null);
		assert (packageDef != null);

		this.uniqueId = (packageDef.receive + this.code);
	}

	public String getTradeType() {
		return tradeType;
	}

	public String getPackageAction() {
		return packageAction;
	}
}
