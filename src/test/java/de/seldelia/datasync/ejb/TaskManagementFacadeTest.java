/*
 * Covers each management facade call against the shared container: task and batch creation,
 * updates, attaching resources, the status move table, meta infos, event announcements, open-task
 * queries, cancelling, finishing from a report string, removal, resource reads and storing raw
 * entities. Each test works under its own client ID, 1 to 22, so results from different tests do
 * not mix in the shared database. Refusals are checked by exception type: TaskException for
 * unknown tasks and refused moves, ResourceException for unknown resources, and EJBException where
 * a malformed report string makes the call fail.
 */
package de.seldelia.datasync.ejb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.seldelia.datasync.datamodel.DatasyncResource;
import de.seldelia.datasync.datamodel.DatasyncTask;
import de.seldelia.datasync.exception.ResourceException;
import de.seldelia.datasync.exception.TaskException;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncStatusValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.util.constants.internalStates.datasync.DataSyncTaskStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.ejb.EJBException;

import org.junit.Test;

/**
 * The jobs of the management facade, through its Local view.
 */
public class TaskManagementFacadeTest extends ContainerTestBase {

	@Test
	public void createNewTaskStoresMetainfosAndResources() {
		// Two task meta infos and two resources with one meta info each, so the test can check
		// both levels and that resource IDs come back in the order given.
		DatasyncTaskValue task = task(1, "T:1", "create");
		task.getMetainfos().add(meta("color", "red"));
		task.getMetainfos().add(meta("size", "large"));
		task.getResources().add(resource("first", new byte[] { 1 }, meta("kind", "config")));
		task.getResources().add(resource("second", new byte[] { 2 }, meta("kind", "firmware")));

		DatasyncStatusValue status = management.createNewTask(task);

		// A new task gets a positive ID and starts in INITIAL.
		assertTrue(status.getTaskId() > 0);
		assertEquals(DataSyncTaskStatus.INITIAL.ID, status.getStatus());
		assertEquals(2, status.getResourceIds().size());
		assertEquals("red", management.getTaskMetaInfo(status.getTaskId(), "color"));
		assertEquals("large", management.getTaskMetaInfo(status.getTaskId(), "size"));
		assertEquals("config", management.getResourceMetaInfo(status.getResourceIds().get(0), "kind"));
		assertEquals("firmware", management.getResourceMetaInfo(status.getResourceIds().get(1), "kind"));
	}

	@Test
	public void createBatchTaskStoresTheSharedResourceOnce() throws Exception {
		// Three tasks with different clients and serials but the same identifier.
		List<DatasyncTaskValue> tasks = Arrays.asList(task(2, "T:2", "batch"), task(3, "T:3", "batch"),
				task(4, "T:4", "batch"));

		// One resource for three tasks: every status must end with the same resource ID, and only
		// one resource named "shared" may exist afterwards.
		List<DatasyncStatusValue> statuses = management.createBatchTask(tasks, resource("shared", new byte[] { 7 }, null));

		assertEquals(3, statuses.size());
		long resourceId = statuses.get(0).getResourceIds().get(0);
		for (DatasyncStatusValue status : statuses) {
			// Compared against the last ID; these tasks have no resources of their own, so the
			// list holds only the shared one.
			assertEquals(Long.valueOf(resourceId), status.getResourceIds().get(status.getResourceIds().size() - 1));
		}
		assertEquals(1, countResources("shared"));

		// a stored resource given by its id is linked, not copied
		DatasyncResourceValue stored = new DatasyncResourceValue();
		stored.setResourceId(resourceId);
		// The second task's list must be exactly the passed ID, and the count of "shared" must
		// stay at 1.
		statuses = management.createBatchTask(Arrays.asList(task(5, "T:5", "batch"), task(6, "T:6", "batch")), stored);
		assertEquals(Collections.singletonList(resourceId), statuses.get(1).getResourceIds());
		assertEquals(1, countResources("shared"));

		try {
			// An empty task list is refused with a TaskException.
			management.createBatchTask(new ArrayList<DatasyncTaskValue>(), stored);
			fail("an empty list is refused");
		} catch (TaskException expected) {
		}
	}

