// Stand-in for the host framework's (com.gd.magic) class, written from the project's callers.
package com.gd.magic;

/** An entity with a Long id that the store assigns on its first save. */
public abstract class RootEntity extends Entity {

	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
