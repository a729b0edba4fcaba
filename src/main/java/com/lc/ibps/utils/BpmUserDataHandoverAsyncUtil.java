/*
 * Publishes user data handover work onto a DisruptorEngine, wrapping the input in a DisruptorModel
 * with a UserDataHandoverExecution, so it runs apart from the caller.
 */
package com.lc.ibps.utils;

import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.disruptor.engine.DisruptorEngine;
import com.lc.ibps.base.disruptor.model.DisruptorModel;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.domain.BpmUserDataHandover;
import com.lc.ibps.bpmn.vo.BpmUserDataHandoverVo;
import com.lc.ibps.executions.UserDataHandoverExecution;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BpmUserDataHandoverAsyncUtil {
	private static Logger logger=LoggerFactory.getLogger(BpmUserDataHandoverAsyncUtil.class);
	/**
	 * Resolved once, when the class is initialised, and shared by every execution this class
	 * creates. The engine, by contrast, is looked up on each call.
	 */
	private static BpmUserDataHandover bpmUserDataHandover = AppUtil.getBean(BpmUserDataHandover.class);
	
	/**
	 * 异步执行用户数据移交
	 * @param bpmUserDataHandoverVo
     */
	public static void asynchronousUserDataHandover(BpmUserDataHandoverVo bpmUserDataHandoverVo){
		DisruptorEngine disruptorEngine = AppUtil.getBean(DisruptorEngine.class);
		// Without an engine the handover is dropped. The warning is only written when debug
		// logging is enabled.
		if(BeanUtils.isEmpty(disruptorEngine)) {
			if(logger.isDebugEnabled()){
				logger.warn("DisruptorEngine is null.");
			}
			return;
		}
		// 获取当前上下文
		ContextBaseModelVo contextVo = ContextUtil.getContextVo();

		DisruptorModel<BpmUserDataHandoverVo> model = new DisruptorModel<>();
		// The MDC and context are captured on the calling thread, so they travel with the model to
		// wherever the execution runs.
		model.setContext(LogUtil.getMDC());
		model.setExecution(new UserDataHandoverExecution(contextVo, bpmUserDataHandover));
		model.setExecutionInput(bpmUserDataHandoverVo);

		disruptorEngine.publishEvent(model);
	}
}