	@Test
	public void updateTaskChangesInfoAndResourcesButNotStatus() throws Exception {
		DatasyncTaskValue task = task(7, "T:7", "update");
		task.getMetainfos().add(meta("color", "red"));
		task.getResources().add(resource("kept", new byte[] { 1 }, null));
		long taskId = create(task);
		// Moved to PENDING first, so the test can show that updateTask keeps the stored status.
		management.changeTaskStatus(taskId, DataSyncTaskStatus.PENDING.ID);

		// Starts from the stored value, so the existing "kept" resource is part of what is sent
		// back.
		DatasyncTaskValue value = management.getTaskById(taskId);
		value.setTaskInfo("changed");
		value.addResources(resource("added", new byte[] { 2 }, null));
		// a resource id that is not stored is persisted as a new resource
		DatasyncResourceValue unstored = resource("unstored", new byte[] { 4 }, null);
		unstored.setResourceId(888888);
		value.addResources(unstored);
		management.updateTask(value);

		DatasyncTaskValue updated = management.getTaskById(taskId);
		assertEquals("changed", updated.getTaskInfo());
		// kept, added and unstored make three; unstored, despite its ID 888888, must exist exactly
		// once, as a new resource.
		assertEquals(3, updated.getResources().size());
		assertEquals(1, countResources("unstored"));
		// The task's meta info and its PENDING status come through the update unchanged.
		assertEquals("red", management.getTaskMetaInfo(taskId, "color"));
		assertEquals(DataSyncTaskStatus.PENDING.ID, status(taskId));

		// An unknown task ID must fail with a TaskException and store none of the new resources,
		// which the count of "ghost" below checks.
		value.setTaskId(999999);
		value.addResources(resource("ghost", new byte[] { 3 }, null));
		try {
			management.updateTask(value);
			fail("an unknown task is refused");
		} catch (TaskException expected) {
		}
		assertEquals(0, countResources("ghost"));
	}

	@Test
	public void attachResourceToTaskFillsAnEmptyResourceElseAddsOne() throws Exception {
		DatasyncTaskValue task = task(8, "T:8", "attach");
		// A resource with null bytes gives the task an empty slot, which the first attach is
		// expected to fill.
		task.getResources().add(resource("empty", null, null));
		DatasyncStatusValue status = management.createNewTask(task);
		long emptyId = status.getResourceIds().get(0);

		DatasyncResourceValue filled = management.attachResourceToTask(status.getTaskId(),
				resource("filled", new byte[] { 4 }, meta("origin", "first")));
		// The first attach reuses the empty resource's ID and gives it content and the new meta
		// info.
		assertEquals(emptyId, filled.getResourceId());
		assertTrue(management.getResourceWithMetaById(emptyId).isContentPresent());
		assertEquals("first", management.getResourceMetaInfo(emptyId, "origin"));

		DatasyncResourceValue added = management.attachResourceToTask(status.getTaskId(),
				resource("added", new byte[] { 5 }, meta("origin", "second")));
		// With no empty slot left, the second attach creates a new resource with its own meta
		// info.
		assertNotEquals(emptyId, added.getResourceId());
		assertEquals("second", management.getResourceMetaInfo(added.getResourceId(), "origin"));

		// with two resources, a further one is added as well
		DatasyncResourceValue third = management.attachResourceToTask(status.getTaskId(),
				resource("third", null, meta("origin", "third")));
		assertEquals("third", management.getResourceMetaInfo(third.getResourceId(), "origin"));
		// Three resources in all: the filled one and the two added after it.
		assertEquals(3, management.getResourcesForTask(status.getTaskId()).size());

		try {
			management.attachResourceToTask(999999, resource("lost", null, null));
			fail("an unknown task is refused");
		} catch (TaskException expected) {
		}
	}

