/*
 * Describes an object ('o') or collection ('c') field built from child field definitions; length
 * stays -1 when none is configured.
 */
package com.gd.si.iso8583;

import com.gd.magic.MagicException;
import com.gd.si.DataDef;

import java.util.ArrayList;
import java.util.List;

/**
 * 复合类型域定义。
 *
 */
public class ComplexDataDef implements DataDef {

    /**
     * 域名
     */
    String name;

    /**
     * 类型
     */
    char type;

    /**
     * 对象类
     */
    String sClass;

    /**
     * 长度
     */
    int length = -1;

    /**
     * 参数域
     */
    List<DataDef> paramDefs = new ArrayList<DataDef>(0);

    /**
     * 对象类型
     */
    private Class compType;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getLength() {
        return length;
    }


    /**
     * Loads the class named by sClass through the thread's context class loader on the first call
     * and reuses it afterwards; an unknown class becomes a MagicException.
     */
    public Class getCompType() {
        if (compType == null) {
            try {
                compType = Thread.currentThread().getContextClassLoader().loadClass(sClass);
            } catch (ClassNotFoundException cnfe) {
                throw new MagicException("Component" + name + "", cnfe);
            }
        }
        return compType;
    }
}
