/*
 * Builds a JPA entity manager factory bean backed by a c3p0 pool to an Oracle database, with
 * connection details read from a shared Base field. createEntityManager first reloads that field
 * from Utils.getBase(), then builds the pool and the Hibernate properties, both of which read it;
 * calling either directly uses whatever Base the field holds.
 */
package util;

import bean.Base;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;

public class MyFactory {
	Base base = new Base();

	public DataSource createDataSource() {
		ComboPooledDataSource dataSource = new ComboPooledDataSource();
		try {
			dataSource.setDriverClass("oracle.jdbc.driver.OracleDriver");
			String db = base.getPlataforma() == null ? "ORCL" : base
					.getPlataforma();

			dataSource.setProperties(propriedadesuser());
			dataSource.setJdbcUrl("jdbc:oracle:thin:@"
					+ base.getIp() + ":1521:" + db);
			dataSource.setUser(base.getBase());
			dataSource.setPassword(base.getSenha());
			dataSource.setInitialPoolSize(3);
			dataSource.setMaxPoolSize(60);
			dataSource.setMinPoolSize(1);
			dataSource.setAcquireIncrement(1);
			// In c3p0, zero retry attempts means acquisition retries without limit.
			dataSource.setAcquireRetryAttempts(0);
			System.err.println("Ip:" + base.getIp() + ", Username:" + base.getBase());
		} catch (PropertyVetoException e) {

			// The pool is still returned, configured only up to the failing setter.
			e.printStackTrace();
		}
		return dataSource;
	}

	public LocalContainerEntityManagerFactoryBean createEntityManager() {
		base = Utils.getBase();
		LocalContainerEntityManagerFactoryBean factoryBean = new LocalContainerEntityManagerFactoryBean();
		factoryBean.setDataSource(createDataSource());
		factoryBean.setPersistenceUnitName("persistenceUnit");
		factoryBean.setJpaProperties(propriedadesAdicionais());
		return factoryBean;
	}

	Properties propriedadesAdicionais() {
		Properties properties = new Properties();
		properties.setProperty("hibernate.format_sql", "true");
		properties.setProperty(
				"hibernate.temp.use_jdbc_metadata_defaults", "false");
		// The schema is the same as the login user.
		properties.setProperty("hibernate.default_schema", base.getBase());
		properties.setProperty("hibernate.hbm2ddl.auto", "update");
		return properties;
	}

	// Nome do programa exibido na v$session do Oracle
	Properties propriedadesuser() {
		Properties properties = new Properties();
		properties.setProperty("v$session.program", "WebServiceComanda");
		return properties;
	}
}