	@Test
	public void changeTaskStatusFollowsTheAllowedMoves() throws Exception {
		long taskId = create(task(9, "T:9", "status"));
		// A path from INITIAL to FINISHED that also goes through RETRY and back to RUNNING.
		int[] moves = { DataSyncTaskStatus.PENDING.ID, DataSyncTaskStatus.RUNNING.ID, DataSyncTaskStatus.RETRY.ID,
				DataSyncTaskStatus.RUNNING.ID, DataSyncTaskStatus.FINISHED.ID };
		// Even steps call the management facade and odd steps the execution facade, so both are
		// checked on one task.
		for (int i = 0; i < moves.length; i++) {
			// the execution facade offers the same call
			DatasyncStatusValue status = i % 2 == 0 ? management.changeTaskStatus(taskId, moves[i])
					: execution.changeTaskStatus(taskId, moves[i]);
			assertEquals(moves[i], status.getStatus());
		}

		long pending = create(task(9, "T:9", "status"));
		management.changeTaskStatus(pending, DataSyncTaskStatus.PENDING.ID);
		// 42 is no state ID, and PENDING to FINISHED is not an allowed move; both throw and leave
		// the task in PENDING.
		for (int wrong : new int[] { 42, DataSyncTaskStatus.FINISHED.ID }) {
			try {
				management.changeTaskStatus(pending, wrong);
				fail(wrong + " is refused");
			} catch (TaskException expected) {
			}
		}
		assertEquals(DataSyncTaskStatus.PENDING.ID, status(pending));
	}

	/** Every move that changeStateCheck allows, and no other */
	@Test
	public void changeStateCheckAllowsOnlyTheListedMoves() throws Exception {
		int initial = DataSyncTaskStatus.INITIAL.ID, pending = DataSyncTaskStatus.PENDING.ID;
		int running = DataSyncTaskStatus.RUNNING.ID, retry = DataSyncTaskStatus.RETRY.ID;
		int aborted = DataSyncTaskStatus.ABORTED.ID, finished = DataSyncTaskStatus.FINISHED.ID;
		// The complete table of allowed moves as "from>to" strings; every other pair, including
		// staying in the same state and any move out of FINISHED or ABORTED, must be refused.
		List<String> allowed = Arrays.asList(initial + ">" + pending, initial + ">" + running, initial + ">" + aborted,
				pending + ">" + running, pending + ">" + aborted, running + ">" + retry, running + ">" + finished,
				running + ">" + aborted, retry + ">" + running, retry + ">" + aborted);
		long taskId = create(task(10, "T:10", "moves"));
		// Walks all 36 pairs of the six state IDs on one task.
		for (int from : DataSyncTaskStatus.getPossibleStates()) {
			for (int to : DataSyncTaskStatus.getPossibleStates()) {
				// setTaskState sets the start state directly, even where changeTaskStatus would
				// refuse the move, so each pair begins from a known state whatever the previous
				// pair did.
				management.setTaskState(taskId, from);
				boolean moved;
				try {
					// A refused move may either throw or return a status other than the target;
					// both count as not moved.
					moved = management.changeTaskStatus(taskId, to).getStatus() == to;
				} catch (TaskException e) {
					moved = false;
				}
				assertEquals(from + ">" + to, allowed.contains(from + ">" + to), moved);
				// The stored state must be the target after a move and the start state after a
				// refusal.
				assertEquals(moved ? to : from, status(taskId));
			}
		}
	}

	@Test
	public void statusTaskAndRetryAreReadAsStored() throws Exception {
		DatasyncTaskValue task = task(11, "T:11", "status-read");
		task.setTaskInfo("info");
		// maxRetry is only stored; the retry count itself starts at 0 and rises through
		// increaseTaskRetryById.
		task.setMaxRetry(3);
		long taskId = create(task);

		DatasyncStatusValue status = management.getStatusInformationForTask(taskId);
		assertEquals("T:11", status.getSerialNumber());
		assertEquals("status-read", status.getIdentifier());
		DatasyncTaskValue value = management.getTaskById(taskId);
		assertEquals("info", value.getTaskInfo());
		assertEquals(3, value.getMaxRetry());
		assertEquals(0, management.getTaskRetryById(taskId));
		// Two increases give 2, read both through getTaskRetryById and through the status value.
		management.increaseTaskRetryById(taskId);
		management.increaseTaskRetryById(taskId);
		assertEquals(2, management.getTaskRetryById(taskId));
		assertEquals(2, management.getStatusInformationForTask(taskId).getRetryCount());

		// An unknown task gives a null status rather than an exception.
		assertNull(management.getStatusInformationForTask(999999));
	}

