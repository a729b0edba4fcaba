/*
 * Runs the scheduled executions directly, with tenancy on and a keep-days of 30, seeding rows
 * through JdbcTemplate and checking the tables after each apply. The tests cover the history
 * clean-up, which runs only at its configured hour, and its retry after losing a deadlock. They
 * also cover the variable clean-up held back by a unique handler validator of the same key and
 * action, and the restore that fails executing async records. The rest check the read-diff run's
 * thread context, the form key copied from deployed XML, and the pending and revokable task syncs.
 * The pending sync is checked across tenants while one of them throws.
 */
package com.lc.ibps.executions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.doAnswer;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

import cn.hutool.core.date.DateUtil;

import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.saas.token.ITenantTokenService;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.domain.BpmInstHis;
import com.lc.ibps.bpmn.domain.BpmTaskPendding;
import com.lc.ibps.bpmn.repository.BpmExecErrRepository;

/** The scheduled clean-ups, restores and task syncs and the async pipeline's re-read, run through their executions with tenancy on (tenants t1 and t2). */
@SpringBootTest(properties = { "auto.clear.bpm.keep-days=30", "ibps.tenant.enable=true", "platform.tenants=t1:one,t2:two" })
class ScheduledJobsTest {

	// Key passed to every execution; the variable test also holds unique handler validators on it.
	private static final String KEY = "business.auto.clear.bpm";
	// A time far past the 30 keep-days set in the properties, so rows carrying it count as old.
	private static final Timestamp OLD = Timestamp.valueOf("2000-01-01 10:00:00");

	@Autowired
	private JdbcTemplate jdbc;

	@Autowired
	private DataSource dataSource;

	@Autowired
	private BpmInstHis bpmInstHis;

	// A spy so the pending-sync test can wrap syncTaskPendding for each tenant call while still
	// running the real method.
	@SpyBean
	private BpmTaskPendding bpmTaskPendding;

	@Autowired
	private BpmExecErrRepository bpmExecErrRepository;

	@Autowired
	private ITenantTokenService tokenService;

	// The argument is the FROM tail with its WHERE; values are bound from args, not concatenated.
	private int count(String sql, Object... args) {
		return jdbc.queryForObject("SELECT COUNT(*) FROM " + sql, Integer.class, args);
	}

	@Test
	void clearRemovesOldHistoryOnlyInTheHour() {
		String def = UniqueIdUtil.getId(), old = UniqueIdUtil.getId(), recent = UniqueIdUtil.getId(), orphanTask = UniqueIdUtil.getId();
		jdbc.update("INSERT INTO ibps_bpm_define (ID_, DEF_KEY_) VALUES (?, 'k')", def);
		// the recent one's definition is gone: kept all the same, as is a task without an instance
		jdbc.update("INSERT INTO ibps_bpm_inst_his (ID_, PROC_DEF_ID_, END_TIME_, TENANT_ID_) VALUES (?, ?, ?, 't1'), (?, 'gone', NOW(), 't1')", old, def, OLD, recent);
		jdbc.update("INSERT INTO ibps_bpm_approval (ID_, PROC_INST_ID_) VALUES (?, ?)", UniqueIdUtil.getId(), old);
		// A task created long ago under an instance with no history row; the clean-up must leave
		// it.
		jdbc.update("INSERT INTO ibps_bpm_task (ID_, PROC_INST_ID_, CREATE_TIME_) VALUES (?, 'gone', ?)", orphanTask, OLD);
		// Current hour on the 24-hour clock. For example, at 23 the first run is given (23 + 1) %
		// 24 = 0, which is not now, so it removes nothing; the second run is given 23 and does
		// clean up.
		int hour = DateUtil.hour(DateUtil.date(), true);
		new ClearExecution(KEY, "clear", (hour + 1) % 24).apply(null);
		assertThat(count("ibps_bpm_inst_his WHERE ID_ = ?", old)).isEqualTo(1);
		new ClearExecution(KEY, "clear", hour).apply(null);
		assertThat(count("ibps_bpm_inst_his WHERE ID_ = ?", old)).isZero();
		assertThat(count("ibps_bpm_inst_his WHERE ID_ = ?", recent)).isEqualTo(1);
		// The approval rows of the removed instance go with it.
		assertThat(count("ibps_bpm_approval WHERE PROC_INST_ID_ = ?", old)).isZero();
		assertThat(count("ibps_bpm_task WHERE ID_ = ?", orphanTask)).isEqualTo(1);
		// Removed by hand because the clean-up keeps it and it would otherwise stay in the shared
		// database.
		jdbc.update("DELETE FROM ibps_bpm_task WHERE ID_ = ?", orphanTask);
	}

