/*
 * Exposes the name and length common to every field definition.
 */
package com.gd.si;

/**
 * 数据域定义。
 *
 */
public interface DataDef {

	String getName();

	int getLength();
}
