/*
 * Entity for a per-user access record, with a string id, an optional access key, an IP address, a
 * type and a status that defaults to 200. The idStrategy and versionProperty constants name an
 * assigned id and the version field. preUpdate stamps both recordTime and lastUpdate when the
 * record is new, after the superclass hook has run.
 */
package com.gd.si.mobile;

import com.gd.magic.Entity;

import java.io.Serializable;
import java.util.Date;

public class MobileUserToken extends Entity  {

	public static final String idStrategy = "assigned";
	public static final String versionProperty = "version";

	/**
	 * Starts at -1 until a value is set, for example through setVersion.
	 */
	protected int version = -1; 
	protected String id;

	protected Long userId;

	protected int type = 0;

	protected String ipAddress;

	protected Date lastUpdate;

	protected Date recordTime;

	protected String accessKey;
	
	protected int status = 200 ;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Returns the string id typed as Serializable, as the Entity base type requires.
	 */
	public Serializable getId() {
		return this.id;
	}

	public void setVersion(final int version) {
		this.version = version;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public void setUserId(final Long userId) {
		this.userId = userId;
	}

	public void setType(final int type) {
		this.type = type;
	}

	public void setIpAddress(final String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setLastUpdate(final Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public void setRecordTime(final Date recordTime) {
		this.recordTime = recordTime;
	}

	public int getVersion() {
		return this.version;
	}

	public Long getUserId() {
		return this.userId;
	}

	public int getType() {
		return this.type;
	}

	public String getIpAddress() {
		return this.ipAddress;
	}
	
	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public Date getLastUpdate() {
		return this.lastUpdate;
	}

	public Date getRecordTime() {
		return this.recordTime;
	}

	public void preUpdate(boolean isNew) {
		super.preUpdate(isNew);
		// Only new records get both timestamps; for an existing record neither timestamp is
		// changed here.
		if (isNew) {
			this.recordTime = new Date();
			this.lastUpdate = new Date();
		}
	}
	
}
