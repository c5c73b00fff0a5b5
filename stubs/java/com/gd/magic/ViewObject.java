// Stand-in for the host framework's (com.gd.magic) interface, written from the project's callers.
package com.gd.magic;

/** Marker of an object whose properties may be shown (turned into JSON). */
public interface ViewObject {
}
