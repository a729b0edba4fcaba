package com.lc.ibps.office;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

import com.jd.platform.async.executor.Async;
import com.jd.platform.async.wrapper.WorkerWrapper;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.jd.entity.DashboardEntity;
import com.lc.ibps.office.jd.worker.DashboardWorker;
import com.lc.ibps.office.provider.BpmInitiatedProvider;
import com.lc.ibps.office.runner.CompletedFunction;

/**
 * GET /office/bpmInitiated/dashboard: each user's six boxes through the Function forms (the default)
 * and through the Runner forms, boxes that run out of time, a failing box, and a request without a user.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BpmInitiatedProviderTest {

	private static final String[] TABLES = { "ibps_bpm_inst", "ibps_bpm_inst_his", "ibps_bpm_approval", "ibps_bpm_define" };

	/** Prefix of the ids of this test's rows. */
	private final String p = "dash" + System.nanoTime() + "-";
	private int seq;

	@Autowired
	private TestRestTemplate http;
	@Autowired
	private JdbcTemplate jdbc;
	@Autowired
	private BpmInitiatedProvider provider;

	@AfterEach
	void removeRows() {
		for (String table : TABLES) {
			jdbc.update("DELETE FROM " + table + " WHERE ID_ LIKE ?", p + "%");
		}
	}

	@Test
	void theFunctionFormsFillEachUsersBoxes() {
		fillsEachUsersBoxes(http);

		Map<?, ?> noUser = http.getForObject("/office/bpmInitiated/dashboard", Map.class);
		assertThat(noUser.get("state")).isEqualTo(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode());
		assertThat(noUser.get("data")).isNull();
	}

	/**
	 * A box whose work fails says why. Over HTTP no box fails (the endpoint refuses a request without a user before
	 * any box runs, and the queries take only bound values), so the Function form runs here on a box without one.
	 */
	@Test
	void aFailingBoxCarriesTheReason() {
		Infobox box = new Infobox("myCompleted", null);
		DashboardWorker worker = new DashboardWorker();
		ExecutorService pool = Executors.newSingleThreadExecutor();
		try {
			Async.beginWork(10000, pool, List.of(new WorkerWrapper<DashboardEntity, Void>("myCompleted", worker, new DashboardEntity(new CompletedFunction(provider), box), worker)));
		} finally {
			pool.shutdownNow();
		}
		assertThat(box.getMessage()).isEqualTo(String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(), "user"));
	}

	@Nested
	@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "bpm.desktop.logic.switch.open=false")
	class RunnerForms {

		@Autowired
		private TestRestTemplate runners;

		@Test
		void fillEachUsersBoxes() {
			fillsEachUsersBoxes(runners);
		}
	}

	/** No time for the boxes: the executor starts none of the Runner forms. */
	@Nested
	@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = { "bpm.desktop.logic.switch.open=false", "bpm.desktop.timeout=0" })
	class NoTime {

		@Autowired
		private TestRestTemplate late;

		@Test
		void everyBoxSaysItTimedOut() {
			assertThat(dashboard(late, "alice")).hasSize(6).allSatisfy(box -> {
				assertThat(box.get("message")).isEqualTo("Timeout");
				assertThat(box.get("count")).isEqualTo(0);
			});
		}
	}

	/**
	 * alice started e1 (the start is no task) and handled two of its tasks, bob one: e1 ended; in r1 alice delegated
	 * her task, has another one open and bob was sent a copy; alice keeps a draft; one of three definitions is
	 * deployed as the main version. Each user's boxes count his rows only.
	 */
	private void fillsEachUsersBoxes(TestRestTemplate http) {
		Map<String, Integer> aliceBefore = counts(http, "alice");
		Map<String, Integer> bobBefore = counts(http, "bob");
		ended("e1", "alice");
		approval("e1", "alice", "start", false);
		approval("e1", "alice", "agree", true);
		approval("e1", "alice", "reject", true);
		approval("e1", "bob", "agree", true);
		inst("r1", "alice", "running");
		approval("r1", "alice", "delegate", true);
		approval("r1", "alice", "pending", true);
		approval("r1", "bob", "circulate", true);
		inst("d1", "alice", "draft");
		define("main", "deploy", "Y");
		define("old", "deploy", "N");
		define("undeployed", "draft", "Y");

		Map<String, Integer> alice = counts(http, "alice");
		assertThat(alice).containsOnlyKeys("myCompleted", "completedMatters", "delegateMatters", "myDrafts", "handledTasks", "newProcess");
		assertThat(increase(aliceBefore, alice)).containsExactly(1, 1, 1, 1, 2, 1);
		assertThat(increase(bobBefore, counts(http, "bob"))).containsExactly(0, 1, 0, 0, 1, 1);
	}

	/** The count of each box the dashboard shows the user, in order; every box must be filled. */
	private static Map<String, Integer> counts(TestRestTemplate http, String userId) {
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (Map<String, Object> box : dashboard(http, userId)) {
			assertThat(box.get("message")).isNull();
			counts.put((String) box.get("alias"), (Integer) box.get("count"));
		}
		return counts;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> dashboard(TestRestTemplate http, String userId) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Authorization-userid", userId);
		Map<String, Object> result = http.exchange("/office/bpmInitiated/dashboard", HttpMethod.GET, new HttpEntity<Void>(headers), Map.class).getBody();
		assertThat(result.get("state")).isEqualTo(StateEnum.SUCCESS.getCode());
		return (List<Map<String, Object>>) result.get("data");
	}

	private static List<Integer> increase(Map<String, Integer> before, Map<String, Integer> after) {
		return after.entrySet().stream().map(e -> e.getValue() - before.get(e.getKey())).toList();
	}

	private void ended(String id, String starter) {
		jdbc.update("INSERT INTO ibps_bpm_inst_his (ID_, SUBJECT_, PROC_DEF_ID_, PROC_DEF_KEY_, STATUS_, CREATE_BY_, CREATE_TIME_, END_TIME_)"
				+ " VALUES (?, ?, 'leaveProcess-def-1', 'leaveProcess', 'end', ?, NOW(), NOW())", p + id, "Subject " + p + id, starter);
	}

	private void inst(String id, String starter, String status) {
		jdbc.update("INSERT INTO ibps_bpm_inst (ID_, SUBJECT_, PROC_DEF_ID_, PROC_DEF_KEY_, STATUS_, CREATE_BY_, CREATE_TIME_)"
				+ " VALUES (?, ?, 'leaveProcess-def-1', 'leaveProcess', ?, ?, NOW())", p + id, "Subject " + p + id, status, starter);
	}

	private void approval(String instId, String auditor, String status, boolean task) {
		jdbc.update("INSERT INTO ibps_bpm_approval (ID_, PROC_DEF_ID_, PROC_INST_ID_, TASK_ID_, TASK_NAME_, AUDITOR_, STATUS_, CREATE_TIME_, COMPLETE_TIME_)"
				+ " VALUES (?, 'leaveProcess-def-1', ?, ?, 'Approve', ?, ?, NOW(), NOW())", p + "a" + (++seq), p + instId, task ? p + "t" + seq : null, auditor, status);
	}

	private void define(String id, String status, String main) {
		jdbc.update("INSERT INTO ibps_bpm_define (ID_, NAME_, DEF_KEY_, STATUS_, IS_MAIN_) VALUES (?, ?, ?, ?, ?)",
				p + id, "Dashboard " + id, p + id, status, main);
	}
}