	@Test
	public void setTaskMetaInfoCreatesThenOverwrites() {
		long taskId = create(task(12, "T:12", "meta"));
		// The first call creates the key and the second overwrites it; a key that was never set
		// reads as null.
		management.setTaskMetaInfo(taskId, "step", "one");
		assertEquals("one", management.getTaskMetaInfo(taskId, "step"));
		management.setTaskMetaInfo(taskId, "step", "two");
		assertEquals("two", management.getTaskMetaInfo(taskId, "step"));
		assertNull(management.getTaskMetaInfo(taskId, "never"));
	}

	@Test
	public void eventResponsesAnnounceOncePerInterval() throws Exception {
		// Two tasks that are already valid and one that starts in an hour, all for client 13.
		long first = create(task(13, "T:13", "event"));
		long second = create(task(13, "T:13", "event"));
		DatasyncTaskValue notYet = task(13, "T:13", "event");
		notYet.setValidFrom(System.currentTimeMillis() + 3600000);
		long future = create(notYet);

		// With a 60 s interval the first call announces both valid tasks but not the future one;
		// repeating it at once returns nothing, since both were just announced.
		List<DatasyncStatusValue> announced = management.findTasksStatusForEventResponse(13, 60000);
		assertEquals(2, announced.size());
		assertTrue(containsTask(announced, first) && containsTask(announced, second));
		assertFalse(containsTask(announced, future));
		assertTrue(management.findTasksStatusForEventResponse(13, 60000).isEmpty());

		// After moving to RUNNING and forcing reannouncement, this task alone comes back at once,
		// and it is reported in INITIAL.
		management.changeTaskStatus(first, DataSyncTaskStatus.RUNNING.ID);
		management.forceTaskReannouncement(first);
		announced = management.findTasksStatusForEventResponse(13, 60000);
		assertEquals(1, announced.size());
		assertEquals(DataSyncTaskStatus.INITIAL.ID, announced.get(0).getStatus());

		// once the interval has passed, the tasks come again
		Thread.sleep(20);
		// The 20 ms slept exceed the 10 ms interval, so both valid tasks qualify again, giving 2;
		// the one that starts in an hour still does not.
		assertEquals(2, management.findTasksStatusForEventResponse(13, 10).size());

		// Serial "box:SN14" is found as serial "SN14" with prefix "box", and it too is announced
		// only once within the interval.
		long bySerial = create(task(14, "box:SN14", "event"));
		announced = management.getTasksByClientSNForEventResponse("SN14", "box", 60000);
		assertEquals(1, announced.size());
		assertEquals(bySerial, announced.get(0).getTaskId());
		assertTrue(management.getTasksByClientSNForEventResponse("SN14", "box", 60000).isEmpty());
	}

	@Test
	public void openTaskListsLeaveClosedTasksOut() throws Exception {
		DatasyncTaskValue withResources = task(15, "T:15", "open");
		// Two resources on the open task, read back by name below.
		withResources.getResources().add(resource("open-a", new byte[] { 1 }, null));
		withResources.getResources().add(resource("open-b", new byte[] { 2 }, null));
		long open = create(withResources);
		long finished = create(task(15, "T:15", "open"));
		// finishTask takes an end time and a report string; a bare task ID as the report finishes
		// that task.
		management.finishTask(System.currentTimeMillis(), String.valueOf(finished));
		long cancelled = create(task(15, "T:15", "open"));
		management.cancelTask(cancelled, "no longer needed");

		List<DatasyncStatusValue> statuses = management.findAllOpenTasksInformation();
		assertTrue(containsTask(statuses, open));
		assertFalse(containsTask(statuses, finished) || containsTask(statuses, cancelled));

		List<Long> ids = new ArrayList<Long>();
		for (DatasyncTaskValue value : management.getAllOpenTaskDescriptions()) {
			ids.add(value.getTaskId());
		}
		assertTrue(ids.contains(open));
		assertFalse(ids.contains(finished) || ids.contains(cancelled));

		// The window from 0 to an hour ahead covers the validFrom of every task here; the open
		// task must arrive with both of its resources loaded.
		List<DatasyncTask> tasks = management.findAllOpenTasksWithResources(0, System.currentTimeMillis() + 3600000);
		assertFalse(ids(tasks).contains(finished));
		DatasyncTask loaded = tasks.get(ids(tasks).indexOf(open));
		List<String> names = new ArrayList<String>();
		for (DatasyncResource resource : loaded.getResources()) {
			names.add(resource.getResourceName());
		}
		// Sorted so that the check does not depend on the order in which resources are returned.
		Collections.sort(names);
		assertEquals(Arrays.asList("open-a", "open-b"), names);
	}

