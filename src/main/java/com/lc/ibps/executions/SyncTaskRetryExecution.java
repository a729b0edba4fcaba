/*
 * Takes a batch of failed async-execution records, marks each one pending with a create time two
 * minutes ahead, and publishes the batch to the DisruptorEngine, whose handler calls
 * BpmExecErr.retry on it. When multi-tenancy is enabled, apply sets the access token and switches
 * the tenant object and data source using only the first record's tenant, and that tenant applies
 * to the whole batch. publishBpmTaskRetry captures the current context object before publishing.
 * The handler reinstalls that context and the tenant data source itself, then clears them in its
 * own finally block, while apply's finally block clears the calling thread's state.
 */
package com.lc.ibps.executions;

import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.ThreadContextUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.time.DateUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.tenant.utils.TenantQueryUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.disruptor.engine.DisruptorEngine;
import com.lc.ibps.base.disruptor.model.DisruptorModel;
import com.lc.ibps.base.framework.tx.TransactionHelper;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.saas.token.ITenantTokenService;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.context.RequestContext;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.constants.BpmnAsyncStatus;
import com.lc.ibps.bpmn.domain.BpmExecErr;
import com.lc.ibps.bpmn.persistence.entity.BpmExecErrPo;
import com.lc.ibps.cloud.request.RequestLocal;

import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * 异步任务重试任务
 */
public class SyncTaskRetryExecution implements Function<Object, Void> {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(SyncTaskRetryExecution.class);
	
	private ITenantTokenService tokenService;
	
	private BpmExecErr bpmExecErr;
	
	
	public SyncTaskRetryExecution(ITenantTokenService tokenService, BpmExecErr bpmExecErr) {
		this.tokenService = tokenService;
		this.bpmExecErr = bpmExecErr;
	}
	
	@Override
	public Void apply(Object data) {
		try {
			// Unchecked cast: any input that is not a list throws ClassCastException, which the
			// catch below logs, and a null or empty list does nothing.
			List<BpmExecErrPo> datas = (List<BpmExecErrPo>)data;
			if (BeanUtils.isNotEmpty(datas)) {
				BpmExecErrPo bpmExecErrPo = datas.get(0);
				// 多租户下切换到任务所属租户
				if(TenantUtil.isTenantEnabled()) {
					//设置TOKEN
					ContextUtil.setCurrentAccessToken(tokenService.getAccessToken());
					// The alias comes from the first record's tenant id, and a blank result leaves
					// the current data source in place.
					String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(bpmExecErrPo.getTenantId(), TenantUtil.getProviderId());
					//设置当前租户信息
					TenantContext.forceTenantObject(TenantQueryUtil.get(bpmExecErrPo.getTenantId()));
		            if (StringUtil.isNotBlank(dsAlias)) {
		                DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
		            }
				}
				// 重试方案
				publishBpmTaskRetry(datas);
			}
		} catch (Exception e) {
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn("{} - Warning Async task retry of {}", Thread.currentThread().getName(), e.getMessage());
			}
	     } finally {
	    	DbContextHolder.clearDataSource();
			RequestContextHolder.resetRequestAttributes();
			RequestContext.clearHttpReqResponse();
			ContextUtil.cleanAll();
			ThreadContextUtil.cleanAll();
			TenantContext.clear();
			RequestLocal.remove();
			TransactionHelper.clearTransactionData();
			BpmnContextUtil.cleanAll();
	    }
		
		return null;
	}

	/**
	 * 将待重试的任务延后并发布到Disruptor中执行
	 */
	private void publishBpmTaskRetry(List<BpmExecErrPo> datas) {
		for (BpmExecErrPo bpmExecErrPo : datas) {
			// Each record is changed in place, and the same list objects are later handed to the
			// handler.
			bpmExecErrPo.setStatus(BpmnAsyncStatus.PENDDING.getValue());
			
			// Example: at 14:00:00 every record gets a create time of 14:02:00, and the log line
			// prints that value.
			int afterMins = 2;
			// A new Date is taken for each record, so create times within one batch can differ
			// slightly.
			Date current = new Date();
			bpmExecErrPo.setCreateTime(DateUtil.addMinutes(current, afterMins));
			
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("任务{}:{}于{}分钟({})后重试执行。", bpmExecErrPo.getTaskId(), bpmExecErrPo.getSubject(), afterMins, 
						cn.hutool.core.date.DateUtil.format(bpmExecErrPo.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
			}
		}
		
		DisruptorEngine disruptorEngine = AppUtil.getBean(DisruptorEngine.class);
        // Without an engine bean, the records stay changed in memory but are not published, and no
        // retry is scheduled.
        if(disruptorEngine == null) {
        	if (LOGGER.isWarnEnabled()) {
        		LOGGER.warn("DisruptorEngine is null.");
			}
            return;
        }

        // Captured on the publishing thread, after apply set the token, so the handler can restore
        // the same context.
        ContextBaseModelVo contextVo = ContextUtil.getContextVo();

        // 异步执行任务重试
        Function<List<BpmExecErrPo>, Void> execution = (vo) -> {
        		
        	// An empty or null batch is skipped before any context is set.
        	if (BeanUtils.isEmpty(vo)) { return null; }
        	try {
        		ContextUtil.setContextVo(contextVo);
            	
                if(TenantUtil.isTenantEnabled()){

                    // The tenant id comes from TenantContext as it stands when the handler runs; a
                    // non-blank alias both switches the data source and is recorded on
                    // TenantContext.
                    String dbAlis = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());

                    if (StringUtil.isNotBlank(dbAlis)) {
                        //切换为当前租户的数据源
                        DbContextHolder.setDataSource(dbAlis, DbUtil.getCurDBtype());
                        //设置当前租户数据源别名
                        TenantContext.setTenantDsAlias(dbAlis);
                    }
                }
                
                if (BeanUtils.isNotEmpty(vo)) {
                	// 再次处理异步重试的任务
                	bpmExecErr.retry(vo);
    			}
        	}catch(Exception e) {
        		// Errors from retry are logged with their stack trace and not rethrown, so the
        		// engine receives no failure.
        		LOGGER.error("流程错误日志记录失败:{}", e.getMessage(), e);
        	}finally {
        		// Clears what the handler set, so the engine's thread does not carry this tenant
        		// into its next event.
        		ContextUtil.cleanAll();
                TenantContext.clear();
                DbContextHolder.clearDataSource();
			}
            return null;
        };

        DisruptorModel<List<BpmExecErrPo>> model = new DisruptorModel<List<BpmExecErrPo>>();
        // The current logging MDC is attached to the event so the handler's log lines can share
        // the publisher's diagnostic context.
        model.setContext(LogUtil.getMDC());
        model.setExecution(execution);
        model.setExecutionInput(datas);

        // Publishing only queues the work, so apply's later cleanup of this thread does not undo
        // the context captured in contextVo.
        disruptorEngine.publishEvent(model);
	}
}
