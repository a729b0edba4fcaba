package com.lc.ibps.office.provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.stereotype.Service;

import cn.hutool.core.util.ArrayUtil;

import com.jd.platform.async.executor.Async;
import com.jd.platform.async.wrapper.WorkerWrapper;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovalPo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.api.IBpmInitiatedService;
import com.lc.ibps.office.jd.entity.DashboardEntity;
import com.lc.ibps.office.jd.worker.DashboardWorker;
import com.lc.ibps.office.runner.CompletedFunction;
import com.lc.ibps.office.runner.CompletedMattersFunction;
import com.lc.ibps.office.runner.CompletedMattersRunner;
import com.lc.ibps.office.runner.CompletedRunner;
import com.lc.ibps.office.runner.DelegateMattersFunction;
import com.lc.ibps.office.runner.DelegateMattersRunner;
import com.lc.ibps.office.runner.DraftsFunction;
import com.lc.ibps.office.runner.DraftsRunner;
import com.lc.ibps.office.runner.HandledFunction;
import com.lc.ibps.office.runner.HandledRunner;
import com.lc.ibps.office.runner.NewProccessFunction;
import com.lc.ibps.office.runner.NewProccessRunner;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

/**
 * The dashboard: six boxes filled in parallel for the current user, each on a worker thread that runs with the
 * context the box carries. With {@code bpm.desktop.logic.switch.open} (the default) the boxes run as the
 * {@code …Function} forms through {@link DashboardWorker}s, otherwise as the {@code …Runner} forms on the
 * executor; either way a box still running after {@code bpm.desktop.timeout} milliseconds, or whose work failed,
 * carries the reason in its message while the others fill.
 */
@Api(tags = "工作台", value = "工作台")
@Service
public class BpmInitiatedProvider extends GenericProvider implements IBpmInitiatedService {

	/** The boxes, in the order of the functions and runners built for them. */
	private static final String[] BOXES = { "myCompleted", "completedMatters", "delegateMatters", "myDrafts", "handledTasks", "newProcess" };
	/** Items a box lists (its count covers all of them). */
	private static final int ROWS = 10;
	/**
	 * The approval records of the tasks a user handled: the ones done by him, except those still open, delegated or
	 * circulated; records without a task (the start, a skipped node) do not count. Parameters: {@link #handled}.
	 */
	private static final String HANDLED = "a.AUDITOR_ = ? AND a.TASK_ID_ IS NOT NULL AND a.STATUS_ NOT IN (?, ?, ?)";
	private static final String APPROVALS = "SELECT a.ID_ id, a.TASK_ID_ taskId, a.PROC_INST_ID_ procInstId, COALESCE(i.SUBJECT_, h.SUBJECT_) subject,"
			+ " a.TASK_NAME_ taskName, a.STATUS_ status, a.COMPLETE_TIME_ completeTime FROM ibps_bpm_approval a"
			+ " LEFT JOIN ibps_bpm_inst i ON i.ID_ = a.PROC_INST_ID_ LEFT JOIN ibps_bpm_inst_his h ON h.ID_ = a.PROC_INST_ID_ WHERE ";
	private static final String BY_COMPLETE_TIME = " ORDER BY a.COMPLETE_TIME_ DESC, a.ID_";

	@Value("${bpm.desktop.logic.switch.open:true}")
	private boolean logicSwitchEnabled;

	@Value("${bpm.desktop.timeout:10000}")
	private long timeout;

	private final ExecutorService executor = Executors.newCachedThreadPool(new CustomizableThreadFactory("dashboard-"));

	private JdbcTemplate jdbcTemplate;

	@Autowired
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	@PreDestroy
	public void shutdown() {
		executor.shutdownNow();
	}