	@Test
	public void openTasksByClientAndIdentifierInStartOrder() throws Exception {
		// Two tasks with the identifier "queue", one with another identifier that every query
		// below must leave out, and one that is not yet valid.
		long later = create(task(16, "T:16", "queue"));
		long sooner = create(task(16, "T:16", "queue"));
		create(task(16, "T:16", "other"));
		DatasyncTaskValue notYet = task(16, "T:16", "queue");
		notYet.setValidFrom(System.currentTimeMillis() + 3600000);
		long future = create(notYet);
		// sooner is started 5 ms before later although it was created after it, so the expected
		// order below follows start time, not creation.
		execution.downloadTaskInstructions(sooner);
		Thread.sleep(5);
		execution.downloadTaskInstructions(later);

		// Without the flag the not yet valid, never started task is included and comes first; with
		// true only the two started tasks inside their window remain.
		assertEquals(Arrays.asList(future, sooner, later), ids(management.findAllOpenTasksByClientIdAndIdentifier(16, "queue")));
		assertEquals(Arrays.asList(sooner, later), ids(management.findAllOpenTasksByClientIdAndIdentifier(16, "queue", true)));
		assertEquals(Arrays.asList(sooner, later),
				ids(management.findAllOpenTasksByClientSerialNumberAndIdentifier("T:16", "queue", true)));
		// false includes the not yet valid task as well, giving 3.
		assertEquals(3, management.findAllOpenTasksByClientSerialNumberAndIdentifier("T:16", "queue", false).size());

		// The serial "none" matches nothing, so client ID 16 from the list finds the task; with an
		// empty list the serial "T:16" does. Both give sooner, the earliest started.
		assertEquals(sooner, management.findNextOrPendingTask("none", Arrays.asList(16L, 99L), "queue", true).getTaskId());
		assertEquals(sooner, management.findNextOrPendingTask("T:16", new ArrayList<Long>(), "queue", true).getTaskId());
		assertTrue(management.findAllOpenTasksByClientIdAndIdentifier(16, "missing").isEmpty());
		// An identifier without tasks gives null, even with a null ID list.
		assertNull(management.findNextOrPendingTask("T:16", null, "missing", false));
	}

	@Test
	public void cancelTaskAbortsOnce() throws Exception {
		long taskId = create(task(17, "T:17", "cancel"));
		// Cancelling sets ABORTED, a finish time and the remark, and takes the task out of the
		// open list.
		DatasyncStatusValue status = management.cancelTask(taskId, "stopped");
		assertEquals(DataSyncTaskStatus.ABORTED.ID, status.getStatus());
		assertTrue(status.getFinishedTime() > 0);
		assertEquals("stopped", entity(taskId).getRemark());
		assertFalse(containsTask(management.findAllOpenTasksInformation(), taskId));

		// Cancelling a task that is already aborted returns null instead of throwing; the silent
		// variant also returns null for an unknown task.
		assertNull(management.cancelTask(taskId, "again"));
		assertNull(management.cancelTaskSilently(taskId, "again"));
		assertNull(management.cancelTaskSilently(999999, "unknown"));
		long silent = create(task(17, "T:17", "cancel"));
		assertEquals(DataSyncTaskStatus.ABORTED.ID, management.cancelTaskSilently(silent, "quiet").getStatus());
	}

