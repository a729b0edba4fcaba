/*
 * Drives asynchronous process-task execution. The auto* methods read switches and intervals from
 * the Environment and start scheduled executors. The public helpers build the read query and move
 * the results into a bounded queue: createDefaultQueryFilter builds a paged filter, and
 * readDatasPublicBounded pulls every page through the recursive whileRead. It then splits the rows
 * into per-process-instance groups plus one trailing group of merged tasks and publishes each
 * group to "waiting-queue". autoExecTask sets up the rate limiter and bounded queue for that name
 * before starting its schedulers.
 */
package com.lc.ibps.utils;

import cn.hutool.core.date.DateUtil;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lc.ibps.api.base.query.Direction;
import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.mybatis.domain.DefaultFieldSort;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.base.saas.token.ITenantTokenService;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.async.AsyncConfig;
import com.lc.ibps.bpmn.async.AsyncRedissonManager;
import com.lc.ibps.bpmn.constants.BpmnAsyncStatus;
import com.lc.ibps.bpmn.domain.BpmExecErr;
import com.lc.ibps.bpmn.persistence.entity.BpmExecErrPo;
import com.lc.ibps.bpmn.repository.BpmExecErrRepository;
import com.lc.ibps.bpmn.repository.BpmExecParamsRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.cloud.utils.ScheduledUtil;
import com.lc.ibps.executions.SyncTaskExecExecution;
import com.lc.ibps.executions.SyncTaskExecStatusExecution;
import com.lc.ibps.executions.SyncTaskPenddingExecution;
import com.lc.ibps.executions.SyncTaskReadDiffExecution;
import com.lc.ibps.executions.SyncTaskReadExecution;
import com.lc.ibps.executions.SyncTaskRetryExecution;
import com.lc.ibps.executions.SyncTaskRevokableExecution;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

/**
 * 流程任务自动执行API
 *
 */

