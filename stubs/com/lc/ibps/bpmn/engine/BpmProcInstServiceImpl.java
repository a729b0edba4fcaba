// Stand-in for the BPM engine's process-instance service: starts, drafts, suspends and recovers instances.
package com.lc.ibps.bpmn.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.cmd.ProcInstCmd;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.cmd.DefaultActionCmd;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.utils.BpmInstUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.form.api.IBoInstanceService;

/**
 * The process-instance service over {@link ProcInstEngine}: each start, draft, suspension or recovery is one
 * transaction; the lists start one instance after another (each its own transaction). The {@code *Async} methods do
 * the same on {@link EngineAsyncRunner}'s threads as the given context.
 */
@Service
public class BpmProcInstServiceImpl implements BpmProcInstService {

	private static final Logger LOGGER = LoggerFactory.getLogger(BpmProcInstServiceImpl.class);

	private ProcInstEngine procInstEngine;
	private EngineAsyncRunner asyncRunner;
	private BpmInstRepository bpmInstRepository;
	private IBoInstanceService boInstanceService;

	@Autowired
	public void setProcInstEngine(ProcInstEngine procInstEngine) {
		this.procInstEngine = procInstEngine;
	}

	@Autowired
	public void setAsyncRunner(EngineAsyncRunner asyncRunner) {
		this.asyncRunner = asyncRunner;
	}

	@Autowired
	public void setBpmInstRepository(BpmInstRepository bpmInstRepository) {
		this.bpmInstRepository = bpmInstRepository;
	}

	@Autowired
	public void setBoInstanceService(IBoInstanceService boInstanceService) {
		this.boInstanceService = boInstanceService;
	}

	@Override
	public IBpmProcInst startProcInst(ProcInstCmd cmd) {
		return procInstEngine.start(cmd);
	}

	@Override
	public void startProcInstAsync(ContextBaseModelVo contextVo, ProcInstCmd cmd, boolean throwException) {
		asyncRunner.run("start of " + cmd.getFlowKey(), contextVo, mdcOf(cmd), cmd, throwException, () -> procInstEngine.start(cmd));
	}

	@Override
	public List<IBpmProcInst> startProcInsts(List<ProcInstCmd> cmds) {
		return startProcInstsExector(cmds, true);
	}

	@Override
	public void startProcInstsAsync(ContextBaseModelVo contextVo, HttpServletRequest request, BoDefPo boDef, String[] ids, String saveType, String defKey,
			boolean throwException) {
		if (boDef == null || ids == null || ids.length == 0) {
			return;
		}
		// The request is read here, on its own thread: it is not to be touched once the response is sent.
		String ip = request == null ? null : RequestUtil.getIpAddr(request);
		String[] keys = ids.clone();
		asyncRunner.run("start of " + defKey + " for " + keys.length + " records", contextVo, null, defKey, throwException, () -> {
			for (String id : keys) {
				try {
					procInstEngine.start(busDataCmd(boDef, id, saveType, defKey, ip));
				} catch (RuntimeException e) {
					asyncRunner.failed("start of " + defKey, id, throwException, e);
				}
			}
		});
	}

