/*
 * Drains one batch of asynchronous process messages from the Redisson-backed queue named
 * waiting-queue and hands it to BpmAsyncUtil.exec. A rate limiter with the same name gates each
 * run: apply waits up to the configured acquire timeout for a permit, and without one it only logs
 * and returns. The service and repository references are fixed at construction and forwarded
 * unchanged, while the AsyncRedissonManager is fetched again from the container on each run.
 * Exceptions are logged as warnings, and the finally block clears thread-bound request, tenant,
 * transaction and data source context.
 */
package com.lc.ibps.executions;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ThreadContextUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.framework.tx.TransactionHelper;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.saas.token.ITenantTokenService;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.context.RequestContext;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.async.AsyncConfig;
import com.lc.ibps.bpmn.async.AsyncRedissonManager;
import com.lc.ibps.bpmn.persistence.entity.BpmExecErrPo;
import com.lc.ibps.bpmn.repository.BpmExecErrRepository;
import com.lc.ibps.bpmn.repository.BpmExecParamsRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmAsyncUtil;
import com.lc.ibps.cloud.request.RequestLocal;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.redisson.api.RRateLimiter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;

public class SyncTaskExecExecution implements Function<Void, Void> {

	private final static Logger LOGGER = LoggerFactory.getLogger(SyncTaskExecExecution.class);
	
	/**
	 * Overwritten at the start of apply before any use, so the constructor value is never read.
	 */
	private AsyncRedissonManager asyncRedissonManager;
	private AsyncConfig asyncConfig; 
	/**
	 * Passed as the first service argument to BpmAsyncUtil.exec; bpmProcInstService has the same
	 * type and goes in a later position.
	 */
	private BpmProcInstService bpmInstService;
	private BpmBoService bpmBoService;
	private ITenantTokenService tokenService;
	private BpmExecErrRepository bpmExecErrRepository;
	private BpmExecParamsRepository bpmExecParamsRepository;
	private BpmProcInstService bpmProcInstService;
	private BpmTaskActionService bpmTaskActionService;
	private BpmInstRepository bpmInstRepository;
	private BpmTaskRepository bpmTaskRepository;
	/**
	 * Forwarded to BpmAsyncUtil.exec together with maxRepeatTimes; their effect is decided there.
	 */
	private boolean delete;
	private int maxRepeatTimes;
	
	/**
	 * @Description 
	 * 执行bpmn引擎的异步消息任务	
	 */
	public SyncTaskExecExecution(AsyncRedissonManager asyncRedissonManager, 
					AsyncConfig asyncConfig, 
					BpmProcInstService bpmInstService, 
					BpmBoService bpmBoService, 
					ITenantTokenService tokenService, 
					BpmExecErrRepository bpmExecErrRepository, 
					BpmExecParamsRepository bpmExecParamsRepository, 
					BpmProcInstService bpmProcInstService, 
					BpmTaskActionService bpmTaskActionService, 
					BpmInstRepository bpmInstRepository, 
					BpmTaskRepository bpmTaskRepository, 
					boolean delete, 
					int maxRepeatTimes) {
		this.asyncRedissonManager = asyncRedissonManager;
		this.asyncConfig = asyncConfig; 
		this.bpmInstService = bpmInstService;
		this.bpmBoService = bpmBoService;
		this.tokenService = tokenService;
		this.bpmExecErrRepository = bpmExecErrRepository;
		this.bpmExecParamsRepository = bpmExecParamsRepository;
		this.bpmProcInstService = bpmProcInstService;
		this.bpmTaskActionService = bpmTaskActionService;
		this.bpmInstRepository = bpmInstRepository;
		this.bpmTaskRepository = bpmTaskRepository;
		this.delete = delete;
		this.maxRepeatTimes = maxRepeatTimes;
	}

	@Override
	public Void apply(Void t) {
		RRateLimiter rateLimiter = null;
		try {
			
			// 执行时重新从容器获取
			asyncRedissonManager = AppUtil.getBean(AsyncRedissonManager.class);
			
			// 1.限流器获取令牌
			rateLimiter = asyncRedissonManager.getRateLimiter("waiting-queue");
			// Blocks for at most getTryAcquireTimeoutSeconds seconds; false means no permit
			// arrived and nothing is taken from the queue.
			boolean ticket = rateLimiter.tryAcquire(asyncConfig.getTryAcquireTimeoutSeconds(), TimeUnit.SECONDS);
			
			if(ticket) {
				// 2.执行异步任务
				@SuppressWarnings("unchecked")
				List<BpmExecErrPo> datas = (List<BpmExecErrPo>)asyncRedissonManager.consumeBounded("waiting-queue", asyncConfig.getBoundedTimeoutSeconds(), TimeUnit.SECONDS);
				// size is 0 for a null or empty list and only gates the log lines;
				// BpmAsyncUtil.exec is still called with the raw list.
				int size = BeanUtils.isNotEmpty(datas) ? datas.size() : 0;
				
				if(size > 0 && LOGGER.isInfoEnabled()) {
					LOGGER.info("{} - Async task exec datas of {}", Thread.currentThread().getName(), size);
				}
				
				BpmAsyncUtil.exec(bpmInstService, bpmBoService, tokenService, bpmExecErrRepository, bpmExecParamsRepository, bpmProcInstService, bpmTaskActionService, bpmInstRepository, bpmTaskRepository, 
						datas, delete, maxRepeatTimes);
				
				if(size > 0 && LOGGER.isDebugEnabled()) {
					LOGGER.debug("{} - Async task exec successful by {}", Thread.currentThread().getName(), size);
				}
			} else {
				if(LOGGER.isDebugEnabled()){
					LOGGER.debug("{} - Async task exec failure by no ticket", Thread.currentThread().getName());
				}
			}
		} catch (Exception e) {
			// Errors from acquiring, consuming or executing end the run here; nothing in this
			// method returns a consumed batch to the queue.
			if(LOGGER.isWarnEnabled()) {
				LOGGER.warn("{} - Warning Async task exec of {}", Thread.currentThread().getName(), e.getMessage());
			}
		} finally {
			// 清理数据源上下文
			DbContextHolder.clearDataSource();
			// Request attributes, tenant and BPMN context are dropped too, so nothing set while
			// executing the batch stays on this thread.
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
}
