/*
 * Drives the running service over HTTP through the task commands on instances of leaveProcess, and
 * checks each outcome both in the JSON answers and directly in the process tables. Every request
 * goes through exchange, which names the acting user in the X-Authorization-userid header. ok
 * sends a GET when it has no body and a POST otherwise, and it insists on the success state, while
 * get and post return refusals for checking. The tasks, task, node and status helpers read the
 * current tables, so each check sees the state left by the call before it.
 */
package com.lc.ibps.bpmn.provider;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.form.api.IBoInstanceService;

/** Task actions (and the exec-error retries) over HTTP on instances of {@code leaveProcess} (alice applies at UserTask1, bob approves at UserTask2), then their rules. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BpmTaskCmdHttpTest {

	@Autowired
	private TestRestTemplate http;

	@Autowired
	private JdbcTemplate jdbc;

	@Autowired
	private IBoInstanceService boInstanceService;

	@SuppressWarnings("unchecked")
	@Test
	void approve() {
		// The answer's variables carry both the instance id and the business key, and both are
		// read below.
		Map<String, Object> started = start();
		String inst = (String) started.get("proInstId");
		ok("alice", "/bpm/task/agree", action(task(inst), "agree"));
		// The action status is looked up by business key, not by instance id, and reflects alice's
		// agree on the instance.
		assertThat(get("alice", "/bpm/inst/getActionStatus?bizKey=" + started.get("bizKey")).get("data")).isEqualTo("agree");
		String approval = task(inst);
		// approval is now the UserTask2 task; carol is not its handler, so her agree is refused
		// with the permission state.
		assertThat(post("carol", "/bpm/task/agree", action(approval, "agree")).get("state")).isEqualTo(StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode());
		// Saving replaces the form data, changing days from 2 to 5, without completing the task;
		// the next two checks show that the same task is still first and that the stored business
		// object now holds days 5.
		ok("bob", "/bpm/task/save", Map.of("taskId", approval, "data", "{\"applicant\":\"alice\",\"days\":5}"));
		assertThat(task(inst)).isEqualTo(approval);
		assertThat(boInstanceService.getDataObject("table", (String) started.get("bizKey"), "leave", 1).getData().getData()).contains("\"days\":5");
		ok("bob", "/bpm/task/agree", action(approval, "agree"));
		// Once bob's approval ends the instance, its history row has status end and the running
		// table no longer has its row.
		assertThat(jdbc.queryForObject("SELECT STATUS_ FROM ibps_bpm_inst_his WHERE ID_ = ?", String.class, inst)).isEqualTo("end");
		assertThat(jdbc.queryForList("SELECT ID_ FROM ibps_bpm_inst WHERE ID_ = ?", inst)).isEmpty();
		// an ended instance is read from the history
		assertThat(((Map<String, Object>) get("alice", "/bpm/inst/get?id=" + inst).get("data")).get("status")).isEqualTo("end");
		List<Map<String, Object>> history = (List<Map<String, Object>>) ok("alice", "/bpm/inst/flowHistory", Map.of("instId", inst)).get("data");
		assertThat(history).extracting(h -> h.get("nodeId") + ":" + h.get("status")).contains("UserTask1:agree", "UserTask2:agree");

		String opposed = inst();
		// Opposing at the applicant's step still moves the instance on to UserTask2, with the
		// usual handled message.
		assertThat(ok("alice", "/bpm/task/oppose", action(task(opposed), "oppose")).get("message")).isEqualTo("Task handled");
		assertThat(node(opposed)).isEqualTo("UserTask2");

		String first = inst(), second = inst();
		// The batch forms take the task ids as one comma-separated string, here the UserTask1
		// tasks of two instances.
		ok("alice", "/bpm/task/agreeBatch", Map.of("taskIds", task(first) + "," + task(second), "actionName", "agree"));
		assertThat(node(first) + node(second)).isEqualTo("UserTask2UserTask2");
		// task(first) and task(second) are read again here, so they now name the UserTask2 tasks;
		// bob's opposition at that step ends both instances and leaves no open task.
		ok("bob", "/bpm/task/opposeBatch", Map.of("taskIds", task(first) + "," + task(second), "actionName", "oppose"));
		assertThat(tasks(first)).isEmpty();
		assertThat(tasks(second)).isEmpty();
		// A missing task on a synchronous action answers ERROR_BPMN_NO_TASK, while each Async
		// endpoint below answers the general ERROR_BPMN_TASK for the same id.
		assertThat(post("alice", "/bpm/task/agree", action("no-such-task", "agree")).get("state")).isEqualTo(StateEnum.ERROR_BPMN_NO_TASK.getCode());
		// The same agree body goes to every async endpoint; as labels a failing assertion with the
		// action name.
		for (String async : List.of("agree", "save", "oppose", "revoke", "abandon", "trigger", "reject", "rejectToStarter", "rejectToPrevious", "doEndProcess", "delegate", "circulate")) {
			assertThat(post("alice", "/bpm/task/" + async + "Async", action("no-such-task", "agree")).get("state")).as(async).isEqualTo(StateEnum.ERROR_BPMN_TASK.getCode());
		}
	}

	@Test
	void sendBack() {
		String inst = inst();
		// Each endpoint maps to the action name its body carries. Map.of has no fixed iteration
		// order, and that does not matter here, because every round starts at UserTask1 and must
		// end back there with alice as executor.
		Map<String, String> keys = Map.of("reject", "reject", "rejectToStarter", "reject_to_start", "rejectToPrevious", "reject_to_previous");
		for (Map.Entry<String, String> reject : keys.entrySet()) {
			ok("alice", "/bpm/task/agree", action(task(inst), "agree"));
			ok("bob", "/bpm/task/" + reject.getKey(), action(task(inst), reject.getValue()));
			assertThat(node(inst) + ":" + tasks(inst).get(0).get("EXECUTOR_")).as(reject.getKey()).isEqualTo("UserTask1:alice");
		}
		ok("alice", "/bpm/task/agree", action(task(inst), "agree"));
		// only the handler of the previous step takes it back
		assertThat(post("carol", "/bpm/task/revoke", action(task(inst), "revoke")).get("state")).isEqualTo(StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode());
		ok("alice", "/bpm/task/revoke", action(task(inst), "revoke"));
		assertThat(node(inst)).isEqualTo("UserTask1");
	}

	@Test
	void end() {
		// Seven endpoints end an instance. The query-string forms end with the task id parameter,
		// so the ids can be appended, and the rest take a JSON body.
		for (String form : List.of("abandon", "action/doEndProcess", "doEndProcess?taskId=", "doEndProcessForeach?taskId=", "doEndProcess/apply",
				"doEndProcessForeach/apply", "doEndProcessBatch")) {
			String inst = inst(), other = inst();
			// Only abandon and action/doEndProcess start with a, and they get one task id; the
			// others get the tasks of both instances, as in "t1,t2".
			String ids = form.startsWith("a") ? task(inst) : task(inst) + "," + task(other);
			// One body carries both taskId and taskIds so that it fits every endpoint; actionName
			// is abandon for abandon and end for the rest.
			Map<String, Object> body = Map.of("taskId", ids, "taskIds", ids, "actionName", "abandon".equals(form) ? "abandon" : "end", "endReason", "Cancelled");
			// A form containing ? gets the ids appended and a null body, so ok sends it as a GET.
			ok("alice", "/bpm/task/" + form + (form.contains("?") ? ids : ""), form.contains("?") ? null : body);
			assertThat(jdbc.queryForObject("SELECT STATUS_ FROM ibps_bpm_inst_his WHERE ID_ = ?", String.class, inst)).as(form).isEqualTo("manualend");
			// When both ids were sent, the other instance also ends and keeps no task; with one id
			// it keeps its single open task.
			assertThat(tasks(other)).as(form).hasSize(ids.contains(",") ? 0 : 1);
		}
		// the foreach forms go on past a failing task, and answer the failure
		for (String form : List.of("doEndProcessForeach?taskId=", "doEndProcessForeach/apply")) {
			// own is the open task of a fresh instance started by alice, used for the permission
			// refusal; inst's task is the valid id placed after the missing one.
			String inst = inst(), own = task(inst());
			// The answer carries NO_TASK for the missing first id, yet the next check shows that
			// the valid second task was still ended.
			assertThat(endForeach("alice", form, "no-such-task," + task(inst)).get("state")).as(form).isEqualTo(StateEnum.ERROR_BPMN_NO_TASK.getCode());
			assertThat(tasks(inst)).as(form).isEmpty();
			// bob is not the handler of alice's task, so ending it is refused with the permission
			// state.
			assertThat(endForeach("bob", form, own).get("state")).as(form).isEqualTo(StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode());
		}
	}

	/**
	 * Query-string forms are sent as a GET with the ids appended; the others are POSTed with
	 * taskIds and an end reason.
	 */
	private Map<String, Object> endForeach(String user, String form, String ids) {
		return form.contains("?") ? get(user, "/bpm/task/" + form + ids) : post(user, "/bpm/task/" + form, Map.of("taskIds", ids, "endReason", "Cancelled"));
	}

	@Test
	void handOn() {
		String inst = inst();
		ok("alice", "/bpm/task/agree", action(task(inst), "agree"));
		String approval = task(inst);
		// Delegating hands bob's UserTask2 task to the executorId named in taskChangePo.
		ok("bob", "/bpm/task/delegate", Map.of("taskId", approval, "actionName", "delegate", "taskChangePo", Map.of("executorId", "carol")));
		assertThat(tasks(inst).get(0).get("EXECUTOR_")).isEqualTo("carol");
		// updateExecutor takes a JSON list of task ids, and here it returns the delegated task to
		// bob.
		ok("carol", "/bpm/task/updateExecutor", List.of(approval));
		assertThat(tasks(inst).get(0).get("EXECUTOR_")).isEqualTo("bob");
		// ok gets a null body, so assignee is sent as a GET with query parameters, and it
		// reassigns the task to carol.
		ok("admin", "/bpm/task/assignee?taskId=" + approval + "&userId=carol", null);
		assertThat(tasks(inst).get(0).get("EXECUTOR_")).isEqualTo("carol");
		ok("carol", "/bpm/task/circulate", Map.of("taskId", approval, "actionName", "circulate", "userIds", "alice,bob"));
		// The circulation and the earlier delegation both leave rows in the approval table for
		// this instance.
		assertThat(jdbc.queryForList("SELECT STATUS_ FROM ibps_bpm_approval WHERE PROC_INST_ID_ = ?", String.class, inst)).contains("circulate", "delegate");
		ok("carol", "/bpm/task/doAddSignTask", Map.of("taskId", approval, "addSignTaskUserId", "bob", "messageType", "inner", "addReason", "Second opinion"));
		// Adding a signer gives the instance a second open task beside carol's.
		assertThat(tasks(inst)).hasSize(2);
		String sql = "SELECT COUNT(*) FROM ibps_bpm_task WHERE PROC_DEF_KEY_ = 'noticeProcess' AND EXECUTOR_ = 'carol'";
		// The count of carol's noticeProcess tasks is taken before the trigger, so the check after
		// it can expect exactly one more, whatever earlier runs left behind.
		int notices = jdbc.queryForObject(sql, Integer.class);
		ok("carol", "/bpm/task/trigger", Map.of("taskId", approval, "actionName", "trigger", "actionAlias", "agree"));
		assertThat(jdbc.queryForObject(sql, Integer.class)).isEqualTo(notices + 1);
	}

	@Test
	void lock() {
		String inst = inst();
		ok("alice", "/bpm/task/agree", action(task(inst), "agree"));
		String approval = task(inst);
		// lock and unlock go out as GETs because ok passes no body.
		ok("bob", "/bpm/task/lock?taskId=" + approval, null);
		Map<String, Object> refused = get("admin", "/bpm/task/lock?taskId=" + approval);
		assertThat(refused.get("state")).isEqualTo(StateEnum.ERROR_BPMN_TASK.getCode());
		// The refusal carries the general task error, not the locked-task state, and its cause
		// text must contain Bob.
		assertThat((String) refused.get("cause")).contains("Bob");
		// the lock rule: nobody else acts on a locked task
		assertThat(post("admin", "/bpm/task/agree", action(approval, "agree")).get("state")).isEqualTo(StateEnum.ERROR_BPMN_LOCKED_TASK.getCode());
		ok("bob", "/bpm/task/unlock?taskId=" + approval, null);
		// Unlocking clears LOCK_USER_, after which admin's agree on the same task succeeds.
		assertThat(tasks(inst).get(0).get("LOCK_USER_")).isNull();
		ok("admin", "/bpm/task/agree", action(approval, "agree"));
		assertThat(get("bob", "/bpm/task/lock?taskId=no-such-task").get("state")).isEqualTo(StateEnum.ERROR_BPMN_TASK.getCode());
	}

	@Test
	void suspendAndRecover() {
		String inst = inst(), other = inst();
		String task = task(inst), ids = task + "," + task(other);
		// Each row pairs a suspend endpoint with its recover counterpart; the query-string pairs
		// use GET, and the others POST the body built below.
		String[][] steps = { { "/bpm/task/suspendProcess?taskId=" + task, "/bpm/task/recoverProcess?taskId=" + task },
				{ "/bpm/task/suspend", "/bpm/task/recover" }, { "/bpm/task/suspendBatch", "/bpm/task/recoverBatch" },
				{ "/bpm/task/batchSuspendProcess?taskIds=" + ids, "/bpm/task/batchRecoverProcess?taskIds=" + ids } };
		for (String[] step : steps) {
			// The body carries taskId, taskIds and actionName together so that it suits both the
			// single and the batch endpoints; the batch forms also reach the other instance
			// through ids.
			ok("alice", step[0], step[0].contains("?") ? null : Map.of("taskId", task, "taskIds", ids, "actionName", "suspend"));
			assertThat(status(inst)).as(step[0]).isEqualTo("suspend");
			// the suspended refusal
			assertThat(post("alice", "/bpm/task/agree", action(task, "agree")).get("state")).isEqualTo(StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode());
			ok("alice", step[1], step[1].contains("?") ? null : Map.of("taskId", task, "taskIds", ids, "actionName", "recover"));
			assertThat(status(inst)).as(step[1]).isEqualTo("running");
		}
		assertThat(status(other)).isEqualTo("running");
		// Only the batch forms touch other, and its approval rows must still show both a suspend
		// and a recover.
		assertThat(jdbc.queryForList("SELECT STATUS_ FROM ibps_bpm_approval WHERE PROC_INST_ID_ = ?", String.class, other)).contains("suspend", "recover");
	}

	@Test
	void asyncFailureIsRecordedAndRetried() throws InterruptedException {
		String inst = inst(), task = task(inst);
		// The async suspend answers success before it takes effect, so the test waits until the
		// status changes.
		ok("alice", "/bpm/task/suspendProcessAsync?taskId=" + task, null);
		await(() -> "suspend".equals(status(inst)));
		// agreeAsync also answers success; its failure against the suspended instance shows only
		// as an ibps_bpm_exec_err row with action finishTask and status F.
		ok("alice", "/bpm/task/agreeAsync", action(task, "agree"));
		String sql = "SELECT ID_ FROM ibps_bpm_exec_err WHERE TASK_ID_ = ? AND ACTION_TYPE_ = 'finishTask' AND STATUS_ = 'F'";
		await(() -> jdbc.queryForList(sql, String.class, task).size() == 1);
		String id = jdbc.queryForObject(sql, String.class, task);
		assertThat((String) ((Map<?, ?>) get("alice", "/bpm/execErr/get?id=" + id).get("data")).get("retMsg")).isNotBlank();

		// still suspended: the retry fails, counts a repeat and keeps the cause
		ok("alice", "/bpm/execErr/retryExec?id=" + id, null);
		// REPEAT_TIMES_ goes from 0 to 1 because the retry runs while the instance is still
		// suspended.
		assertThat(jdbc.queryForObject("SELECT REPEAT_TIMES_ FROM ibps_bpm_exec_err WHERE ID_ = ?", Integer.class, id)).isEqualTo(1);
		ok("alice", "/bpm/task/recoverProcessAsync?taskId=" + task, null);
		await(() -> "running".equals(status(inst)));
		ok("alice", "/bpm/execErr/retryExecAsync?ids=" + id, null);
		// The async retry must both remove the error record and complete the task, which moves the
		// instance to UserTask2.
		await(() -> jdbc.queryForList("SELECT ID_ FROM ibps_bpm_exec_err WHERE ID_ = ?", id).isEmpty() && "UserTask2".equals(node(inst)));
		// An empty ids list only has to produce some message; its state is not checked.
		assertThat(get("alice", "/bpm/execErr/retryExecAsync?ids=").get("message")).isNotNull();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 100 times with 100 ms sleeps, about 10 seconds, and stops as soon as the
		// condition holds.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		// The condition is checked once more, so a timeout fails the test instead of passing
		// silently.
		assertThat(done.getAsBoolean()).isTrue();
	}

	/** Starts an instance as alice; the answer's variables. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> start() {
		// The parameters list names the definition key leaveProcess and the start form data, in
		// which alice asks for 2 days.
		Map<String, Object> body = Map.of("parameters", List.of(Map.of("key", "defKey", "value", "leaveProcess"),
				Map.of("key", "data", "value", Map.of("applicant", "alice", "days", 2))));
		return (Map<String, Object>) ok("alice", "/bpm/inst/start", body).get("variables");
	}

	private String inst() {
		return (String) start().get("proInstId");
	}

	private static Map<String, Object> action(String taskId, String actionName) {
		return Map.of("taskId", taskId, "actionName", actionName);
	}

	private List<Map<String, Object>> tasks(String inst) {
		// Rows are ordered by creation time, so get(0) in the helpers below is the oldest open
		// task of the instance.
		return jdbc.queryForList("SELECT ID_, NODE_ID_, EXECUTOR_, LOCK_USER_ FROM ibps_bpm_task WHERE PROC_INST_ID_ = ? ORDER BY CREATE_TIME_", inst);
	}

	private String task(String inst) {
		// Throws IndexOutOfBoundsException when the instance has no open task.
		return tasks(inst).get(0).get("ID_").toString();
	}

	private String node(String inst) {
		return tasks(inst).get(0).get("NODE_ID_").toString();
	}

	private String status(String inst) {
		return jdbc.queryForObject("SELECT STATUS_ FROM ibps_bpm_inst WHERE ID_ = ?", String.class, inst);
	}

	private Map<String, Object> ok(String user, String url, Object body) {
		Map<String, Object> result = body == null ? get(user, url) : post(user, url, body);
		// The description names the URL and the whole answer, so a failure shows the refusal state
		// and its message.
		assertThat(result.get("state")).as("%s %s", url, result).isEqualTo(StateEnum.SUCCESS.getCode());
		return result;
	}

	private Map<String, Object> get(String user, String url) {
		return exchange(HttpMethod.GET, user, url, null);
	}

	private Map<String, Object> post(String user, String url, Object body) {
		return exchange(HttpMethod.POST, user, url, body);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> exchange(HttpMethod method, String user, String url, Object body) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Authorization-userid", user);
		headers.setContentType(MediaType.APPLICATION_JSON);
		// The HTTP status is not checked; only the body, parsed as a raw Map of JSON values, is
		// returned.
		return http.exchange(url, method, new HttpEntity<Object>(body, headers), Map.class).getBody();
	}
}
