/*
 * Persisted entity holding key strings and a registration time for one POS id, with posId marked
 * as a unique column; it has only plain getters and setters.
 */
package com.gd.si.iso8583;

import com.gd.magic.RootEntity;
import com.gd.magic.anno.Column;

import java.util.Date;

public class PosKey extends RootEntity {
	@Column(unique = true)
	private String 		posId;
	private String 		keyText;
	private String		trackKey;
	private Date 		registerTime;
	private String 		mainKey;

	public String getTrackKey() {
		return trackKey;
	}

	public void setTrackKey(String trackKey) {
		this.trackKey = trackKey;
	}

	public String getKeyText() {
		return keyText;
	}

	/**
	 * The parameter named key is stored into keyText.
	 */
	public void setKeyText(String key) {
		this.keyText = key;
	}

	public String getPosId() {
		return posId;
	}

	public void setPosId(String posId) {
		this.posId = posId;
	}

	public Date getRegisterTime() {
		return registerTime;
	}

	public void setRegisterTime(Date registerTime) {
		this.registerTime = registerTime;
	}
	
	public String getMainKey() {
		return mainKey;
	}
	public void setMainKey(String mainKey) {
		this.mainKey = mainKey;
	}
}
