package com.lc.ibps.office;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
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
import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.jd.entity.DashboardEntity;
import com.lc.ibps.office.jd.worker.DashboardWorker;
import com.lc.ibps.office.provider.BpmInitiatedProvider;
import com.lc.ibps.office.runner.CompletedFunction;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/** Job 19, the dashboard boxes: over HTTP, then the rows each box counts and the timeout and failure paths. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BpmInitiatedProviderTest {

	private static final String[] TABLES = { "ibps_bpm_inst", "ibps_bpm_inst_his", "ibps_bpm_approval", "ibps_bpm_define" };

	/** Prefix of the ids of this test's rows (and of its users for the direct calls). */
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
	void dashboardShowsEachUserTheSixBoxesOfWhatHeDid() {
		Map<String, Integer> aliceBefore = counts("alice");
		Map<String, Integer> bobBefore = counts("bob");
		// alice started e1 and applied, bob approved: e1 ended; alice delegated her task in r1 to bob; she keeps a draft
		ended("e1", "alice");
		approval("e1", "alice", "agree");
		approval("e1", "bob", "agree");
		inst("r1", "alice", "running");
		approval("r1", "alice", "delegate");
		inst("d1", "alice", "draft");
		define("def", "deploy", "Y");

		Map<String, Integer> alice = counts("alice");
		assertThat(alice).containsOnlyKeys("myCompleted", "completedMatters", "delegateMatters", "myDrafts", "handledTasks", "newProcess");
		assertThat(increase(aliceBefore, alice)).containsExactly(1, 1, 1, 1, 1, 1);
		assertThat(increase(bobBefore, counts("bob"))).containsExactly(0, 1, 0, 0, 1, 1);

		Map<?, ?> noUser = http.getForObject("/office/bpmInitiated/dashboard", Map.class);
		assertThat(noUser.get("state")).isEqualTo(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode());
		assertThat(noUser.get("data")).isNull();
	}

	@Test
	void eachBoxCountsTheRowsOfItsUserOnly() {
		String me = p + "me";
		String other = p + "other";
		ended("e1", me);
		ended("e2", other);
		inst("r1", me, "running");
		inst("d1", me, "draft");
		inst("d2", other, "draft");
		approval("e2", me, "agree");
		approval("e2", me, "reject");
		approval("r1", me, "agree");
		approval("r1", me, "pending");
		approval("e1", me, "delegate");
		approval("e1", me, "circulate");
		approval("e1", me, "start", false);
		approval("e1", other, "agree");

		Infobox completed = fill(provider::getMyCompleted, me);
		assertThat(completed.getCount()).isEqualTo(1);
		assertThat(completed.getData()).extracting(r -> r.get("id")).containsExactly(p + "e1");
		// ended instances where I handled a task, each once; in e1 I only started, delegated and circulated
		Infobox matters = fill(provider::getCompletedMatters, me);
		assertThat(matters.getData()).extracting(r -> r.get("id")).containsExactly(p + "e2");
		Infobox delegated = fill(provider::getDelegateMatters, me);
		assertThat(delegated.getData()).extracting(r -> r.get("procInstId")).containsExactly(p + "e1");
		Infobox drafts = fill(provider::getMyDrafts, me);
		assertThat(drafts.getData()).extracting(r -> r.get("id")).containsExactly(p + "d1");
		// handled tasks, running or ended, neither open, delegated, circulated nor taskless; the subject comes from the instance
		Infobox handled = fill(provider::getHandledTasks, me);
		assertThat(handled.getCount()).isEqualTo(3);
		assertThat(handled.getData()).extracting(r -> r.get("subject"))
				.containsExactlyInAnyOrder("Subject " + p + "e2", "Subject " + p + "e2", "Subject " + p + "r1");

		for (int i = 0; i < 12; i++) {
			inst("many" + i, other, "draft");
		}
		Infobox many = fill(provider::getMyDrafts, other);
		assertThat(many.getCount()).isEqualTo(13);
		assertThat(many.getData()).hasSize(10);
	}

	@Test
	void newProcessCountsTheDeployedMainDefinitions() {
		int before = fill(provider::getNewProcess, p + "me").getCount();
		define("main", "deploy", "Y");
		define("old", "deploy", "N");
		define("undeployed", "draft", "Y");
		assertThat(fill(provider::getNewProcess, p + "me").getCount()).isEqualTo(before + 1);
	}

	@Test
	void aBoxThatTimesOutOrFailsSaysWhyWhileTheOthersFill() {
		String me = p + "me";
		ended("e1", me);
		Function<Infobox, Void> sleeper = box -> {
			try {
				Thread.sleep(5000);
				box.setCount(99);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return null;
		};
		Infobox slow = new Infobox("slow", context(me));
		Infobox noUser = new Infobox("myCompleted", null);
		Infobox mine = new Infobox("myCompleted", context(me));
		List<WorkerWrapper<DashboardEntity, Void>> wrappers = new ArrayList<WorkerWrapper<DashboardEntity, Void>>();
		wrappers.add(wrapper("slow", new DashboardEntity(sleeper, slow)));
		wrappers.add(wrapper("noUser", new DashboardEntity(new CompletedFunction(provider), noUser)));
		wrappers.add(wrapper("mine", new DashboardEntity(new CompletedFunction(provider), mine)));
		ExecutorService pool = Executors.newFixedThreadPool(3);
		try {
			long start = System.currentTimeMillis();
			assertThat(Async.beginWork(300, pool, wrappers)).isFalse();
			assertThat(System.currentTimeMillis() - start).isLessThan(3000);
		} finally {
			pool.shutdownNow();
		}
		assertThat(slow.getMessage()).isEqualTo("Timeout");
		assertThat(slow.getCount()).isZero();
		assertThat(noUser.getMessage()).isEqualTo(String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(), "user"));
		assertThat(mine.getMessage()).isNull();
		assertThat(mine.getCount()).isEqualTo(1);
	}

	@Test
	void theRunnerFormsFillLikeTheWorkersAndReportFailures() throws Exception {
		String me = p + "me";
		ended("e1", me);
		inst("d1", me, "draft");
		approval("e1", me, "agree");
		List<Infobox> byWorkers = boxes(context(me));
		List<Infobox> byRunners = boxes(context(me));
		provider.fillByWorkers(byWorkers, 10000);
		provider.fillByRunners(byRunners, 10000);
		assertThat(byRunners).extracting(Infobox::getCount).containsExactlyElementsOf(byWorkers.stream().map(Infobox::getCount).collect(Collectors.toList()));
		assertThat(byRunners).extracting(Infobox::getCount).startsWith(1, 1, 0, 1, 1);
		assertThat(byRunners).extracting(Infobox::getMessage).containsOnlyNulls();

		List<Infobox> withoutUser = boxes(null);
		provider.fillByRunners(withoutUser, 10000);
		assertThat(withoutUser).extracting(Infobox::getMessage).containsOnly(String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(), "user"));
	}

	/** The count of each box the dashboard shows the user, in order; every box must be filled. */
	@SuppressWarnings("unchecked")
	private Map<String, Integer> counts(String userId) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Authorization-userid", userId);
		Map<String, Object> result = http.exchange("/office/bpmInitiated/dashboard", HttpMethod.GET, new HttpEntity<Void>(headers), Map.class).getBody();
		assertThat(result.get("state")).isEqualTo(StateEnum.SUCCESS.getCode());
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (Map<String, Object> box : (List<Map<String, Object>>) result.get("data")) {
			assertThat(box.get("message")).isNull();
			counts.put((String) box.get("alias"), (Integer) box.get("count"));
		}
		return counts;
	}

	private static List<Integer> increase(Map<String, Integer> before, Map<String, Integer> after) {
		return after.entrySet().stream().map(e -> e.getValue() - before.get(e.getKey())).collect(Collectors.toList());
	}

	private static List<Infobox> boxes(ContextBaseModelVo context) {
		List<Infobox> boxes = new ArrayList<Infobox>();
		for (int i = 0; i < 6; i++) {
			boxes.add(new Infobox("box" + i, context));
		}
		return boxes;
	}

	private static Infobox fill(Consumer<Infobox> method, String userId) {
		Infobox box = new Infobox("box", context(userId));
		method.accept(box);
		return box;
	}

	private static ContextBaseModelVo context(String userId) {
		PartyUserPo user = new PartyUserPo();
		user.setId(userId);
		ContextBaseModelVo vo = new ContextBaseModelVo();
		vo.setUser(user);
		return vo;
	}

	private static WorkerWrapper<DashboardEntity, Void> wrapper(String id, DashboardEntity entity) {
		DashboardWorker worker = new DashboardWorker();
		return new WorkerWrapper<DashboardEntity, Void>(id, worker, entity, worker);
	}

	private void ended(String id, String starter) {
		jdbc.update("INSERT INTO ibps_bpm_inst_his (ID_, SUBJECT_, PROC_DEF_ID_, PROC_DEF_KEY_, STATUS_, CREATE_BY_, CREATE_TIME_, END_TIME_)"
				+ " VALUES (?, ?, 'leaveProcess-def-1', 'leaveProcess', 'end', ?, NOW(), NOW())", p + id, "Subject " + p + id, starter);
	}

	private void inst(String id, String starter, String status) {
		jdbc.update("INSERT INTO ibps_bpm_inst (ID_, SUBJECT_, PROC_DEF_ID_, PROC_DEF_KEY_, STATUS_, CREATE_BY_, CREATE_TIME_)"
				+ " VALUES (?, ?, 'leaveProcess-def-1', 'leaveProcess', ?, ?, NOW())", p + id, "Subject " + p + id, status, starter);
	}

	private void approval(String instId, String auditor, String status) {
		approval(instId, auditor, status, true);
	}

	private void approval(String instId, String auditor, String status, boolean task) {
		jdbc.update("INSERT INTO ibps_bpm_approval (ID_, PROC_DEF_ID_, PROC_INST_ID_, TASK_ID_, TASK_NAME_, AUDITOR_, STATUS_, CREATE_TIME_, COMPLETE_TIME_)"
				+ " VALUES (?, 'leaveProcess-def-1', ?, ?, 'Approve', ?, ?, NOW(), NOW())", p + "a" + (++seq), p + instId, task ? p + "t" + seq : null, auditor, status);
	}

	private void define(String id, String status, String main) {
		jdbc.update("INSERT INTO ibps_bpm_define (ID_, NAME_, DEF_KEY_, STATUS_, VERSION_, IS_MAIN_, CREATE_TIME_) VALUES (?, ?, ?, ?, 1, ?, NOW())",
				p + id, "Dashboard " + id, p + id, status, main);
	}
}