public class BpmTaskSyncUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(BpmTaskSyncUtil.class);


	/**
	 * Disabled unless auto.sync.task.pending.open is true. In that case one
	 * SyncTaskPenddingExecution repeats every interval minutes, 5 by default.
	 */
	public static void autoSyncTaskPending(Environment env) {
		boolean isOpen  = EnvUtil.getProperty(env, "auto.sync.task.pending.open", Boolean.class, false);
		if (isOpen) {
		    long period = EnvUtil.getProperty(env, "auto.sync.task.pending.interval", Long.class, 5L);
			//启动部署到当前tomcat的定时任务
			ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1,"auto-sync-task-pending", 1, period, TimeUnit.MINUTES, new SyncTaskPenddingExecution());
		}
	}

    /**
     * Same pattern as the pending job, but with the revokable keys and SyncTaskRevokableExecution.
     */
    public static void autoSyncTaskRevokable(Environment env) {
        boolean isOpen  = EnvUtil.getProperty(env, "auto.sync.task.revokable.open", Boolean.class, false);
        if (isOpen) {
            long period = EnvUtil.getProperty(env, "auto.sync.task.revokable.interval", Long.class, 5L);
            //启动部署到当前tomcat的定时任务
            ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1,"auto-sync-task-revokable", 1, period, TimeUnit.MINUTES, new SyncTaskRevokableExecution());
        }
    }

	/**
	 * Off by default. When on, it starts four executors: read and exec run on second-based
	 * periods, while interrupted-recovery and delayed-reread run on minute-based periods.
	 */
	public static void autoExecTask(Environment env) {
		boolean isOpen  = EnvUtil.getProperty(env, "auto.async.task.open", Boolean.class, false);
		if (isOpen) {
			//异步队列管理
			AsyncRedissonManager asyncRedissonManager = AppUtil.getBean(AsyncRedissonManager.class);
			//配置参数

			AsyncConfig asyncConfig = AppUtil.getBean(AsyncConfig.class);
			//生成token
			ITenantTokenService tokenService = AppUtil.getBean(ITenantTokenService.class);
			//对象BpmExecErrRepository
			BpmExecErrRepository bpmExecErrRepository = AppUtil.getBean(BpmExecErrRepository.class);
			//对象 BpmExecErr
			BpmExecErr bpmExecErr = AppUtil.getBean(BpmExecErr.class);
			//异步流程起草参数BpmExecParamsRepository
			BpmExecParamsRepository bpmExecParamsRepository = AppUtil.getBean(BpmExecParamsRepository.class);
			BpmProcInstService bpmProcInstService = AppUtil.getBean(BpmProcInstService.class);
			BpmTaskActionService bpmTaskActionService = AppUtil.getBean(BpmTaskActionService.class);
			// Read through AppUtil rather than env and passed to the exec job as its delete flag,
			// with a default of true.
			boolean delete = AppUtil.getProperty("com.lc.ibps.async.business.delete", Boolean.class, true);
			
			// The limiter and the bounded queue are both keyed "waiting-queue", the same name
			// readDatasPublicBounded publishes to. Both are initialised before any of the four
			// executors below is created.
			asyncRedissonManager.initRateLimiter("waiting-queue", asyncConfig.getRate(), asyncConfig.getRateIntervalSeconds());
			asyncRedissonManager.initBoundedQueue("waiting-queue", asyncConfig.getBoundedCapacity(),null);
			// The read job's period is in seconds (TimeUnit.SECONDS below), unlike the
			// minute-based pending, interrupted and delayed jobs.
			long readPeriod = EnvUtil.getProperty(env, "auto.async.task.read.interval", Long.class, 5L);
			//分页
			int  readSize = EnvUtil.getProperty(env, "auto.async.task.read.size", Integer.class, 100);
			//时间误差(毫秒)
			int readOffsetMs = EnvUtil.getProperty(env, "auto.async.task.read.offset-ms", Integer.class, 0);
			//异步任务读取：循环读取数据添加到阻塞队列
			ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1,"auto-sync-task-read",60, readPeriod, TimeUnit.SECONDS,
					new SyncTaskReadExecution(readSize,bpmExecErrRepository,bpmExecErr,asyncRedissonManager,asyncConfig,tokenService,readOffsetMs));

			// execCoreSize (default 20) is given as the first argument of the exec scheduler,
			// where every other job passes 1. maxRepeatTimes defaults to 3.
			long execPeriod = EnvUtil.getProperty(env, "auto.async.task.exec.interval", Long.class, 5L);
			int execCoreSize = EnvUtil.getProperty(env, "auto.async.task.exec.core-size", Integer.class, 20);
			int maxRepeatTimes = EnvUtil.getProperty(env, "auto.async.task.exec.max-repeat-times", Integer.class, 3);
			BpmInstRepository bpmInstRepository = AppUtil.getBean(BpmInstRepository.class);
			BpmTaskRepository bpmTaskRepository = AppUtil.getBean(BpmTaskRepository.class);
			BpmProcInstService bpmInstService = AppUtil.getBean(BpmProcInstService.class);
			BpmBoService bpmBoService = AppUtil.getBean(BpmBoService.class);
			//异步任务执行：读取队列中数据执行业务
			ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(execCoreSize,"auto-sync-task-exec",60, execPeriod, TimeUnit.SECONDS,
					new SyncTaskExecExecution(asyncRedissonManager,asyncConfig,bpmInstService,bpmBoService,tokenService,bpmExecErrRepository,bpmExecParamsRepository,bpmProcInstService,bpmTaskActionService,bpmInstRepository,bpmTaskRepository,delete,maxRepeatTimes));

			//异步任务循环恢复失败数据
			long interruptedPeriod = EnvUtil.getProperty(env, "auto.async.task.interrupted.interval", Long.class, 30L);
			// The status and the cause written when recovering interrupted rows both default to
			// the FAILURE status value.
			String recoverStatus = EnvUtil.getProperty(env, "auto.async.task.interrupted.recover-status",String.class, BpmnAsyncStatus.FAILURE.getValue());
			String recoverCause = EnvUtil.getProperty(env, "auto.async.task.interrupted.recover-cause", String.class, BpmnAsyncStatus.FAILURE.getValue());
			//定时恢复执行中已超时的数据
			ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1,"auto-sync-task-interrupted",1, interruptedPeriod, TimeUnit.MINUTES,
					new SyncTaskExecStatusExecution(interruptedPeriod,bpmExecErr,recoverStatus,recoverCause));


			// The delayed job defaults to a 30-minute period, 100 rows per page and a 1000 ms
			// offset, whereas the read job's offset defaults to 0.
			long delayedPeriod = EnvUtil.getProperty(env, "auto.async.task.delayed.interval", Long.class, 30L);
			int delayedSize = EnvUtil.getProperty(env, "auto.async.task.delayed.size", Integer.class, 100);

			int delayedOffsetMs = EnvUtil.getProperty(env, "auto.async.task.delayed.offset-ms", Integer.class, 1000);

			//定时处理delayed等待重处理SyncTaskReadDiffExecution,查询异步执行未执行完成的数据，重新放入待处理队列中
			ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1,"auto-sync-task-delayed",1, delayedPeriod, TimeUnit.MINUTES,
					new SyncTaskReadDiffExecution(delayedSize,delayedPeriod,bpmExecErrRepository,bpmExecErr,asyncRedissonManager,asyncConfig,tokenService,delayedOffsetMs));
		}
	}

	 /**
	  * 全部数据处理
	  * @param readSize
	  * @param bpmExecErrRepository
	  * @param queryFilter
	  * @param allDatas
	  * @param datas
	  */
	private static void whileRead(int readSize, BpmExecErrRepository bpmExecErrRepository, DefaultQueryFilter queryFilter, List<BpmExecErrPo> allDatas, List<BpmExecErrPo> datas) {
		 // Stops on an empty page. A result that is not a PageList carries no paging data, so it
		 // is neither collected nor followed.
		 if (BeanUtils.isEmpty(datas) || !(datas instanceof PageList)) return;
		 allDatas.addAll(datas);
		 PageList<BpmExecErrPo> pageList = (PageList) datas;
		 // Substituting a new PageResult avoids a null dereference when the list carries none.
		 PageResult pageResult = pageList.getPageResult() != null ? pageList.getPageResult() : new PageResult();
		 if (pageResult.isHasNextPage()) {
			 DefaultPage page = new DefaultPage(pageResult.getNextPage(), readSize);
			 // Mutates the caller's filter, so after return its page points at the last page
			 // fetched. For example, 250 rows with readSize 100 take three queries (pages 1 to 3):
			 // one by the caller and two here, each followed by a recursive call.
			 queryFilter.setPage(page);
			 datas = bpmExecErrRepository.query(queryFilter);
			 whileRead(readSize, bpmExecErrRepository, queryFilter, allDatas, datas);
		 }
	}





	/**
	 * 创建自动执行查询语句
	 */
	public static DefaultQueryFilter createDefaultQueryFilter(int readSize,BpmExecErrRepository bpmExecErrRepository,Date current) {
		// Selects PENDDING rows created strictly before current, oldest first, starting at page 1
		// with readSize rows per page. For example, readSize 100 makes the first page the 100
		// oldest rows.
		DefaultQueryFilter queryFilter = new DefaultQueryFilter();

		queryFilter.addFilterWithRealValue("STATUS_", BpmnAsyncStatus.PENDDING.getValue(), BpmnAsyncStatus.PENDDING.getValue(), QueryOP.EQUAL, FieldRelation.AND);
		queryFilter.addFilterWithRealValue("CREATE_TIME_", current, current, QueryOP.LESS, FieldRelation.AND);
		List<FieldSort> fieldSortList = Lists.newArrayList();
		fieldSortList.add(new DefaultFieldSort("CREATE_TIME_", Direction.ASC));
		queryFilter.setFieldSortList(fieldSortList);
		DefaultPage defaultPage = new DefaultPage(1, readSize);
		queryFilter.setPage(defaultPage);
		return queryFilter;
	}


	/**
	 * 共有机制
	 * @param queryFilter
	 * @param readSize
	 * @param bpmExecErrRepository
	 * @param asyncRedissonManager
	 * @param asyncConfig
	 * @param exection 数据读取完成后执行的函数体,非必要
	 */
	public static void readDatasPublicBounded(DefaultQueryFilter queryFilter, int readSize,BpmExecErrRepository bpmExecErrRepository, AsyncRedissonManager asyncRedissonManager, AsyncConfig asyncConfig,
											  Function<Void,Void> exection,String logInfo,Date begin, Date end, ITenantTokenService tokenService, BpmExecErr bpmExecErr){
		// Loads every page of the filter into allDatas before anything is queued, so one call can
		// publish more than readSize rows.
		List<BpmExecErrPo> allDatas= Lists.newArrayList();
		List<BpmExecErrPo> datas = bpmExecErrRepository.query(queryFilter);

		//读取全部分页数据
		whileRead(readSize,bpmExecErrRepository,queryFilter,allDatas,datas);

		// The optional callback runs after reading and before publishing, even when no rows were
		// found.
		if (Objects.nonNull(exection)) exection.apply(null);
		if (BeanUtils.isNotEmpty(allDatas)) {
			//相同流程放入;
			Map<String, List<BpmExecErrPo>> queueDatas = Maps.newLinkedHashMap();
			List<String> taskIdList = Lists.newArrayList();
			//收集任务ID
			allDatas.forEach(po -> {
				taskIdList.add(po.getTaskId());
			});
			String[] taskIds = taskIdList.toArray(new String[0]);
			String batchTypeInner = "merge";
			StringJoiner errorJoiner = new StringJoiner(",");
			// Rows whose task id is in the set returned for merge mode are held back from the
			// per-instance groups and queued last.
			Set<String> batchTaskIds = BpmUtil.batchTask(batchTypeInner, taskIds, errorJoiner);
			Iterator<BpmExecErrPo> it = allDatas.iterator();
			while (it.hasNext()) {
				//队列
				BpmExecErrPo po = it.next();
				String taskId = po.getTaskId();
				//合并任务的必须跳过
				if (batchTaskIds.contains(taskId)) continue;
				String procInstId = po.getProInstId();
				// getOrDefault yields a new empty list for an unseen instance id, and that list is
				// then stored. An existing list already holds a row, so it is not replaced.
				// LinkedHashMap keeps instances in first-seen order.
				List<BpmExecErrPo> procInstTasks = queueDatas.getOrDefault(procInstId, Lists.newArrayList());
				if (BeanUtils.isEmpty(procInstTasks)) {
					queueDatas.put(procInstId, procInstTasks);
				}
				procInstTasks.add(po);
				//已放队列
				it.remove();
			}
			//合并的任务最后执行
			List<BpmExecErrPo> batchTasks = Lists.newArrayList();
			// The merged group gets a fresh unique key and is inserted after all instance groups,
			// so it is published last. After the first loop, allDatas holds only merged rows, so
			// the loop below moves all of them into this group.
			queueDatas.put(UniqueIdUtil.getId(), batchTasks);
			Iterator<BpmExecErrPo> batchTaskIte = allDatas.iterator();
			while (batchTaskIte.hasNext()) {
				BpmExecErrPo po = batchTaskIte.next();
				String taskId = po.getTaskId();
				//收集合并任务
				if (batchTaskIds.contains(taskId)) {
					batchTasks.add(po);
					batchTaskIte.remove();
				}
			}
			Collection<List<BpmExecErrPo>> values = queueDatas.values();
			Iterator<List<BpmExecErrPo>> queueIterator = values.iterator();
			// Removing through the values iterator deletes the map entry. Empty groups, such as
			// the merged group when nothing was merged, are therefore dropped, and values.size()
			// later counts only the published batches.
			while (queueIterator.hasNext()) {
				List<BpmExecErrPo> value = queueIterator.next();
				if (BeanUtils.isEmpty(value)) {
					queueIterator.remove();
					continue;
				}
				// Each group is one queue element. For example, rows A(p1), B(p2), C(p1) and
				// D(merged) become [A,C], [B] and [D], published in that order using the
				// configured bounded timeout in seconds and a SyncTaskRetryExecution.
				asyncRedissonManager.publishBounded("waiting-queue", value, asyncConfig.getBoundedTimeoutSeconds(), TimeUnit.SECONDS,
						new SyncTaskRetryExecution( tokenService, bpmExecErr));
			}
			if (LOGGER.isDebugEnabled()) {
				if (BeanUtils.isEmpty(begin)) {
					// batchs is the number of groups published and taskIds is the total row count.
					// An empty begin selects the "before end" wording instead of a range.
					LOGGER.debug("{} - Async task {} successful by batchs:{}/taskIds:{}, before {}", Thread.currentThread().getName(), logInfo, values.size(), taskIdList.size(), DateUtil.format(end, "yyyy-MM-dd HH:mm:ss"));
				} else {
					LOGGER.debug("{} - Async task {} successful by batchs:{}/taskIds:{}, between {} to {}", Thread.currentThread().getName(), logInfo, values.size(), taskIdList.size(), DateUtil.format(begin, "yyyy-MM-dd HH:mm:ss"), DateUtil.format(end, "yyyy-MM-dd HH:mm:ss"));
				}
			}
		} else {
			if (LOGGER.isDebugEnabled()) {
				if (BeanUtils.isEmpty(begin)) {
					LOGGER.debug("{} - Async task {} successful by batchs:0/taskIds:0, before {}", Thread.currentThread().getName(), logInfo, DateUtil.format(end, "yyyy-MM-dd HH:mm:ss"));
				} else {
					LOGGER.debug("{} - Async task {} successful by batchs:0/taskIds:0, between {} to {}", Thread.currentThread().getName(), logInfo, DateUtil.format(begin, "yyyy-MM-dd HH:mm:ss"), DateUtil.format(end, "yyyy-MM-dd HH:mm:ss"));
				}
			}
		}
	 }
}
