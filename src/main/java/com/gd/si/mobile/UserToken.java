/*
 * Entity keyed by a Long user id, holding a token string, a status and a last-update time; only id
 * and lastUpdate have setters.
 */
package com.gd.si.mobile;

import com.gd.magic.Entity;

import java.util.Date;

/**
 * 用户令牌，主键为用户id。
 */
public class UserToken extends Entity {

	Long id;

	String usertoken;

	int status;

	Date lastUpdate;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUsertoken() {
		return usertoken;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
}
