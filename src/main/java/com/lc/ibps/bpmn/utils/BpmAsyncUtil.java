package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.saas.token.ITenantTokenService;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.constants.BpmnAsyncStatus;
import com.lc.ibps.bpmn.domain.BpmExecErr;
import com.lc.ibps.bpmn.persistence.entity.BpmExecErrPo;
import com.lc.ibps.bpmn.repository.BpmExecErrRepository;
import com.lc.ibps.bpmn.repository.BpmExecParamsRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.executions.SyncTaskRetryExecution;

/** Runs the queued records of the async task pipeline again through the engine. */
public class BpmAsyncUtil {

	private BpmAsyncUtil() {
	}

	/**
	 * Runs each still pending record's command again, marked executing meanwhile: a success deletes it (or keeps it with
	 * no status); a failure counts a repeat, keeps the cause and goes back to pending until maxRepeatTimes.
	 */
	public static void exec(BpmProcInstService bpmInstService, BpmBoService bpmBoService, ITenantTokenService tokenService,
			BpmExecErrRepository bpmExecErrRepository, BpmExecParamsRepository bpmExecParamsRepository, BpmProcInstService bpmProcInstService,
			BpmTaskActionService bpmTaskActionService, BpmInstRepository bpmInstRepository, BpmTaskRepository bpmTaskRepository,
			List<BpmExecErrPo> datas, boolean delete, int maxRepeatTimes) {
		if (BeanUtils.isEmpty(datas)) {
			return;
		}
		// a batch holds the records of one tenant
		String tenantId = datas.get(0).getTenantId();
		ContextUtil.setCurrentTenantId(tenantId);
		String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(tenantId, TenantUtil.getProviderId());
		if (StringUtil.isNotBlank(dsAlias)) {
			DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
		}
		BpmExecErr bpmExecErr = AppUtil.getBean(BpmExecErr.class);
		List<BpmExecErrPo> retries = new ArrayList<BpmExecErrPo>();
		for (BpmExecErrPo queued : datas) {
			BpmExecErrPo po = bpmExecErrRepository.get(queued.getId());
			// removed, or taken up by another run, since it was queued
			if (po == null || !BpmnAsyncStatus.PENDDING.getValue().equals(po.getStatus())) {
				continue;
			}
			po.setStatus(BpmnAsyncStatus.EXECUTING.getValue());
			bpmExecErr.save(po);
			try {
				bpmExecErr.execute(po);
				po.setRetCode(StateEnum.SUCCESS.getCode());
				po.setRetMsg(null);
				po.setStatus(null);
			} catch (Exception e) {
				po.setRepeatTimes(po.getRepeatTimes() + 1);
				po.setRetCode(e instanceof BaseException ? ((BaseException) e).getState() : StateEnum.ERROR.getCode());
				po.setRetMsg(ExceptionUtil.analysisCause(e));
				po.setStatus(BpmnAsyncStatus.FAILURE.getValue());
				if (po.getRepeatTimes() < maxRepeatTimes) {
					retries.add(po);
				}
			}
			if (delete && po.getStatus() == null) {
				bpmExecErr.delete(po.getId());
			} else {
				bpmExecErr.save(po);
			}
		}
		if (!retries.isEmpty()) {
			new SyncTaskRetryExecution(tokenService, bpmExecErr).apply(retries);
		}
	}
}
