/*
 * Builds a Base connection description from the classpath file base.properties.
 */
package util;

import bean.Base;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Utils {

	/* Lê a conexão com o banco de base.properties, no classpath. */
	public static Base getBase() {
		Properties properties = new Properties();
		// A missing file gives a null stream, which load rejects with NullPointerException; read
		// errors are rethrown unchecked.
		try (InputStream in = Utils.class.getResourceAsStream("/base.properties")) {
			properties.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Base base = new Base();
		// Absent keys leave the matching field null.
		base.setIp(properties.getProperty("ip"));
		base.setBase(properties.getProperty("base"));
		base.setSenha(properties.getProperty("senha"));
		base.setPlataforma(properties.getProperty("plataforma"));
		return base;
	}
}