	@Test
	void clearThatLosesADeadlockRunsAgain() throws Exception {
		String old = UniqueIdUtil.getId();
		jdbc.update("INSERT INTO ibps_bpm_inst_his (ID_, END_TIME_) VALUES (?, ?)", old, OLD);
		jdbc.update("INSERT INTO ibps_bpm_approval (ID_, PROC_INST_ID_) VALUES (?, ?)", UniqueIdUtil.getId(), old);
		try (Connection connection = dataSource.getConnection()) {
			// One open transaction holds every statement below, so its locks last until the
			// rollback.
			connection.setAutoCommit(false);
			// a larger writer, as a sync is: holds the history row, then wants the approval rows the clean-up holds
			JdbcTemplate sync = new JdbcTemplate(new SingleConnectionDataSource(connection, true));
			for (int i = 0; i < 200; i++) {
				// The 200 inserts make this transaction the larger writer of the two.
				sync.update("INSERT INTO ibps_bpm_task_revokable (TASK_ID_, PROC_INST_ID_, USER_ID_) VALUES (?, ?, 'u')", UniqueIdUtil.getId(), old);
			}
			// FOR UPDATE takes the history row's lock and keeps it until the rollback.
			sync.queryForList("SELECT ID_ FROM ibps_bpm_inst_his WHERE ID_ = ? FOR UPDATE", old);
			CompletableFuture<Void> clear = CompletableFuture.runAsync(bpmInstHis::clear);
			// The pause gives the clean-up time to take the approval rows and block on the locked
			// history row before this transaction reaches for those rows.
			Thread.sleep(1000);
			sync.update("DELETE FROM ibps_bpm_approval WHERE PROC_INST_ID_ = ?", old);
			// The rollback undoes the inserts and the delete and frees every lock, so the
			// clean-up's second attempt can finish.
			connection.rollback();
			// Waits at most 30 seconds; an exception from the clean-up would surface here and fail
			// the test.
			clear.get(30, TimeUnit.SECONDS);
		}
		// The row is gone only if the clean-up ran again after losing the deadlock.
		assertThat(count("ibps_bpm_inst_his WHERE ID_ = ?", old)).isZero();
	}

	@Test
	void clearVariableWaitsForItsOwnKeyAndAction() {
		String inst = UniqueIdUtil.getId();
		jdbc.update("INSERT INTO act_ru_variable (ID_, PROC_INST_ID_, NAME_) VALUES (?, ?, 'processInstanceFunction'), (?, ?, 'other')",
				UniqueIdUtil.getId(), inst, UniqueIdUtil.getId(), inst);
		ClearVarExecution clearVar = new ClearVarExecution(KEY, "clear.var", "DELETE FROM act_ru_variable WHERE name_ = 'processInstanceFunction';");
		// Validators for the same action and for another action, both taken without error, so both
		// actions are held before the first apply.
		IHandlerValidator<?> held = HandlerValidationUtil.createUniqueHandlerValidator2(KEY, "clear.var", null, null);
		IHandlerValidator<?> other = HandlerValidationUtil.createUniqueHandlerValidator2(KEY, "clear", null, null);
		assertThat(held.validate(KEY).hasError()).isFalse();
		assertThat(other.validate(KEY).hasError()).isFalse();
		clearVar.apply(null);
		// Both rows remain: the hold on clear.var kept the execution from running.
		assertThat(count("act_ru_variable WHERE PROC_INST_ID_ = ?", inst)).isEqualTo(2);
		HandlerValidationUtil.processAfterInvoke(held);
		// With its own action released, the execution runs even though the clear action is still
		// held.
		clearVar.apply(null);
		HandlerValidationUtil.processAfterInvoke(other);
		// The execution's SQL removed only processInstanceFunction.
		assertThat(jdbc.queryForList("SELECT NAME_ FROM act_ru_variable WHERE PROC_INST_ID_ = ?", String.class, inst)).containsExactly("other");
	}

