/*
 * Starts one instance of a process when its auto-start job fires. execute resolves the job name as
 * a definition key, forces the tenant when one is given, sets the definition's creator as current
 * user, then builds and runs the start command from the injected collaborators. The tenant and
 * user context are cleared in a finally block whatever the outcome.
 */
package com.lc.ibps.bpmn.job;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.utils.TenantQueryUtil;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.utils.BpmInstUtil;
import com.lc.ibps.form.api.IBoInstanceService;
import com.lc.ibps.org.api.IPartyUserService;

/**
 * Starts a process when the scheduler fires its auto-start job: the job is named by the key of the definition,
 * and the instance is started as the user who created the definition, under the tenant when one is given.
 */
@Service
public class AutoStartDomain {

	/**
	 * Set through the setters below; bpmDefineRepository, partyUserService and bpmProcInstService
	 * are used directly, the rest only feed BpmInstUtil.getStartCmd.
	 */
	private BpmDefineRepository bpmDefineRepository;
	private BpmInstRepository bpmInstRepository;
	private BpmDefineService bpmDefineService;
	private IBpmDefineReader bpmDefineReader;
	private BpmFormService bpmFormService;
	private IBoInstanceService boInstanceService;
	private BpmProcInstService bpmProcInstService;
	private IPartyUserService partyUserService;

	@Autowired
	public void setBpmDefineRepository(BpmDefineRepository bpmDefineRepository) {
		this.bpmDefineRepository = bpmDefineRepository;
	}

	@Autowired
	public void setBpmInstRepository(BpmInstRepository bpmInstRepository) {
		this.bpmInstRepository = bpmInstRepository;
	}

	@Autowired
	public void setBpmDefineService(BpmDefineService bpmDefineService) {
		this.bpmDefineService = bpmDefineService;
	}

	@Autowired
	public void setBpmDefineReader(IBpmDefineReader bpmDefineReader) {
		this.bpmDefineReader = bpmDefineReader;
	}

	@Autowired
	public void setBpmFormService(BpmFormService bpmFormService) {
		this.bpmFormService = bpmFormService;
	}

	@Autowired
	public void setBoInstanceService(IBoInstanceService boInstanceService) {
		this.boInstanceService = boInstanceService;
	}

	@Autowired
	public void setBpmProcInstService(BpmProcInstService bpmProcInstService) {
		this.bpmProcInstService = bpmProcInstService;
	}

	@Autowired
	public void setPartyUserService(IPartyUserService partyUserService) {
		this.partyUserService = partyUserService;
	}

	/** Starts one instance of the definition the fired job stands for. */
	public void execute(String group, String jobName, String trigName, String tenantId) {
		// An unknown key throws before the try block, so no tenant or user context has been set
		// yet.
		BpmDefinePo define = bpmDefineRepository.getByDefKey(jobName);
		if (define == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getCode(), String.format(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getText(), jobName), jobName);
		}
		try {
			// A blank tenant id leaves the tenant context as the calling thread already has it.
			if (StringUtil.isNotBlank(tenantId)) {
				TenantContext.forceTenantObject(TenantQueryUtil.get(tenantId));
			}
			ContextUtil.setCurrentUser(partyUserService.get(define.getCreateBy()).getData());
			// Only the definition key is given; every other argument of getStartCmd is null.
			bpmProcInstService.startProcInst(BpmInstUtil.getStartCmd(bpmDefineService, bpmInstRepository, bpmDefineReader, bpmFormService, boInstanceService,
					null, define.getDefKey(), null, null, null, null));
		} finally {
			// Runs also when the user lookup or the start throws, so this tenant and user do not
			// stay on the thread for later work.
			TenantContext.clearForceTenantObject();
			ContextUtil.cleanAll();
		}
	}
}
