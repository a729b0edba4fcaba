/*
 * Exercises the exec-error records and the user data handover kinds and runs over HTTP, checking
 * both the JSON answers and the tables they write. Every request carries the admin user header and
 * a JSON content type. postEntity and getEntity return the raw response for refusal checks, while
 * post and get also require a 2xx status. Paged queries go through query, and rows unwraps the
 * list from the answer. Keys are made unique with System.nanoTime, and the handover kind and
 * execute tests delete what they create in finally blocks.
 */
package com.lc.ibps.bpmn.provider;

import static org.assertj.core.api.Assertions.assertThat;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.api.base.constants.StateEnum;

/** The exec-error records and the user data handover over HTTP. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExecErrAndHandoverHttpTest {

	/**
	 * Every request here acts as admin, and the createBy checks below rely on that.
	 */
	private static final String USER_HEADER = "X-Authorization-userid";

	@Autowired
	private TestRestTemplate http;

	@Autowired
	private JdbcTemplate jdbc;

	private HttpHeaders headers() {
		HttpHeaders headers = new HttpHeaders();
		headers.set(USER_HEADER, "admin");
		headers.setContentType(MediaType.APPLICATION_JSON);
		return headers;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ResponseEntity<Map<String, Object>> postEntity(String url, Object body) {
		ResponseEntity response = http.exchange(url, HttpMethod.POST, new HttpEntity<Object>(body, headers()), Map.class);
		return response;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ResponseEntity<Map<String, Object>> getEntity(String url, Object... uriVariables) {
		// uriVariables fill the {id} and {sql} placeholders, so values such as SQL text are
		// encoded by the template instead of being concatenated into the URL.
		ResponseEntity response = http.exchange(url, HttpMethod.GET, new HttpEntity<Object>(headers()), Map.class, uriVariables);
		return response;
	}

	private Map<String, Object> post(String url, Object body) {
		ResponseEntity<Map<String, Object>> response = postEntity(url, body);
		assertThat(response.getStatusCode().is2xxSuccessful()).as("HTTP status of " + url).isTrue();
		return response.getBody();
	}

	private Map<String, Object> get(String url, Object... uriVariables) {
		ResponseEntity<Map<String, Object>> response = getEntity(url, uriVariables);
		assertThat(response.getStatusCode().is2xxSuccessful()).as("HTTP status of " + url).isTrue();
		return response.getBody();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> data(Map<String, Object> result) {
		// The cast is unchecked and throws ClassCastException if data is not a JSON object.
		return (Map<String, Object>) result.get("data");
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> rows(Map<String, Object> pageResult) {
		// Page answers nest their rows as data.dataResult.
		return (List<Map<String, Object>>) data(pageResult).get("dataResult");
	}

	/** A refusal thrown past the provider: an error status, or a result carrying the refusal's state. */
	private static void assertRefused(ResponseEntity<Map<String, Object>> response, StateEnum state) {
		// A refusal may come back either as a 2xx answer whose state carries the refusal code or
		// as an HTTP error status. Both are accepted, and in the error case the body is not
		// examined.
		if (response.getStatusCode().is2xxSuccessful()) {
			assertThat(response.getBody()).isNotNull();
			assertThat(response.getBody().get("state")).isEqualTo(state.getCode());
		} else {
			assertThat(response.getStatusCode().isError()).isTrue();
		}
	}

	private static Map<String, Object> query(String key, Object value) {
		Map<String, Object> request = new LinkedHashMap<String, Object>();
		// One filter parameter, whose value is a single value or a list, plus the first page of up
		// to 10 rows.
		request.put("parameters", List.of(Map.of("key", key, "value", value)));
		request.put("requestPage", Map.of("pageNo", 1, "limit", 10));
		return request;
	}

	@Test
	void execErrorRecordsAreSavedListedReadAndRemovedWithTheirCommands() {
		// nanoTime makes the subject unique, so the SUBJECT_ query must find exactly this one
		// record.
		String subject = "Exec error " + System.nanoTime();
		Map<String, Object> record = new LinkedHashMap<String, Object>();
		record.put("errType", "task");
		record.put("actionType", "finishTask");
		record.put("procDefId", "leaveProcess-def-1");
		// The instance and task ids are derived from the subject's hash, so they stand for no real
		// instance; only the record itself is under test.
		record.put("proInstId", "inst-" + subject.hashCode());
		record.put("taskId", "task-" + subject.hashCode());
		record.put("subject", subject);
		record.put("status", "F");
		record.put("retCode", StateEnum.ERROR.getCode());
		record.put("retMsg", "java.lang.IllegalStateException: boom");
		Map<String, Object> saved = post("/bpm/execErr/save", record);
		assertThat(saved.get("state")).isEqualTo(StateEnum.SUCCESS.getCode());

		Map<String, Object> page = post("/bpm/execErr/query", query("SUBJECT_", subject));
		assertThat(page.get("state")).isEqualTo(StateEnum.SUCCESS.getCode());
		List<Map<String, Object>> rows = rows(page);
		assertThat(rows).hasSize(1);
		Map<String, Object> row = rows.get(0);
		assertThat(row.get("actionType")).isEqualTo("finishTask");
		assertThat(row.get("status")).isEqualTo("F");
		assertThat(row.get("retCode")).isEqualTo(StateEnum.ERROR.getCode());
		// A freshly saved record starts with repeatTimes 0, and createBy comes from the admin
		// header, not from the body.
		assertThat(row.get("repeatTimes")).isEqualTo(0);
		assertThat(row.get("createBy")).isEqualTo("admin");
		assertThat(row.get("createTime")).isNotNull();
		String id = (String) row.get("id");

		Map<String, Object> one = get("/bpm/execErr/get?id={id}", id);
		assertThat(data(one).get("subject")).isEqualTo(subject);
		assertThat(data(one).get("proInstId")).isEqualTo(record.get("proInstId"));

		// the start form of the record's process definition comes from the instance service
		Map<String, Object> formData = get("/bpm/execErr/getBpmExecErrFormData?execErrId={id}", id);
		assertThat(formData.get("state")).isEqualTo(StateEnum.SUCCESS.getCode());
		assertThat(formData.get("data")).isNotNull();
		// An unknown record id is answered with the ERROR state inside a 2xx response, since get
		// requires a 2xx status.
		Map<String, Object> noRecord = get("/bpm/execErr/getBpmExecErrFormData?execErrId={id}", "no-such-record");
		assertThat(noRecord.get("state")).isEqualTo(StateEnum.ERROR.getCode());

		// the command stored with the record goes with it
		jdbc.update("INSERT INTO ibps_bpm_exec_params (ID_, PARAMS_, CREATE_TIME_) VALUES (?, ?, ?)", id,
				"{\"taskId\":\"" + record.get("taskId") + "\",\"actionName\":\"agree\"}", new Timestamp(System.currentTimeMillis()));
		Map<String, Object> removed = get("/bpm/execErr/remove?ids={id}", id);
		assertThat(removed.get("state")).isEqualTo(StateEnum.SUCCESS.getCode());
		// After removal, get still succeeds, but its data is null.
		assertThat(get("/bpm/execErr/get?id={id}", id).get("data")).isNull();
		assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM ibps_bpm_exec_params WHERE ID_ = ?", Integer.class, id)).isZero();
	}

	@Test
	void handoverKindsAreSavedListedEnabledParsedAndRemovedButBuiltInOnesStay() {
		// The type is unique, so the TYPE_ query sees only this kind and the finally block deletes
		// only this kind.
		String type = "ho" + System.nanoTime();
		Map<String, Object> kind = new LinkedHashMap<String, Object>();
		kind.put("type", type);
		kind.put("typeName", "Tasks by SQL " + type);
		// The select and update statements use the named parameters :handoverId and :recipientId.
		// The kind is saved disabled and is only stored and read here, never run.
		kind.put("selectSql", "SELECT ID_, SUBJECT_ AS subject FROM ibps_bpm_task WHERE EXECUTOR_ = :handoverId");
		kind.put("selectField", "subject");
		kind.put("updateSql", "UPDATE ibps_bpm_task SET EXECUTOR_ = :recipientId WHERE EXECUTOR_ = :handoverId");
		kind.put("isEnabled", "N");
		kind.put("sn", 99);
		assertThat(post("/bpm/userDataHandover/save", kind).get("state")).isEqualTo(StateEnum.SUCCESS.getCode());
		try {
			// The kind row is deleted by TYPE_ in finally, even if an assertion fails before the
			// remove endpoint runs.
			Map<String, Object> page = post("/bpm/userDataHandover/query", query("TYPE_", type));
			assertThat(page.get("state")).isEqualTo(StateEnum.SUCCESS.getCode());
			List<Map<String, Object>> rows = rows(page);
			assertThat(rows).hasSize(1);
			String id = (String) rows.get(0).get("id");
			assertThat(rows.get(0).get("isEnabled")).isEqualTo("N");
			assertThat(rows.get(0).get("createBy")).isEqualTo("admin");

			Map<String, Object> one = get("/bpm/userDataHandover/get?id={id}", id);
			assertThat(data(one).get("typeName")).isEqualTo("Tasks by SQL " + type);
			assertThat(data(one).get("selectField")).isEqualTo("subject");

			// setEnable sets isEnabled, and its message starts with Enabled or Disabled to match;
			// each change is confirmed by reading the kind again.
			Map<String, Object> enabled = get("/bpm/userDataHandover/setEnable?id={id}&isEnabled=Y", id);
			assertThat(enabled.get("state")).isEqualTo(StateEnum.SUCCESS.getCode());
			assertThat((String) enabled.get("message")).startsWith("Enabled");
			assertThat(data(get("/bpm/userDataHandover/get?id={id}", id)).get("isEnabled")).isEqualTo("Y");
			Map<String, Object> disabled = get("/bpm/userDataHandover/setEnable?id={id}&isEnabled=N", id);
			assertThat((String) disabled.get("message")).startsWith("Disabled");
			assertThat(data(get("/bpm/userDataHandover/get?id={id}", id)).get("isEnabled")).isEqualTo("N");

			// The parser returns the name each selected column ends up with, in select order:
			// t.ID_ gives ID_, t.SUBJECT_ AS subject gives subject, COUNT(*) total gives total,
			// and `t`.`NAME_` gives NAME_.
			Map<String, Object> fields = get("/bpm/userDataHandover/parsingSelectField?sqlString={sql}",
					"SELECT t.ID_, t.SUBJECT_ AS subject, COUNT(*) total, `t`.`NAME_` FROM ibps_bpm_task t GROUP BY t.ID_");
			assertThat(fields.get("state")).isEqualTo(StateEnum.SUCCESS.getCode());
			assertThat(fields.get("data")).isEqualTo(List.of("ID_", "subject", "total", "NAME_"));
			Map<String, Object> notSelect = get("/bpm/userDataHandover/parsingSelectField?sqlString={sql}", "DELETE FROM ibps_bpm_task");
			// A statement that is not a SELECT is refused with the user data handover state.
			assertThat(notSelect.get("state")).isEqualTo(StateEnum.ERROR_BPMN_USER_DATA_HANDOVER.getCode());

			// the built-in kinds come with the service and cannot be removed
			List<Map<String, Object>> builtIn = rows(post("/bpm/userDataHandover/query", query("TYPE_", List.of("task", "define"))));
			assertThat(builtIn).extracting(r -> r.get("type")).containsExactlyInAnyOrder("task", "define");
			// handover-task is the id of a built-in kind. Removing it is refused with the
			// not-editable state, and the kind is still readable afterwards.
			assertRefused(getEntity("/bpm/userDataHandover/remove?ids={id}", "handover-task"), StateEnum.ERROR_BPMN_USER_DATA_HANDOVER_TYPE_NOT_EDITABLE);
			assertThat(get("/bpm/userDataHandover/get?id={id}", "handover-task").get("data")).isNotNull();

			assertThat(get("/bpm/userDataHandover/remove?ids={id}", id).get("state")).isEqualTo(StateEnum.SUCCESS.getCode());
			assertThat(get("/bpm/userDataHandover/get?id={id}", id).get("data")).isNull();
		} finally {
			jdbc.update("DELETE FROM ibps_bpm_user_data_handover WHERE TYPE_ = ?", type);
		}
	}

	@Test
	void executeHandsTheUsersOpenTasksToTheRecipientAndLogsIt() throws InterruptedException {
		// All ids share one nanoTime suffix, so the log query and the cleanup find only this run's
		// rows.
		long n = System.nanoTime();
		String from = "ho-from-" + n;
		String to = "ho-to-" + n;
		String other = "ho-other-" + n;
		String instId = "ho-inst-" + n;
		String handled = "ho-task-a-" + n;
		String candidate = "ho-task-b-" + n;
		String notMine = "ho-task-c-" + n;
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The instance and its tasks are inserted straight into the tables, so the handover sees
		// exactly three tasks with known owners.
		jdbc.update("INSERT INTO ibps_bpm_inst (ID_, SUBJECT_, PROC_DEF_ID_, PROC_DEF_KEY_, STATUS_, CREATE_BY_, CREATE_TIME_) VALUES (?, ?, ?, ?, ?, ?, ?)",
				instId, "Handover " + n, "leaveProcess-def-1", "leaveProcess", "running", from, now);
		String insertTask = "INSERT INTO ibps_bpm_task (ID_, NAME_, NODE_ID_, PROC_INST_ID_, PROC_DEF_ID_, PROC_DEF_KEY_, SUBJECT_, OWNER_ID_, EXECUTOR_,"
				+ " CREATE_TIME_, SUSPEND_STATE_) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1)";
		// handled names from as both owner and executor; candidate names nobody and reaches from
		// only through the assignment row below; notMine belongs to other and must be left alone.
		jdbc.update(insertTask, handled, "Apply", "UserTask1", instId, "leaveProcess-def-1", "leaveProcess", "Handled " + n, from, from, now);
		jdbc.update(insertTask, candidate, "Approve", "UserTask2", instId, "leaveProcess-def-1", "leaveProcess", "Candidate " + n, null, null, now);
		jdbc.update(insertTask, notMine, "Approve", "UserTask2", instId, "leaveProcess-def-1", "leaveProcess", "Other " + n, other, other, now);
		jdbc.update("INSERT INTO ibps_bpm_task_assign (ID_, TASK_ID_, PROC_INST_ID_, TYPE_, EXECUTOR_) VALUES (?, ?, ?, 'user', ?)",
				"ho-assign-" + n, candidate, instId, from);
		try {
			Map<String, Object> vo = new LinkedHashMap<String, Object>();
			vo.put("handoverId", from);
			vo.put("handoverType", "employee");
			vo.put("recipientId", to);
			vo.put("recipientType", "employee");
			vo.put("messageTypes", "inner");
			vo.put("handoverScope", "handover-task");
			// The answer only confirms that the handover was started; its work runs in the
			// background.
			Map<String, Object> started = post("/bpm/userDataHandover/execute", vo);
			assertThat(started.get("state")).isEqualTo(StateEnum.SUCCESS.getCode());

			// the handover runs in the background: wait for its log row
			List<Map<String, Object>> logs = List.of();
			// Polls up to 100 times at 200 ms, about 20 seconds, until a log row for from appears.
			for (int i = 0; i < 100 && logs.isEmpty(); i++) {
				Thread.sleep(200);
				Map<String, Object> page = post("/bpm/userDataHandover/queryLog", query("HANDOVER_ID_", from));
				assertThat(page.get("state")).isEqualTo(StateEnum.SUCCESS.getCode());
				logs = rows(page);
			}
			assertThat(logs).hasSize(1);
			Map<String, Object> log = logs.get(0);
			assertThat(log.get("recipientId")).isEqualTo(to);
			assertThat(log.get("status")).isEqualTo("success");
			assertThat(log.get("types")).isEqualTo("task");
			// total 2 counts handled and candidate; notMine is not moved, and its subject must not
			// appear in the log content.
			assertThat(log.get("total")).isEqualTo(2);
			assertThat(log.get("messageTypes")).isEqualTo("inner");
			assertThat(log.get("createBy")).isEqualTo("admin");
			assertThat((String) log.get("content")).contains("Handled " + n, "Candidate " + n).doesNotContain("Other " + n);

			assertThat(jdbc.queryForObject("SELECT EXECUTOR_ FROM ibps_bpm_task WHERE ID_ = ?", String.class, handled)).isEqualTo(to);
			assertThat(jdbc.queryForObject("SELECT OWNER_ID_ FROM ibps_bpm_task WHERE ID_ = ?", String.class, handled)).isEqualTo(to);
			// For the candidate task, the assignment row moves to the recipient and leaves exactly
			// one executor.
			assertThat(jdbc.queryForList("SELECT EXECUTOR_ FROM ibps_bpm_task_assign WHERE TASK_ID_ = ?", String.class, candidate)).containsExactly(to);
			assertThat(jdbc.queryForObject("SELECT EXECUTOR_ FROM ibps_bpm_task WHERE ID_ = ?", String.class, notMine)).isEqualTo(other);
			// No task row may still name from as executor or owner.
			assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM ibps_bpm_task WHERE EXECUTOR_ = ? OR OWNER_ID_ = ?", Integer.class, from, from)).isZero();
		} finally {
			// Assignment and task rows are removed before the instance row, and the log row is
			// removed by handover id.
			jdbc.update("DELETE FROM ibps_bpm_task_assign WHERE PROC_INST_ID_ = ?", instId);
			jdbc.update("DELETE FROM ibps_bpm_task WHERE PROC_INST_ID_ = ?", instId);
			jdbc.update("DELETE FROM ibps_bpm_inst WHERE ID_ = ?", instId);
			jdbc.update("DELETE FROM ibps_bpm_user_data_handover_log WHERE HANDOVER_ID_ = ?", from);
		}
	}

	@Test
	void aHandoverToOneselfIsRefused() {
		String user = "ho-self-" + System.nanoTime();
		Map<String, Object> vo = new LinkedHashMap<String, Object>();
		vo.put("handoverId", user);
		vo.put("recipientId", user);
		vo.put("handoverScope", "handover-task");
		// handoverId equals recipientId, so execute is refused with ERROR_BPMN_USER_NOT_EQUAL, and
		// the next check shows that no log row was written.
		assertRefused(postEntity("/bpm/userDataHandover/execute", vo), StateEnum.ERROR_BPMN_USER_NOT_EQUAL);
		assertThat(rows(post("/bpm/userDataHandover/queryLog", query("HANDOVER_ID_", user)))).isEmpty();
	}
}