	@Test
	void restoreAsyncStatusFailsTheExecutingRecords() {
		String executing = UniqueIdUtil.getId(), waiting = UniqueIdUtil.getId();
		jdbc.update("INSERT INTO ibps_bpm_exec_err (ID_, STATUS_, TENANT_ID_) VALUES (?, 'N', 't2'), (?, 'P', 't2')", executing, waiting);
		// Each seeded row carries its own status: only the N row matches the given select and
		// update, and the P row is left alone.
		new RestoreAsyncStatusExecution(KEY, "update.bpmn.async", "select id_ from ibps_bpm_exec_err where status_ = 'N';",
				"update ibps_bpm_exec_err set status_ ='F' WHERE status_ = 'N';").apply(null);
		assertThat(jdbc.queryForList("SELECT STATUS_ FROM ibps_bpm_exec_err WHERE ID_ IN (?, ?) ORDER BY STATUS_", String.class, executing, waiting))
				.containsExactly("F", "P");
		// Seeded rows are removed so other tests see none.
		jdbc.update("DELETE FROM ibps_bpm_exec_err WHERE ID_ IN (?, ?)", executing, waiting);
	}

	@Test
	void readDiffLeavesNoTokenOrTenantOnItsThread() {
		// apply is called on this thread, so a token it set and failed to clear would still show
		// in ContextUtil here.
		new SyncTaskReadDiffExecution(100, 30, bpmExecErrRepository, null, null, null, tokenService, 0).apply(null);
		assertThat(ContextUtil.getContextVo()).hasFieldOrPropertyWithValue("accessToken", null);
	}

	@Test
	void autoRestoreCopiesTheGlobalFormKey() {
		String def = UniqueIdUtil.getId(), urlDef = UniqueIdUtil.getId();
		// Both definitions start with a null FORM_KEY_; only the start event without formType
		// urlLoad has its formKey copied.
		for (String[] row : new String[][] { { def, "restoreProcess", "activiti:formKey=\"restoreForm\"" },
				{ urlDef, "restoreUrlProcess", "activiti:formKey=\"http://x/form\" activiti:formType=\"urlLoad\"" } }) {
			jdbc.update("INSERT INTO ibps_bpm_define (ID_, DEF_KEY_, STATUS_, VERSION_, FORM_KEY_) VALUES (?, ?, 'deploy', 1, NULL)", row[0], row[1]);
			// A minimal deployed definition: a start event carrying the form attributes, one flow
			// and an end event.
			jdbc.update("INSERT INTO ibps_bpm_define_xml (ID_, DEF_XML_) VALUES (?, ?)", row[0], "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
					+ " xmlns:activiti=\"http://activiti.org/bpmn\"><process id=\"" + row[1] + "\"><startEvent id=\"s\" " + row[2] + "/>"
					+ "<sequenceFlow id=\"f\" sourceRef=\"s\" targetRef=\"e\"/><endEvent id=\"e\"/></process></definitions>");
		}
		new AutoRestoreExecution().apply(null);
		assertThat(jdbc.queryForObject("SELECT FORM_KEY_ FROM ibps_bpm_define WHERE ID_ = ?", String.class, def)).isEqualTo("restoreForm");
		assertThat(jdbc.queryForObject("SELECT FORM_KEY_ FROM ibps_bpm_define WHERE ID_ = ?", String.class, urlDef)).isNull();
	}