	@Test
	public void finishTaskReadsTheUpdateReport() throws Exception {
		long plain = create(task(18, "T:18", "report"));
		long withText = create(task(18, "T:18", "report"));
		long failed = create(task(18, "T:18", "report"));
		long failedQuietly = create(task(18, "T:18", "report"));

		// A report of "<id>" or "<id>;text" finishes the task with the given time, for example
		// 1000, as finishedTime; "error;<id>;message" aborts it with the message as error text.
		DatasyncStatusValue status = management.finishTask(1000L, String.valueOf(plain));
		assertEquals(DataSyncTaskStatus.FINISHED.ID, status.getStatus());
		assertEquals(1000L, status.getFinishedTime());
		assertEquals(2000L, management.finishTask(2000L, withText + ";ok").getFinishedTime());
		assertEquals(DataSyncTaskStatus.FINISHED.ID, status(withText));

		status = management.finishTask(3000L, "error;" + failed + ";disk full");
		assertEquals(DataSyncTaskStatus.ABORTED.ID, status.getStatus());
		assertEquals("disk full", status.getErrorMessage());
		assertEquals(3000L, status.getFinishedTime());
		// "error;;<id>", with an empty second field and the ID in the third, still aborts that
		// task and leaves the error message null.
		status = management.finishTask(4000L, "error;;" + failedQuietly);
		assertEquals(DataSyncTaskStatus.ABORTED.ID, status.getStatus());
		assertNull(status.getErrorMessage());
		// a task that is already closed is not cancelled again
		assertNull(management.finishTask(5000L, "error;" + failed + ";again"));

		// A non-numeric ID, an error report without an ID and a non-numeric ID after "error" must
		// each fail with an EJBException rather than a TaskException.
		for (String report : new String[] { "x;ok", "error", "error;x;bad" }) {
			try {
				management.finishTask(6000L, report);
				fail(report + " is refused");
			} catch (EJBException expected) {
			}
		}
		try {
			// A well-formed report for an unknown ID is refused with a TaskException.
			management.finishTask(7000L, "999999");
			fail("an unknown task is refused");
		} catch (TaskException expected) {
		}
	}

	@Test
	public void removeTaskDeletesTaskAndMetainfos() throws Exception {
		DatasyncTaskValue task = task(19, "T:19", "remove");
		task.getMetainfos().add(meta("color", "blue"));
		task.getResources().add(resource("kept", new byte[] { 1 }, null));
		long taskId = create(task);

		// removeTask returns the removed task's status; afterwards the status and meta info
		// lookups give null.
		assertEquals(taskId, management.removeTask(taskId).getTaskId());
		assertNull(management.getStatusInformationForTask(taskId));
		assertNull(management.getTaskMetaInfo(taskId, "color"));

		// removeTask also takes an entity, here a blank task that is stored first to get an ID.
		DatasyncTask stored = management.storeTask(new DatasyncTask(), false);
		management.removeTask(stored);
		assertNull(management.getStatusInformationForTask(stored.getTaskId()));

		try {
			// Removing the same ID a second time is refused.
			management.removeTask(taskId);
			fail("an unknown task is refused");
		} catch (TaskException expected) {
		}
	}

	@Test
	public void resourcesAreReadWithFieldsAndMetainfos() throws Exception {
		long now = System.currentTimeMillis();
		DatasyncTaskValue task = task(20, "T:20", "resources");
		// The meta value "value-20" is what findAllResourcesByMetaValue and containsMetaVale look
		// for below.
		DatasyncResourceValue payload = resource("payload", new byte[] { 1, 2, 3 }, meta("lookup", "value-20"));
		payload.setValidFrom(now);
		payload.setValidTill(now + 60000);
		task.getResources().add(payload);
		DatasyncStatusValue status = management.createNewTask(task);
		long resourceId = status.getResourceIds().get(0);

		// findResourceValue returns the bytes, while the list queries below are expected to leave
		// them null.
		DatasyncResourceValue value = management.findResourceValue(resourceId);
		assertArrayEquals(new byte[] { 1, 2, 3 }, value.getResource());
		assertEquals("sum-payload", value.getChecksum());
		assertEquals("value-20", value.getMetainfos().get(0).getValue());
		DatasyncResource entity = management.getResourceWithMetaById(resourceId);
		assertEquals("resources", entity.getIdentifier());
		assertTrue(entity.containsMetaVale("value-20"));

		boolean listed = false;
		for (DatasyncResourceValue info : management.getAllResourceInformation()) {
			assertNull(info.getResource());
			// Every listed resource comes without bytes; the loop also records whether this
			// resource is among them.
			listed |= info.getResourceId() == resourceId;
		}
		assertTrue(listed);

		DatasyncResource info = null;
		// A window of 1 ms either side of now, the validFrom set above, picks this resource out.
		for (DatasyncResource candidate : management.getAllResourceInformationPeriod(now - 1, now + 1)) {
			if (candidate.getResourceId() == resourceId) {
				info = candidate;
			}
		}
		assertEquals("resources", info.getIdentifier());
		assertEquals("payload", info.getResourceName());
		assertEquals(now + 60000, info.getValidTill());
		assertEquals("sum-payload", info.getChecksum());
		// contentPresent reports stored bytes even in this listing.
		assertTrue(info.isContentPresent());

		List<DatasyncResourceValue> byMeta = management.findAllResourcesByMetaValue("value-20");
		assertEquals(1, byMeta.size());
		assertEquals(resourceId, byMeta.get(0).getResourceId());
		assertNull(byMeta.get(0).getResource());

		boolean all = false;
		for (DatasyncResource resource : management.getResources()) {
			all |= resource.getResourceId() == resourceId;
		}
		assertTrue(all);
		assertEquals(resourceId, management.getResourcesForTask(status.getTaskId()).get(0).getResourceId());

		// For an unknown resource the entity lookup gives null, while findResourceValue throws a
		// ResourceException.
		assertNull(management.getResourceWithMetaById(999999));
		try {
			management.findResourceValue(999999);
			fail("an unknown resource is refused");
		} catch (ResourceException expected) {
		}
	}