	@Override
	@ApiOperation(value = "工作台", notes = "当前用户的工作台各栏")
	public APIResult<List<Infobox>> dashboard() {
		APIResult<List<Infobox>> result = new APIResult<List<Infobox>>();
		if (StringUtil.isBlank(ContextUtil.getCurrentUserId())) {
			setExceptionResult(result, StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(), noUser().getMessage(), null);
			return result;
		}
		try {
			List<Infobox> boxes = new ArrayList<Infobox>();
			for (String alias : BOXES) {
				boxes.add(new Infobox(alias, ContextUtil.getContextVo()));
			}
			if (logicSwitchEnabled) {
				fillByWorkers(boxes, timeout);
			} else {
				fillByRunners(boxes, timeout);
			}
			result.setData(boxes);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/** Fills the six boxes (in {@link #BOXES} order) through the Function forms on the asyncTool workers. */
	public void fillByWorkers(List<Infobox> boxes, long timeoutMs) {
		List<Function<Infobox, Void>> functions = Arrays.asList(new CompletedFunction(this), new CompletedMattersFunction(this),
				new DelegateMattersFunction(this), new DraftsFunction(this), new HandledFunction(this), new NewProccessFunction(this));
		List<WorkerWrapper<DashboardEntity, Void>> wrappers = new ArrayList<WorkerWrapper<DashboardEntity, Void>>();
		for (int i = 0; i < functions.size(); i++) {
			DashboardEntity entity = new DashboardEntity(functions.get(i), boxes.get(i));
			entity.setContextVo(boxes.get(i).getContextVo());
			DashboardWorker worker = new DashboardWorker();
			wrappers.add(new WorkerWrapper<DashboardEntity, Void>(BOXES[i], worker, entity, worker));
		}
		Async.beginWork(timeoutMs, executor, wrappers);
	}

	/**
	 * Fills the six boxes (in {@link #BOXES} order) through the Runner forms on the executor; a box not done in
	 * time gets the message "Timeout", a failed one the message of its failure.
	 */
	public void fillByRunners(List<Infobox> boxes, long timeoutMs) throws InterruptedException {
		List<Callable<Void>> runners = Arrays.asList(new CompletedRunner(this, boxes.get(0)), new CompletedMattersRunner(this, boxes.get(1)),
				new DelegateMattersRunner(this, boxes.get(2)), new DraftsRunner(this, boxes.get(3)), new HandledRunner(this, boxes.get(4)),
				new NewProccessRunner(this, boxes.get(5)));
		List<Future<Void>> futures = executor.invokeAll(runners, timeoutMs, TimeUnit.MILLISECONDS);
		for (int i = 0; i < futures.size(); i++) {
			try {
				futures.get(i).get();
			} catch (CancellationException e) {
				boxes.get(i).setMessage("Timeout");
			} catch (ExecutionException e) {
				boxes.get(i).setMessage(e.getCause().getMessage());
			}
		}
	}

	/** Instances the box's user started that have ended. */
	public void getMyCompleted(Infobox box) {
		fill(box, "SELECT ID_ id, SUBJECT_ subject, PROC_DEF_NAME_ procDefName, STATUS_ status, END_TIME_ endTime FROM ibps_bpm_inst_his"
				+ " WHERE CREATE_BY_ = ? ORDER BY END_TIME_ DESC, ID_", userId(box));
	}

	/** Ended instances in which the box's user handled a task. */
	public void getCompletedMatters(Infobox box) {
		fill(box, "SELECT h.ID_ id, h.SUBJECT_ subject, h.PROC_DEF_NAME_ procDefName, h.STATUS_ status, h.END_TIME_ endTime FROM ibps_bpm_inst_his h"
				+ " WHERE EXISTS (SELECT 1 FROM ibps_bpm_approval a WHERE a.PROC_INST_ID_ = h.ID_ AND " + HANDLED + ")"
				+ " ORDER BY h.END_TIME_ DESC, h.ID_", handled(box));
	}

	/** Tasks the box's user delegated to somebody else. */
	public void getDelegateMatters(Infobox box) {
		fill(box, APPROVALS + "a.AUDITOR_ = ? AND a.STATUS_ = ?" + BY_COMPLETE_TIME, userId(box), NodeStatus.DELEGATE.getKey());
	}

	/** Drafts the box's user saved. */
	public void getMyDrafts(Infobox box) {
		fill(box, "SELECT ID_ id, SUBJECT_ subject, PROC_DEF_NAME_ procDefName, CREATE_TIME_ createTime FROM ibps_bpm_inst"
				+ " WHERE CREATE_BY_ = ? AND STATUS_ = ? ORDER BY CREATE_TIME_ DESC, ID_", userId(box), ProcInstStatus.STATUS_DRAFT.getKey());
	}

	/** Tasks the box's user handled, in running and ended instances. */
	public void getHandledTasks(Infobox box) {
		fill(box, APPROVALS + HANDLED + BY_COMPLETE_TIME, handled(box));
	}

	/** Definitions the box's user may start: the deployed main versions (this service keeps no start rights). */
	public void getNewProcess(Infobox box) {
		userId(box);
		fill(box, "SELECT ID_ id, DEF_KEY_ defKey, NAME_ name, DESC_ description FROM ibps_bpm_define WHERE STATUS_ = ? AND IS_MAIN_ = ?"
				+ " ORDER BY NAME_, ID_", BpmDefinePo.STATUS_DEPLOY, BpmDefinePo.MAIN_YES);
	}

	/** Sets the box's count to all rows of the query, and its data to the first {@link #ROWS} of them. */
	private void fill(Infobox box, String sql, Object... args) {
		box.setCount(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM (" + sql + ") t", Integer.class, args));
		box.setData(jdbcTemplate.queryForList(sql + " LIMIT ?", ArrayUtil.append(args, ROWS)));
	}

	/** The parameters of {@link #HANDLED} for the box's user. */
	private static Object[] handled(Infobox box) {
		return new Object[] { userId(box), BpmApprovalPo.STATUS_PENDING, NodeStatus.DELEGATE.getKey(), ActionType.CIRCULATE.getKey() };
	}

	/** The id of the user of the box's context; a box without one fails. */
	private static String userId(Infobox box) {
		ContextBaseModelVo vo = box.getContextVo();
		if (vo == null || vo.getUser() == null || StringUtil.isBlank(vo.getUser().getUserId())) {
			throw noUser();
		}
		return vo.getUser().getUserId();
	}

	private static BaseException noUser() {
		return new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(), String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(), "user"));
	}
}