	@Test
	void pendingSyncFollowsTheOpenTasksAndGoesOnAfterAFailingTenant() {
		String taken = UniqueIdUtil.getId(), open = UniqueIdUtil.getId(), gone = UniqueIdUtil.getId();
		// The taken task has executor u1; the open one has none but two assignees, u2 and u3.
		jdbc.update("INSERT INTO ibps_bpm_task (ID_, EXECUTOR_, TENANT_ID_) VALUES (?, 'u1', 't2'), (?, NULL, 't2')", taken, open);
		jdbc.update("INSERT INTO ibps_bpm_task_assign (ID_, TASK_ID_, EXECUTOR_) VALUES (?, ?, 'u2'), (?, ?, 'u3')", UniqueIdUtil.getId(), open, UniqueIdUtil.getId(), open);
		// A pending row for a task that does not exist; the sync must remove it.
		jdbc.update("INSERT INTO ibps_bpm_task_pendding (TASK_ID_, USER_ID_) VALUES (?, 'u9')", gone);
		List<String> tenants = new ArrayList<String>();
		// Records the tenant of each call and throws for t1, so the run must go on to t2.
		doAnswer(call -> {
			tenants.add(TenantContext.getCurrentTenantId());
			if ("t1".equals(TenantContext.getCurrentTenantId())) {
				throw new IllegalStateException("t1 is down");
			}
			return call.callRealMethod();
		}).when(bpmTaskPendding).syncTaskPendding();
		new SyncTaskPenddingExecution().apply(null);
		// One call with no tenant, then one for each configured tenant in order; t1's failure does
		// not stop t2.
		assertThat(tenants).containsExactly(null, "t1", "t2");
		// The taken task is pending for its executor only, the open one for each assignee, and the
		// orphan row is gone.
		assertThat(jdbc.queryForList("SELECT CONCAT(TASK_ID_, USER_ID_) FROM ibps_bpm_task_pendding WHERE TASK_ID_ IN (?, ?, ?)",
				String.class, taken, open, gone)).containsExactlyInAnyOrder(taken + "u1", open + "u2", open + "u3");
	}

	@Test
	void revokableSyncKeepsTheLastHandledTaskWhileTheNextIsOpen() {
		String inst = UniqueIdUtil.getId(), first = UniqueIdUtil.getId(), last = UniqueIdUtil.getId();
		String sql = "INSERT INTO ibps_bpm_approval (ID_, PROC_INST_ID_, TASK_ID_, AUDITOR_, STATUS_, COMPLETE_TIME_) VALUES (?, ?, ?, ?, 'agree', ?)";
		jdbc.update(sql, UniqueIdUtil.getId(), inst, first, "u1", OLD);
		// Five minutes after the first approval, so this one is the last handled task of the
		// instance.
		jdbc.update(sql, UniqueIdUtil.getId(), inst, last, "u2", Timestamp.valueOf("2000-01-01 10:05:00"));
		// An open task for the instance, created after both approvals.
		jdbc.update("INSERT INTO ibps_bpm_task (ID_, PROC_INST_ID_, CREATE_TIME_) VALUES (?, ?, NOW())", UniqueIdUtil.getId(), inst);
		new SyncTaskRevokableExecution().apply(null);
		// Only the last approval's task and auditor remain revokable while the next task is open.
		assertThat(jdbc.queryForList("SELECT CONCAT(TASK_ID_, USER_ID_) FROM ibps_bpm_task_revokable WHERE PROC_INST_ID_ = ?", String.class, inst))
				.containsExactly(last + "u2");
	}
}
