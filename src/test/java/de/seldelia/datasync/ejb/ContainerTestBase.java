/*
 * Starts one embedded EJB container per test class, backed by an in-memory H2 database, and looks
 * up the management and execution Local views that every subclass calls. The static helpers build
 * value objects and read results back through those views. Because all tests of a class share one
 * database, each test works under a client ID of its own and checks only the tasks it created.
 */
package de.seldelia.datasync.ejb;

import de.seldelia.datasync.datamodel.DatasyncTask;
import de.seldelia.domain.values.datasync.DatasyncMetainfoValue;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncStatusValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;

import java.util.List;
import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Boots the module in the embedded OpenEJB container, on H2 in memory, once per test class, and
 * looks up both Local views by their JNDI names.
 */
public abstract class ContainerTestBase {
	private static EJBContainer container;
	protected static TaskManagementFacadeLocal management;
	protected static TaskExecutionFacadeLocal execution;

	@BeforeClass
	public static void startContainer() throws Exception {
		Properties properties = new Properties();
		properties.put("datasyncDS", "new://Resource?type=DataSource");
		properties.put("datasyncDS.JdbcDriver", "org.h2.Driver");
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive while no connection is open, so
		// stored data lasts for the whole container run.
		properties.put("datasyncDS.JdbcUrl", "jdbc:h2:mem:datasync;DB_CLOSE_DELAY=-1");
		// Binds each view as datasync/<ejb name>/<view type in lower case>; this pattern has to
		// produce the JNDI_NAME constants looked up below.
		properties.put("openejb.jndiname.format", "datasync/{ejbName}/{interfaceType.annotationNameLC}");
		properties.put("tomee.jpa.cdi", "false");
		container = EJBContainer.createEJBContainer(properties);
		Properties lookup = new Properties();
		// This factory resolves names inside the embedded container running in the same JVM.
		lookup.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
		Context context = new InitialContext(lookup);
		management = (TaskManagementFacadeLocal) context.lookup(TaskManagementFacadeLocal.JNDI_NAME);
		execution = (TaskExecutionFacadeLocal) context.lookup(TaskExecutionFacadeLocal.JNDI_NAME);
	}

	@AfterClass
	public static void stopContainer() {
		container.close();
	}

	protected static DatasyncMetainfoValue meta(String key, String value) {
		DatasyncMetainfoValue meta = new DatasyncMetainfoValue();
		meta.setKey(key);
		meta.setValue(value);
		return meta;
	}

	protected static DatasyncResourceValue resource(String name, byte[] data, DatasyncMetainfoValue meta) {
		DatasyncResourceValue resource = new DatasyncResourceValue();
		resource.setResourceName(name);
		resource.setResource(data);
		// A checksum derived from the name, such as "sum-payload", which the resource tests read
		// back.
		resource.setChecksum("sum-" + name);
		// A null meta adds nothing and leaves the resource's meta list empty.
		if (meta != null) {
			resource.getMetainfos().add(meta);
		}
		return resource;
	}

	/** A task of the given client and identifier, valid since a second ago, with no end */
	protected static DatasyncTaskValue task(long clientId, String serialNumber, String identifier) {
		DatasyncTaskValue task = new DatasyncTaskValue();
		task.setClientId(clientId);
		task.setClientSerialNumber(serialNumber);
		task.setIdentifier(identifier);
		// One second in the past, so the task is already inside its window when a test runs it at
		// once; validTill stays 0.
		task.setValidFrom(System.currentTimeMillis() - 1000);
		return task;
	}

	protected static long create(DatasyncTaskValue task) {
		return management.createNewTask(task).getTaskId();
	}

	protected static int status(long taskId) {
		return management.getStatusInformationForTask(taskId).getStatus();
	}

	/** The stored task entity, found through the period query */
	protected static DatasyncTask entity(long taskId) {
		// Scans every task whose validFrom lies between 0 and Long.MAX_VALUE and returns null when
		// the ID is not among them.
		for (DatasyncTask task : management.getAllTasksInformationPeriod(0, Long.MAX_VALUE)) {
			if (task.getTaskId() == taskId) {
				return task;
			}
		}
		return null;
	}

	protected static boolean containsTask(List<DatasyncStatusValue> statuses, long taskId) {
		for (DatasyncStatusValue status : statuses) {
			if (status.getTaskId() == taskId) {
				return true;
			}
		}
		return false;
	}
}
