/*
 * Drives the execution facade as a client would: fetching instructions, downloading and uploading
 * resources and finishing tasks, with every effect checked through the management facade. The
 * tests fix the status change the execution calls cause, from INITIAL to RUNNING on the first
 * fetch with a retry count of 1 that grows with each later fetch. They also fix the refusals: a
 * TaskException for closed, unknown or out-of-window tasks, and a ResourceException for unknown or
 * out-of-window resources and for empty uploads.
 */
package de.seldelia.datasync.ejb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.seldelia.datasync.datamodel.DatasyncTask;
import de.seldelia.datasync.exception.ResourceException;
import de.seldelia.datasync.exception.TaskException;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncStatusValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.util.constants.internalStates.datasync.DataSyncTaskStatus;

import org.junit.Test;

/**
 * The jobs of the execution facade, through its Local view, and the validity checks they rest on.
 */
public class TaskExecutionFacadeTest extends ContainerTestBase {

	@Test
	public void downloadTaskInstructionsStartsTheTaskAndCountsEachFetch() throws Exception {
		// A meta info and a resource are added so the test can check that the instructions bring
		// both back.
		DatasyncTaskValue task = task(101, "T:101", "instructions");
		task.getMetainfos().add(meta("step", "install"));
		task.getResources().add(resource("package", new byte[] { 9 }, null));
		long taskId = create(task);

		DatasyncTaskValue instructions = execution.downloadTaskInstructions(taskId);
		assertEquals("install", instructions.getMetainfos().get(0).getValue());
		assertArrayEquals(new byte[] { 9 }, instructions.getResources().get(0).getResource());
		DatasyncStatusValue status = management.getStatusInformationForTask(taskId);
		assertEquals(DataSyncTaskStatus.RUNNING.ID, status.getStatus());
		assertTrue(status.getStartedTime() > 0);
		assertEquals(1, status.getRetryCount());

		// A second fetch of a RUNNING task is allowed and counts as a retry: the count goes from 1
		// to 2 and lastRetryTime is no earlier than startedTime.
		execution.downloadTaskInstructions(taskId);
		status = management.getStatusInformationForTask(taskId);
		assertEquals(2, status.getRetryCount());
		assertTrue(status.getLastRetryTime() >= status.getStartedTime());

		execution.finishTask(taskId, "done");
		long cancelled = create(task(101, "T:101", "instructions"));
		management.cancelTask(cancelled, "stop");
		// A FINISHED task, closed by finishTask, and an ABORTED one, closed by cancelTask, must
		// both refuse a further fetch.
		for (long closed : new long[] { taskId, cancelled }) {
			try {
				execution.downloadTaskInstructions(closed);
				fail("a closed task is refused");
			} catch (TaskException expected) {
			}
		}
	}

	/** checkTaskConditions: a task runs only inside its validity window */
	@Test
	public void tasksOutsideTheirValidityWindowAreRefused() throws Exception {
		// All windows are taken from one reading of the clock, so each case stays on its side of
		// now while the test runs.
		long now = System.currentTimeMillis();
		DatasyncTaskValue expired = task(102, "T:102", "window");
		expired.setValidFrom(now - 60000);
		expired.setValidTill(now - 1000);
		DatasyncTaskValue notYet = task(102, "T:102", "window");
		notYet.setValidFrom(now + 60000);
		notYet.setValidTill(now + 120000);
		// Shows that a future start is refused even when validTill is 0, the value that otherwise
		// means no end.
		DatasyncTaskValue notYetNoEnd = task(102, "T:102", "window");
		notYetNoEnd.setValidFrom(now + 60000);
		for (DatasyncTaskValue outside : new DatasyncTaskValue[] { expired, notYet, notYetNoEnd }) {
			long taskId = create(outside);
			try {
				execution.downloadTaskInstructions(taskId);
				fail("a task outside its window is refused");
			} catch (TaskException expected) {
			}
			// A refused fetch must leave the task in INITIAL rather than move it to RUNNING.
			assertEquals(DataSyncTaskStatus.INITIAL.ID, management.getStatusInformationForTask(taskId).getStatus());
		}

		DatasyncTaskValue inside = task(102, "T:102", "window");
		// A past start with an end a minute ahead: this fetch has to succeed, so the window check
		// does not refuse every task.
		inside.setValidTill(now + 60000);
		execution.downloadTaskInstructions(create(inside));
	}

