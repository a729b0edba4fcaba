package com.lc.ibps.bpmn.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.ConcurrencyFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.repository.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmInstHisPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmApprovalRepository;
import com.lc.ibps.bpmn.repository.BpmInstHisRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/** Writes of the ended process instances: moving an instance into the history, and the clean-up of the history. */
@Service
public class BpmInstHis extends AbstractDomain<BpmInstHisPo> {

	private static final Logger LOGGER = LoggerFactory.getLogger(BpmInstHis.class);
	/** Ids deleted per statement. */
	private static final int CHUNK = 500;
	/** Runs of a clean-up that meets concurrent writes. */
	private static final int ATTEMPTS = 3;

	private BpmInstHisRepository bpmInstHisRepository;
	private BpmInstRepository bpmInstRepository;
	private BpmTaskRepository bpmTaskRepository;
	private BpmTaskAssignRepository bpmTaskAssignRepository;
	private BpmApprovalRepository bpmApprovalRepository;
	private TransactionTemplate transactionTemplate;
	private int keepDays = -1;

	@Autowired
	public void setBpmInstHisRepository(BpmInstHisRepository bpmInstHisRepository) {
		this.bpmInstHisRepository = bpmInstHisRepository;
	}

	@Autowired
	public void setBpmInstRepository(BpmInstRepository bpmInstRepository) {
		this.bpmInstRepository = bpmInstRepository;
	}

	@Autowired
	public void setBpmTaskRepository(BpmTaskRepository bpmTaskRepository) {
		this.bpmTaskRepository = bpmTaskRepository;
	}

	@Autowired
	public void setBpmTaskAssignRepository(BpmTaskAssignRepository bpmTaskAssignRepository) {
		this.bpmTaskAssignRepository = bpmTaskAssignRepository;
	}

	@Autowired
	public void setBpmApprovalRepository(BpmApprovalRepository bpmApprovalRepository) {
		this.bpmApprovalRepository = bpmApprovalRepository;
	}

	@Autowired
	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		this.transactionTemplate = new TransactionTemplate(transactionManager);
	}

	/** Days an ended instance is kept by the clean-up ({@code auto.clear.bpm.keep-days}); negative keeps them all. */
	@Value("${auto.clear.bpm.keep-days:-1}")
	public void setKeepDays(int keepDays) {
		this.keepDays = keepDays;
	}

	@Override
	protected JdbcRepository<BpmInstHisPo> getRepository() {
		return bpmInstHisRepository;
	}

	/**
	 * Moves an ended instance into the history: the history row (same id) is written with the instance's end time
	 * and run time (now, when not set), then the running row and its open tasks are deleted. Its approval records
	 * stay: they are the history of the instance. Answers the history row.
	 */
	@Transactional(rollbackFor = Exception.class)
	public BpmInstHisPo moveToHistory(BpmInstPo inst) {
		BpmInstHisPo his = new BpmInstHisPo(inst);
		if (his.getEndTime() == null) {
			his.setEndTime(new Date());
		}
		if (his.getDuration() == null && his.getCreateTime() != null) {
			his.setDuration(his.getEndTime().getTime() - his.getCreateTime().getTime());
		}
		bpmInstHisRepository.save(his);
		bpmTaskAssignRepository.deleteByInstIds(inst.getId());
		bpmTaskRepository.deleteByInstIds(inst.getId());
		bpmInstRepository.deleteByIds(inst.getId());
		return his;
	}

	/**
	 * Clears the ended history that {@code auto.clear.bpm.keep-days} names, on the current data source: the instances
	 * ended before the kept days, with their approval records; nothing when the days are negative. A run that loses a
	 * lock to concurrent writes (the task syncs) is rolled back and run again, up to {@value #ATTEMPTS} times.
	 */
	public void clear() {
		if (keepDays < 0) {
			return;
		}
		for (int attempt = 1;; attempt++) {
			try {
				transactionTemplate.executeWithoutResult(status -> clearEnded());
				return;
			} catch (ConcurrencyFailureException e) {
				if (attempt >= ATTEMPTS) {
					throw e;
				}
				LOGGER.warn("Clearing the history met concurrent writes (attempt {}), running it again: {}", attempt, e.getMessage());
			}
		}
	}

	private void clearEnded() {
		Date ended = new Date(System.currentTimeMillis() - keepDays * 86400000L);
		DefaultQueryFilter filter = new DefaultQueryFilter();
		filter.addFilterWithRealValue("END_TIME_", ended, ended, QueryOP.LESS);
		List<String> ids = new ArrayList<String>();
		for (BpmInstHisPo his : bpmInstHisRepository.query(filter)) {
			ids.add(his.getId());
		}
		for (int from = 0; from < ids.size(); from += CHUNK) {
			String[] chunk = ids.subList(from, Math.min(from + CHUNK, ids.size())).toArray(new String[0]);
			bpmApprovalRepository.deleteByInstIds(chunk);
			bpmInstHisRepository.deleteByIds(chunk);
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Cleared the history: {} ended instances", ids.size());
		}
	}
}
