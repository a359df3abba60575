package org.ne81.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads name + ".properties" from the classpath. Each file is read once and kept.
 */
public class PropertyManager {
	private static final PropertyManager instance = new PropertyManager();

	private Map<String, Properties> files = new HashMap<String, Properties>();

	private PropertyManager() {
	}

	public static PropertyManager getInstance() {
		return instance;
	}

	/**
	 * @param name 属性文件名，不含 ".properties"
	 * @param key 属性名
	 * @return 属性值，文件中没有该属性时返回 null
	 * @exception IOException 属性文件找不到或读取出错
	 */
	public synchronized String getProperty(String name, String key) throws IOException {
		Properties properties = files.get(name);
		if (properties == null) {
			String fileName = name + ".properties";
			InputStream in = PropertyManager.class.getClassLoader().getResourceAsStream(fileName);
			if (in == null) {
				throw new IOException("Property file not found on the classpath: " + fileName);
			}
			properties = new Properties();
			try {
				properties.load(in);
			} finally {
				in.close();
			}
			files.put(name, properties);
		}
		return properties.getProperty(key);
	}
}
