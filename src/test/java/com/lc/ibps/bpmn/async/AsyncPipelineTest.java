/*
 * Drives the async workflow endpoints over HTTP against a running application with the async task
 * pipeline switched on, and checks the records they leave in ibps_bpm_exec_err. Helpers call
 * endpoints as the user named in the X-Authorization-userid header, write pending records directly
 * with bpmExecErr.record, and replay one pipeline round by hand. In that round a read execution
 * moves pending records into the Redis "waiting-queue" as batches, then an exec execution consumes
 * them until the queue is empty. Several tests drain the queue first so batches left by earlier
 * runs do not reach their assertions.
 */
package com.lc.ibps.bpmn.async;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.redisson.api.RQueue;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.constants.BpmnAsyncStatus;
import com.lc.ibps.bpmn.domain.BpmExecErr;
import com.lc.ibps.bpmn.persistence.entity.BpmExecErrPo;
import com.lc.ibps.bpmn.repository.BpmExecErrRepository;
import com.lc.ibps.bpmn.utils.BpmAsyncUtil;
import com.lc.ibps.executions.SyncTaskExecExecution;
import com.lc.ibps.executions.SyncTaskExecStatusExecution;
import com.lc.ibps.executions.SyncTaskReadDiffExecution;
import com.lc.ibps.executions.SyncTaskReadExecution;
import com.lc.ibps.utils.BpmTaskSyncUtil;