	/** The start command of one business data record: read from the form service, not saved again. */
	private IbpsProcInstCmd busDataCmd(BoDefPo boDef, String id, String saveType, String defKey, String ip) {
		BpmInstUtil.isStarted(bpmInstRepository, id, defKey);
		APIResult<DataObjectModel> data = boInstanceService.getDataObject(saveType, id, boDef.getCode(), boDef.getVersion());
		if (data == null || !data.isSuccess() || data.getData() == null) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "The business data " + id + " could not be read: " + (data == null ? "" : data.getCause()));
		}
		IbpsProcInstCmd cmd = new IbpsProcInstCmd();
		cmd.setActionName(ActionType.START.getKey());
		cmd.setFlowKey(defKey);
		cmd.setBusinessKey(id);
		cmd.setBusData(data.getData().getData());
		cmd.setSaveBusinessData(false);
		cmd.setIp(ip);
		return cmd;
	}

	@Override
	public List<IBpmProcInst> startProcInstsExector(List<ProcInstCmd> cmds, boolean throwException) {
		List<IBpmProcInst> insts = new ArrayList<IBpmProcInst>();
		if (cmds == null) {
			return insts;
		}
		for (ProcInstCmd cmd : cmds) {
			try {
				insts.add(procInstEngine.start(cmd));
			} catch (RuntimeException e) {
				if (throwException) {
					throw e;
				}
				LOGGER.warn("Start of {} for {} failed: {}", cmd.getFlowKey(), cmd.getBusinessKey(), e.getMessage());
			}
		}
		return insts;
	}

	@Override
	public IBpmProcInst saveDraft(ProcInstCmd cmd) {
		return procInstEngine.saveDraft(cmd);
	}

	@Override
	public void saveDraftAsync(ContextBaseModelVo contextVo, ProcInstCmd cmd, boolean throwException) {
		asyncRunner.run("draft of " + cmd.getFlowKey(), contextVo, mdcOf(cmd), cmd, throwException, () -> procInstEngine.saveDraft(cmd));
	}

	@Override
	public void suspendProcInst(String taskId, String bpmnInstId) {
		procInstEngine.suspend(taskId, bpmnInstId);
	}

	@Override
	public void suspendProcInstAsync(String ip, ContextBaseModelVo contextVo, String taskId, String bpmnInstId, boolean throwException) {
		asyncRunner.run("suspension from " + ip, contextVo, null, taskId, throwException, () -> procInstEngine.suspend(taskId, bpmnInstId));
	}

	@Override
	public void recoverProcInst(String taskId, String bpmnInstId) {
		procInstEngine.recover(taskId, bpmnInstId);
	}

	@Override
	public void recoverProcInstAsync(String ip, ContextBaseModelVo contextVo, String taskId, String bpmnInstId, boolean throwException) {
		asyncRunner.run("recovery from " + ip, contextVo, null, taskId, throwException, () -> procInstEngine.recover(taskId, bpmnInstId));
	}

	@Override
	public void batchSuspendProcInst(String taskIds, boolean throwException, String ip) {
		forEachTask(taskIds, throwException, "suspension", id -> procInstEngine.suspend(id, null));
	}

	@Override
	public void batchSuspendProcInstAsync(String ip, ContextBaseModelVo contextVo, String taskIds, boolean throwException) {
		asyncRunner.run("suspension from " + ip, contextVo, null, taskIds, throwException,
				() -> forEachTask(taskIds, throwException, "suspension", id -> procInstEngine.suspend(id, null)));
	}

	@Override
	public void batchRecoverProcInst(String taskIds, boolean throwException, String ip) {
		forEachTask(taskIds, throwException, "recovery", id -> procInstEngine.recover(id, null));
	}

	@Override
	public void batchRecoverProcInstAsync(String ip, ContextBaseModelVo contextVo, String taskIds, boolean throwException) {
		asyncRunner.run("recovery from " + ip, contextVo, null, taskIds, throwException,
				() -> forEachTask(taskIds, throwException, "recovery", id -> procInstEngine.recover(id, null)));
	}

	/** Runs the work for each task id (comma-separated); with throwException the first failure stops the rest. */
	private void forEachTask(String taskIds, boolean throwException, String what, java.util.function.Consumer<String> work) {
		if (StringUtil.isBlank(taskIds)) {
			return;
		}
		for (String id : taskIds.split(",")) {
			if (StringUtil.isBlank(id)) {
				continue;
			}
			try {
				work.accept(id.trim());
			} catch (RuntimeException e) {
				if (throwException) {
					throw e;
				}
				LOGGER.warn("The {} of the instance of task {} failed: {}", what, id, e.getMessage());
			}
		}
	}

	private static Map<String, String> mdcOf(ProcInstCmd cmd) {
		return cmd instanceof DefaultActionCmd ? ((DefaultActionCmd) cmd).getMDC() : null;
	}
}
