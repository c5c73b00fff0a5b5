/*
 * Holds one handler entry: code, action, parameter and return definitions, and package.
 */
package com.gd.si.iso8583;

import com.gd.si.DataDef;

import java.util.ArrayList;

/**
 * 处理方法定义。
 *
 */
public class HandlerDef {

    String code;

    String action;

    ArrayList<DataDef> paramDefs = new ArrayList<DataDef>(0);

    DataDef resultDef;

    PackageDef packageDef;
}