	@Test
	public void downloadResourceReturnsTheBytesAndRunsTheTask() throws Exception {
		DatasyncTaskValue task = task(103, "T:103", "download");
		task.getResources().add(resource("data", new byte[] { 1, 2 }, null));
		DatasyncStatusValue created = management.createNewTask(task);
		long taskId = created.getTaskId();

		// The resource ID comes from the status value returned on creation; the task's only
		// resource is its first entry.
		DatasyncResourceValue resource = execution.downloadResource(taskId, created.getResourceIds().get(0));
		assertArrayEquals(new byte[] { 1, 2 }, resource.getResource());
		DatasyncStatusValue status = management.getStatusInformationForTask(taskId);
		assertEquals(DataSyncTaskStatus.RUNNING.ID, status.getStatus());
		assertTrue(status.getStartedTime() > 0);
		// Downloading a resource affects the task the same way as fetching its instructions:
		// RUNNING, a start time and a retry count of 1.
		assertEquals(1, status.getRetryCount());

		try {
			// 999999 is an ID that no test creates, used in these tests as the unknown case.
			execution.downloadResource(taskId, 999999);
			fail("an unknown resource is refused");
		} catch (ResourceException expected) {
		}
	}

	/** checkResourceConditions: a resource outside its validity window is not handed out */
	@Test
	public void resourcesOutsideTheirValidityWindowAreRefused() throws Exception {
		long now = System.currentTimeMillis();
		DatasyncTaskValue task = task(104, "T:104", "expired");
		DatasyncResourceValue expired = resource("old", new byte[] { 1 }, null);
		expired.setValidFrom(now - 60000);
		expired.setValidTill(now - 1000);
		task.getResources().add(expired);
		DatasyncResourceValue notYetNoEnd = resource("later", new byte[] { 2 }, null);
		notYetNoEnd.setValidFrom(now + 60000);
		task.getResources().add(notYetNoEnd);
		DatasyncStatusValue created = management.createNewTask(task);
		// Both resources, one expired and one not yet valid with no end, must be refused although
		// their task is inside its window.
		for (long resourceId : created.getResourceIds()) {
			try {
				execution.downloadResource(created.getTaskId(), resourceId);
				fail("a resource outside its window is refused");
			} catch (ResourceException expected) {
			}
		}
	}

	@Test
	public void uploadResourceStoresTheBytes() throws Exception {
		DatasyncTaskValue task = task(105, "T:105", "upload");
		// Null bytes create a resource without content, which the upload then fills.
		task.getResources().add(resource("report", null, null));
		DatasyncStatusValue created = management.createNewTask(task);
		long resourceId = created.getResourceIds().get(0);
		assertFalse(management.getResourceWithMetaById(resourceId).isContentPresent());

		execution.uploadResource(created.getTaskId(), resourceId, new byte[] { 4, 2 });
		assertArrayEquals(new byte[] { 4, 2 }, management.findResourceValue(resourceId).getResource());
		assertTrue(management.getResourceWithMetaById(resourceId).isContentPresent());
		// The upload also counts once toward the task's retry count.
		assertEquals(1, management.getTaskRetryById(created.getTaskId()));

		try {
			// An empty array counts as no data and is refused with a ResourceException.
			execution.uploadResource(created.getTaskId(), resourceId, new byte[0]);
			fail("empty data is refused");
		} catch (ResourceException expected) {
		}
	}

	@Test
	public void finishTaskClosesTheTask() throws Exception {
		long taskId = create(task(106, "T:106", "finish"));
		execution.finishTask(taskId, "all synced");
		DatasyncTask finished = entity(taskId);
		assertEquals(DataSyncTaskStatus.FINISHED.ID, finished.getStatus());
		assertEquals("all synced", finished.getRemark());
		assertTrue(finished.getFinishedTime() > 0);

		long quiet = create(task(106, "T:106", "finish"));
		// The silent variant signals success with true instead of throwing and stores the remark
		// in the same way.
		assertTrue(execution.finishTaskSilently(quiet, "quietly"));
		assertEquals("quietly", entity(quiet).getRemark());

		try {
			execution.finishTask(999999, "unknown");
			fail("an unknown task is refused");
		} catch (TaskException expected) {
		}
		// For an unknown task finishTask throws a TaskException, while finishTaskSilently returns
		// false.
		assertFalse(execution.finishTaskSilently(999999, "unknown"));
	}
}
