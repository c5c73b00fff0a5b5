// Stand-in for the host framework's (com.gd.magic) class, written from the project's callers.
package com.gd.magic;

import com.gd.magic.ejb3.EjbService;

import java.io.Serializable;

/** A persistent object, saved through the framework's entity store. */
public abstract class Entity implements ViewObject {

	public abstract Serializable getId();

	/** Called by the store before the entity is saved; isNew is true on its first save. */
	public void preUpdate(boolean isNew) {
	}

	public void persist() {
		store().persistOrMerge(this);
	}

	public void merge() {
		store().merge(this);
	}

	public void persistOrMerge() {
		store().persistOrMerge(this);
	}

	private static EjbService store() {
		return MagicFactory.getService(EjbService.class);
	}
}