	@Test
	public void tasksArePickedByTheirValidFromPeriod() {
		// A fixed start long before the current time keeps these validFrom values apart from those
		// of the other tests, which lie near now.
		long start = 5000000L;
		DatasyncTaskValue inside = task(21, "T:21", "period");
		inside.setValidFrom(start + 10);
		inside.getMetainfos().add(meta("when", "inside"));
		long insideId = create(inside);
		DatasyncTaskValue outside = task(21, "T:21", "period");
		outside.setValidFrom(start + 1000);
		long outsideId = create(outside);

		// start + 10 lies inside the 100 ms window and start + 1000 outside it.
		List<Long> found = ids(management.getAllTasksInformationPeriod(start, start + 100));
		assertTrue(found.contains(insideId));
		assertFalse(found.contains(outsideId));
		List<DatasyncTask> tasks = management.findAllTasksPeriodWithMeta(start, start + 100);
		assertFalse(ids(tasks).contains(outsideId));
		DatasyncTask loaded = tasks.get(ids(tasks).indexOf(insideId));
		// The meta variant also loads the task's meta infos, here "inside".
		assertEquals("inside", loaded.getMetainfos().get(0).getValue());
	}

	@Test
	public void setTaskStateStoresTheStateAsGiven() {
		long taskId = create(task(22, "T:22", "state"));
		// RETRY is stored straight from INITIAL, a move that changeTaskStatus would refuse.
		management.setTaskState(taskId, DataSyncTaskStatus.RETRY.ID);
		assertEquals(DataSyncTaskStatus.RETRY.ID, status(taskId));
	}

	@Test
	public void storeAndRemoveEntities() throws Exception {
		// A blank entity with only an identifier, handed straight to storeTask.
		DatasyncTask task = new DatasyncTask();
		task.setIdentifier("stored");
		// false stores a new entity and returns it with its generated ID; true updates one that is
		// already stored.
		task = management.storeTask(task, false);
		assertTrue(task.getTaskId() > 0);
		task.setTaskInfo("updated");
		management.storeTask(task, true);
		assertEquals("updated", management.getTaskById(task.getTaskId()).getTaskInfo());

		DatasyncResource resource = new DatasyncResource();
		resource.setResourceName("stored");
		resource = management.storeResource(resource, false);
		assertTrue(resource.getResourceId() > 0);
		resource.setChecksum("updated");
		management.storeResource(resource, true);
		assertEquals("updated", management.findResourceValue(resource.getResourceId()).getChecksum());
		// After removeResource the entity lookup gives null.
		management.removeResource(resource);
		assertNull(management.getResourceWithMetaById(resource.getResourceId()));
	}

	/**
	 * Counts by name over all resource listings; each name used with it belongs to one test only.
	 */
	private static int countResources(String name) {
		int count = 0;
		for (DatasyncResourceValue resource : management.getAllResourceInformation()) {
			if (name.equals(resource.getResourceName())) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Task IDs in list order, so the tests can check both membership and ordering.
	 */
	private static List<Long> ids(List<DatasyncTask> tasks) {
		List<Long> ids = new ArrayList<Long>();
		for (DatasyncTask task : tasks) {
			ids.add(task.getTaskId());
		}
		return ids;
	}
}