/** Starts, drafts, starts from business data and task actions in their async forms, with the Redis task pipeline on: async endpoints leave pending records that it runs. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "auto.async.task.open=true")
class AsyncPipelineTest {

	/**
	 * Business data for the leaveProcess form, sent as the "data" parameter of start and draft
	 * requests.
	 */
	private static final String LEAVE = "{\"applicant\":\"alice\",\"days\":2}";

	@Autowired
	private TestRestTemplate http;
	@Autowired
	private JdbcTemplate jdbc;
	@Autowired
	private BpmExecErr bpmExecErr;
	@Autowired
	private BpmExecErrRepository repository;
	@Autowired
	private AsyncRedissonManager manager;
	@Autowired
	private AsyncConfig config;
	@Autowired
	private RedissonClient redisson;

	/**
	 * Besides state 200, asserts that the answer came within three seconds, so an async endpoint
	 * that waited for the work itself would fail here; the cause is put into the failure message.
	 */
	@SuppressWarnings("unchecked")
	/** GET without a body, POST with one. */
	private Map<String, Object> call(String url, Object body) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Authorization-userid", "alice");
		long begin = System.currentTimeMillis();
		Map<String, Object> result = http.exchange(url, body == null ? HttpMethod.GET : HttpMethod.POST, new HttpEntity<Object>(body, headers), Map.class).getBody();
		assertThat(System.currentTimeMillis() - begin).as(url + " answers at once").isLessThan(3000);
		assertThat(result.get("state")).as(url + ": " + result.get("cause")).isEqualTo(200);
		return result;
	}

	/**
	 * Alternating key/value arguments become the "parameters" list, e.g. request("defKey",
	 * "leaveProcess") gives [{key: defKey, value: leaveProcess}]; an odd count throws on the last
	 * key, and Map.of refuses null values.
	 */
	private static Map<String, Object> request(String... keyValues) {
		List<Map<String, String>> parameters = new ArrayList<Map<String, String>>();
		for (int i = 0; i < keyValues.length; i += 2) {
			parameters.add(Map.of("key", keyValues[i], "value", keyValues[i + 1]));
		}
		return Map.of("parameters", parameters);
	}

	/**
	 * Polls at most 100 times, 100 ms apart, so about ten seconds, then asserts once more so a
	 * condition that never holds fails the test.
	 */
	private static void await(Supplier<Boolean> done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.get(); i++) {
			Thread.sleep(100);
		}
		assertThat(done.get()).isTrue();
	}

	private int count(String sql, Object... args) {
		return jdbc.queryForObject(sql, Integer.class, args);
	}

	/**
	 * An IbpsProcInstCmd becomes an instance-start record and any other command a task-finish
	 * record, always pending; createTime sets the read order that the batching test relies on, and
	 * the returned record supplies the id used later.
	 */
	private BpmExecErrPo row(String subject, String instId, String taskId, ActionCmd cmd, Date createTime) {
		boolean start = cmd instanceof IbpsProcInstCmd;
		BpmExecErrPo po = new BpmExecErrPo();
		po.setErrType(start ? BpmExecErr.ERR_TYPE_INST : BpmExecErr.ERR_TYPE_TASK);
		po.setActionType(start ? BpmExecErr.ACTION_START_PROC_INST : BpmExecErr.ACTION_FINISH_TASK);
		po.setSubject(subject);
		po.setStatus(BpmnAsyncStatus.PENDDING.getValue());
		po.setProInstId(instId);
		po.setTaskId(taskId);
		po.setCreateBy("alice");
		po.setCreateTime(createTime);
		return bpmExecErr.record(po, cmd);
	}

	private static IbpsTaskFinishCmd agree(String taskId) {
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		cmd.setActionName("agree");
		cmd.setTaskId(taskId);
		return cmd;
	}

	@SuppressWarnings("unchecked")
	private List<List<BpmExecErrPo>> drain() throws InterruptedException {
		List<List<BpmExecErrPo>> batches = new ArrayList<List<BpmExecErrPo>>();
		// Each take waits up to one second and the loop ends on the first null, so even an empty
		// queue costs a second; each element is cast to a list of records, the batch form the read
		// enqueues.
		for (Object batch; (batch = manager.consumeBounded("waiting-queue", 1, TimeUnit.SECONDS)) != null;) {
			batches.add((List<BpmExecErrPo>) batch);
		}
		return batches;
	}

	/** The pipeline's round, as its scheduled executions run it: pending records read into the queue, then executed. */
	private void runPipeline() {
		// Reads pending records, up to 100, into the queue.
		new SyncTaskReadExecution(100, repository, bpmExecErr, manager, config, null, 0).apply(null);
		// The queue is looked up by its full Redis name only to test for emptiness; exec is
		// applied until no batch is left, so one round executes what this read enqueued.
		RQueue<Object> queue = redisson.getBoundedBlockingQueue("async:queue:waiting-queue");
		// The trailing true and 3 are the same values repeatsAreCountedUpToTheMaximum passes to
		// BpmAsyncUtil.exec, where 3 proves to be the repeat limit.
		SyncTaskExecExecution exec = new SyncTaskExecExecution(manager, config, null, null, null, repository, null, null, null, null, null, true, 3);
		while (!queue.isEmpty()) {
			exec.apply(null);
		}
	}

	/**
	 * Starts an instance synchronously and returns its task id; queryForObject fails the test
	 * unless the instance has exactly one task row.
	 */
	private String startedTask() {
		Map<String, Object> started = call("/bpm/inst/start", request("defKey", "leaveProcess", "data", LEAVE));
		String instId = (String) ((Map<?, ?>) started.get("variables")).get("proInstId");
		return jdbc.queryForObject("SELECT ID_ FROM ibps_bpm_task WHERE PROC_INST_ID_ = ?", String.class, instId);
	}

	/**
	 * Only records created at or after since count, so pending records of earlier runs by the same
	 * user stay out of the sizes asserted.
	 */
	private List<String> pending(Date since) {
		return jdbc.queryForList("SELECT ID_ FROM ibps_bpm_exec_err WHERE STATUS_ = 'P' AND CREATE_BY_ = 'alice' AND CREATE_TIME_ >= ?", String.class, since);
	}

	@Test
	void asyncEndpointsLeavePendingRecordsThatThePipelineRuns() throws InterruptedException {
		drain();
		// Taken before any call so pending(begin) sees exactly this test's records.
		Date begin = new Date();
		String sql = "SELECT COUNT(*) FROM ibps_bpm_inst WHERE CREATE_BY_ = 'alice' AND STATUS_ = ?";
		// Instance counts before the calls; the checks after the round compare against these,
		// since other tests add instances too.
		int running = count(sql, "running");
		int drafts = count(sql, "draft");
		String taskId = startedTask();
		call("/bpm/task/agreeAsync", Map.of("taskId", taskId, "actionName", "agree", "opinion", "ok"));
		call("/bpm/inst/startAsync", request("defKey", "leaveProcess", "data", LEAVE));
		call("/bpm/inst/saveDraftAsync", request("defKey", "leaveProcess", "data", LEAVE));
		// One pending record per async call and the task still present: nothing has run yet.
		assertThat(pending(begin)).hasSize(3);
		assertThat(count("SELECT COUNT(*) FROM ibps_bpm_task WHERE ID_ = ?", taskId)).isEqualTo(1);

		runPipeline();
		// After one round: no pending record left, the agreed task is gone, running instances grew
		// by two (the synchronous start in startedTask plus startAsync) and drafts by one.
		assertThat(pending(begin)).isEmpty();
		assertThat(count("SELECT COUNT(*) FROM ibps_bpm_task WHERE ID_ = ?", taskId)).isZero();
		assertThat(count(sql, "running")).isEqualTo(running + 2);
		assertThat(count(sql, "draft")).isEqualTo(drafts + 1);
	}

	@Test
	void startFromBusinessDataByRequestAsync() throws InterruptedException {
		// nanoTime makes the business key distinct across runs, so the count of instances with
		// this key is 1 only if this start worked.
		String pk = "leave-async-" + System.nanoTime();
		// The data field is itself a JSON string, hence the escaped quotes; its id equals pk so
		// the business key and the record id match.
		String vo = "{\"flowKey\":\"leaveProcess\",\"pk\":\"" + pk + "\",\"data\":\"{\\\"id\\\":\\\"" + pk + "\\\",\\\"applicant\\\":\\\"alice\\\",\\\"days\\\":4}\"}";
		call("/bpm/inst/startFlowFromEditByRequestAsync", request("busDataStartVo", vo));
		runPipeline();
		assertThat(count("SELECT COUNT(*) FROM ibps_bpm_inst WHERE BIZ_KEY_ = ?", pk)).isEqualTo(1);
		// the same business data again: refused on the worker thread, recorded as failed
		call("/bpm/inst/startFlowFromListByRequestAsync", request("ids", pk, "formKey", "leaveForm", "defKey", "leaveProcess"));
		// The failed record's subject ends with pk, so LIKE '%pk' finds it without knowing the
		// rest of the subject.
		await(() -> count("SELECT COUNT(*) FROM ibps_bpm_exec_err WHERE SUBJECT_ LIKE ? AND STATUS_ = 'F'", "%" + pk) == 1);
		jdbc.update("DELETE FROM ibps_bpm_exec_err WHERE SUBJECT_ LIKE ?", "%" + pk);
	}

	@Test
	void aFailingRecordIsRetriedRecoveredAndReadAgain() throws InterruptedException {
		drain();
		long begin = System.currentTimeMillis();
		String taskId = startedTask();
		// A GET, since the body is null; the suspended instance makes the later agree fail.
		call("/bpm/task/suspendProcess?taskId=" + taskId, null);
		call("/bpm/task/agreeAsync", Map.of("taskId", taskId, "actionName", "agree", "opinion", "ok"));
		// The agree call is the only pending record since begin, so the first id is it.
		String bad = pending(new Date(begin)).get(0);
		runPipeline();
		// suspended: the run fails and goes back to pending, two minutes on
		await(() -> "P".equals(repository.get(bad).getStatus()) && repository.get(bad).getCreateTime().getTime() > begin + 60000);
		assertThat(repository.get(bad).getRepeatTimes()).isEqualTo(1);
		assertThat(repository.get(bad).getRetMsg()).isNotBlank();

		// left executing for an hour: recovered; pending for 40 minutes: read again
		jdbc.update("UPDATE ibps_bpm_exec_err SET STATUS_ = 'N', UPDATE_TIME_ = ? WHERE ID_ = ?", new Date(begin - 3600000), bad);
		// Records caught as stalled take the status and message given here, 'F' and "interrupted".
		new SyncTaskExecStatusExecution(30, bpmExecErr, "F", "interrupted").apply(null);
		assertThat(repository.get(bad).getStatus()).isEqualTo("F");
		assertThat(repository.get(bad).getRetMsg()).isEqualTo("interrupted");
		jdbc.update("UPDATE ibps_bpm_exec_err SET STATUS_ = 'P', CREATE_TIME_ = ? WHERE ID_ = ?", new Date(begin - 2400000), bad);
		new SyncTaskReadDiffExecution(100, 30, repository, bpmExecErr, manager, config, null, 1000).apply(null);
		// The record must turn up in some batch; drain also empties the queue for later tests.
		assertThat(drain()).flatMap(batch -> batch).extracting(BpmExecErrPo::getId).contains(bad);
		bpmExecErr.delete(bad);
	}

	@Test
	void batchesGoPerInstanceWithMergedTasksLast() throws InterruptedException {
		drain();
		// Unique per run: used as the subject of every record and as the prefix of instance and
		// task ids, so the filter below sees only these six.
		String marker = "group-" + System.nanoTime();
		// One second in the past so all six create times, up to past + 50 ms, lie before the
		// filter's cut-off of now.
		long past = System.currentTimeMillis() - 1000;
		for (String taskId : new String[] { marker + "m1", marker + "m2" }) {
			// Two real task rows of instance C at the same node UserTask2; the tasks of A and B
			// have no rows.
			jdbc.update("INSERT INTO ibps_bpm_task (ID_, NODE_ID_, PROC_INST_ID_) VALUES (?, 'UserTask2', ?)", taskId, marker + "C");
		}
		List<String> ids = new ArrayList<String>();
		// instance and task, in order of creation; C's two tasks are open at one node
		for (String instAndTask : new String[] { "Aa1", "Bb1", "Aa2", "Cm2", "Aa3", "Cm1" }) {
			// The first letter names the instance and the rest the task: "Cm2" gives instance
			// marker+"C" and task marker+"m2".
			String taskId = marker + instAndTask.substring(1);
			// ids.size() is the position 0 to 5, so create times step by 10 ms: Aa1 at past, Bb1
			// at past+10, up to Cm1 at past+50.
			ids.add(row(marker, marker + instAndTask.charAt(0), taskId, agree(taskId), new Date(past + ids.size() * 10)).getId());
		}
		DefaultQueryFilter filter = BpmTaskSyncUtil.createDefaultQueryFilter(100, repository, new Date());
		// Restricts the read to this test's subject, keeping other pending records out of the
		// batches.
		filter.addFilterWithRealValue("SUBJECT_", marker, marker, QueryOP.EQUAL, FieldRelation.AND);
		BpmTaskSyncUtil.readDatasPublicBounded(filter, 100, repository, manager, config, null, "test", null, new Date(), null, bpmExecErr);
		List<List<String>> batches = new ArrayList<List<String>>();
		drain().forEach(batch -> batches.add(batch.stream().map(BpmExecErrPo::getId).toList()));
		// Expected: A's three records in creation order, then B's single one, and last C's two, m2
		// before m1 as created.
		assertThat(batches).containsExactly(List.of(ids.get(0), ids.get(2), ids.get(4)), List.of(ids.get(1)), List.of(ids.get(3), ids.get(5)));
		bpmExecErr.deleteByIds(ids.toArray(new String[0]));
		jdbc.update("DELETE FROM ibps_bpm_task WHERE PROC_INST_ID_ = ?", marker + "C");
	}

	@Test
	void repeatsAreCountedUpToTheMaximum() throws InterruptedException {
		// A task id with no task row, unique per run, so executing the record cannot succeed.
		String taskId = "no-task-" + System.nanoTime();
		BpmExecErrPo po = row("repeats", null, taskId, agree(taskId), new Date());
		// Starts the record at two repeats, one below the limit of 3 passed to exec.
		jdbc.update("UPDATE ibps_bpm_exec_err SET REPEAT_TIMES_ = 2 WHERE ID_ = ?", po.getId());
		BpmAsyncUtil.exec(null, null, null, repository, null, null, null, null, null, List.of(po), true, 3);
		// Waits half a second before reading the record back.
		Thread.sleep(500);
		// The failed run raises the count to 3 and, at the limit, the status is FAILURE rather
		// than pending again.
		assertThat(repository.get(po.getId()).getRepeatTimes()).isEqualTo(3);
		assertThat(repository.get(po.getId()).getStatus()).isEqualTo(BpmnAsyncStatus.FAILURE.getValue());
		bpmExecErr.delete(po.getId());
	}
}
