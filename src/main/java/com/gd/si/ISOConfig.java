package com.gd.si;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 8583配置文件的公共部分：读取数据类型文件。
 *
 */
public class ISOConfig {

    protected SAXReader saxReader = new SAXReader();

    /**
     * 表示成功的返回码
     */
    public static final Set<String> SUCCESS = new HashSet<String>();

    /**
     * Reads a data type file of field elements, for example
     * {@code <field ref="2" type="b" length="19" var="1"/>}, into a map by ref. A string field is
     * padded with spaces on the right unless fixChar or fixType say otherwise, any other with zeros
     * on the left.
     */
    protected Map<Integer, BasicDataDef> getDataTypes(String dataTypeFile) {
        File file = MagicFactory.getDeployFile(dataTypeFile);
        try {
            Map<Integer, BasicDataDef> result = new HashMap<Integer, BasicDataDef>();
            @SuppressWarnings("unchecked")
            List<Element> fields = saxReader.read(file).getRootElement().selectNodes("field");
            for (Element field : fields) {
                BasicDataDef def = new BasicDataDef();
                // A missing or non-numeric ref or length throws, and the catch below fails the
                // whole file, not just this field.
                def.ref = Integer.parseInt(field.attributeValue("ref"));
                def.name = field.attributeValue("name");
                // Type defaults to 's', but an empty type attribute throws at charAt(0).
                def.type = field.attributeValue("type", "s").charAt(0);
                def.length = Integer.parseInt(field.attributeValue("length"));
                def.var = Integer.parseInt(field.attributeValue("var", "0"));
                def.format = field.attributeValue("format");
                // Padding defaults depend on type, so type must be read first. An empty fixChar
                // attribute also throws.
                def.fixChar = field.attributeValue("fixChar", def.type == 's' ? " " : "0").charAt(0);
                // Only the exact text "true" means right padding; any other value pads on the
                // left.
                def.fixType = "true".equals(field.attributeValue("fixType", String.valueOf(def.type == 's')));
                // A later field with the same ref replaces the earlier one.
                result.put(def.ref, def);
            }
            return result;
        } catch (Exception e) {
            throw new MagicException("fail to load data type file : " + dataTypeFile, e);
        }
    }
}
