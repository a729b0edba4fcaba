package com.lc.ibps.bpmn.engine;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.domain.BpmInst;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovalPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmApprovalRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/**
 * The rules of the engine stand-in on the sample definition {@code leaveProcess} (start, UserTask1 for the starter,
 * UserTask2 for bob, end): the first node after the start, drafts, and ended instances read from the history.
 */
@SpringBootTest
class EngineRulesTest {

	private static final String DEF_ID = "leaveProcess-def-1";
	private static final String DEF_KEY = "leaveProcess";

	@Autowired
	private BpmProcInstService procInstService;
	@Autowired
	private BpmTaskActionService taskActionService;
	@Autowired
	private IBpmDefineReader defineReader;
	@Autowired
	private BpmInstRepository instRepository;
	@Autowired
	private BpmTaskRepository taskRepository;
	@Autowired
	private BpmTaskAssignRepository taskAssignRepository;
	@Autowired
	private BpmApprovalRepository approvalRepository;
	@Autowired
	private BpmInst bpmInst;

	private final List<String> created = new ArrayList<String>();

	@AfterEach
	void cleanUp() {
		if (!created.isEmpty()) {
			bpmInst.removeByIds(created.toArray(new String[0]));
		}
		ContextUtil.cleanAll();
	}

	@Test
	void theFirstUserNodeAfterTheStartGetsTheTaskOfTheStarter() {
		List<IBpmNodeDefine> firstNodes = defineReader.findStartNode(DEF_ID);
		assertThat(firstNodes).extracting(IBpmNodeDefine::getNodeId).containsExactly("UserTask1");
		assertThat(firstNodes.get(0).getOutgoingNodeList()).extracting(IBpmNodeDefine::getNodeId).containsExactly("UserTask2");

		signIn("alice", "Alice");
		IBpmProcInst started = start(startCmd());
		BpmInstPo inst = instRepository.get(started.getId());
		assertThat(inst.getStatus()).isEqualTo("running");
		assertThat(inst.getCreateBy()).isEqualTo("alice");
		assertThat(inst.getProcDefKey()).isEqualTo(DEF_KEY);
		assertThat(inst.getBpmnInstId()).isNotBlank();

		List<BpmTaskPo> tasks = taskRepository.findByInstId(inst.getId());
		assertThat(tasks).hasSize(1);
		assertThat(tasks.get(0).getNodeId()).isEqualTo("UserTask1");
		assertThat(tasks.get(0).getExecutor()).isEqualTo("alice");

		List<BpmApprovalPo> approvals = approvalRepository.findByInstId(inst.getId());
		assertThat(approvals).extracting(BpmApprovalPo::getNodeId).containsExactlyInAnyOrder("StartEvent1", "UserTask1");
		BpmApprovalPo startRow = approvals.stream().filter(a -> "StartEvent1".equals(a.getNodeId())).findFirst().get();
		assertThat(startRow.getStatus()).isEqualTo(ActionType.START.getKey());
		assertThat(startRow.getAuditor()).isEqualTo("alice");
		BpmApprovalPo taskRow = approvals.stream().filter(a -> "UserTask1".equals(a.getNodeId())).findFirst().get();
		assertThat(taskRow.getStatus()).isEqualTo(NodeStatus.PENDING.getKey());
		assertThat(taskRow.getTaskId()).isEqualTo(tasks.get(0).getId());
	}

	@Test
	void aDraftHasNoTaskUntilItIsStarted() {
		signIn("alice", "Alice");
		IbpsProcInstCmd draftCmd = startCmd();
		IBpmProcInst draft = procInstService.saveDraft(draftCmd);
		created.add(draft.getId());
		assertThat(instRepository.get(draft.getId()).getStatus()).isEqualTo("draft");
		assertThat(taskRepository.findByInstId(draft.getId())).isEmpty();
		assertThat(approvalRepository.findByInstId(draft.getId())).isEmpty();

		IbpsProcInstCmd startCmd = startCmd();
		startCmd.setInstId(draft.getId());
		IBpmProcInst started = start(startCmd);
		assertThat(started.getId()).isEqualTo(draft.getId());
		assertThat(instRepository.get(draft.getId()).getStatus()).isEqualTo("running");
		assertThat(taskRepository.findByInstId(draft.getId())).extracting(BpmTaskPo::getNodeId).containsExactly("UserTask1");

		// a started instance is not a draft any more: starting it again is refused
		IbpsProcInstCmd again = startCmd();
		again.setInstId(draft.getId());
		assertThatThrownBy(() -> procInstService.startProcInst(again)).isInstanceOf(RuntimeException.class);
		assertThat(taskRepository.findByInstId(draft.getId())).hasSize(1);
	}

	@Test
	void anEndedInstanceIsReadFromTheHistory() {
		signIn("alice", "Alice");
		IBpmProcInst started = start(startCmd());
		String instId = started.getId();
		taskActionService.finishTask(agree(taskRepository.findByInstId(instId).get(0).getId(), "Please approve"));

		// the second node waits for bob, its candidate; nobody else may handle it
		List<BpmTaskPo> tasks = taskRepository.findByInstId(instId);
		assertThat(tasks).extracting(BpmTaskPo::getNodeId).containsExactly("UserTask2");
		assertThat(tasks.get(0).getExecutor()).isNull();
		assertThat(taskAssignRepository.findByTaskId(tasks.get(0).getId())).extracting(BpmTaskAssignPo::getExecutor).containsExactly("bob");
		String secondTask = tasks.get(0).getId();
		signIn("carol", "Carol");
		assertThatThrownBy(() -> taskActionService.finishTask(agree(secondTask, "Not mine"))).isInstanceOf(PermissionException.class);

		signIn("bob", "Bob");
		taskActionService.finishTask(agree(secondTask, "Approved"));

		assertThat(instRepository.get(instId)).isNull();
		BpmInstPo ended = instRepository.getHistoryById(instId);
		assertThat(ended).isNotNull();
		assertThat(ended.getStatus()).isEqualTo("end");
		assertThat(ended.getResultType()).isEqualTo(ActionType.AGREE.getKey());
		assertThat(ended.getEndTime()).isNotNull();
		assertThat(taskRepository.findByInstId(instId)).isEmpty();
		// the history of what was done stays
		List<BpmApprovalPo> approvals = approvalRepository.findByInstId(instId);
		assertThat(approvals).hasSize(3);
		assertThat(approvals).allSatisfy(a -> assertThat(a.getCompleteTime()).isNotNull());
		assertThat(approvals).filteredOn(a -> "UserTask2".equals(a.getNodeId())).extracting(BpmApprovalPo::getAuditor).containsExactly("bob");
	}

	private IBpmProcInst start(IbpsProcInstCmd cmd) {
		IBpmProcInst inst = procInstService.startProcInst(cmd);
		created.add(inst.getId());
		return inst;
	}

	/** A start of the sample definition without business data, under a business key of its own. */
	private static IbpsProcInstCmd startCmd() {
		IbpsProcInstCmd cmd = new IbpsProcInstCmd();
		cmd.setActionName(ActionType.START.getKey());
		cmd.setProcDefId(DEF_ID);
		cmd.setFlowKey(DEF_KEY);
		cmd.setBusinessKey("engine-test-" + UniqueIdUtil.getId());
		cmd.setSubject("Engine rules test");
		return cmd;
	}

	private static IbpsTaskFinishCmd agree(String taskId, String opinion) {
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		cmd.setTaskId(taskId);
		cmd.setActionName(ActionType.AGREE.getKey());
		cmd.setOpinion(opinion);
		return cmd;
	}

	private static void signIn(String id, String name) {
		ContextUtil.cleanAll();
		ContextUtil.setCurrentUser(new User() {
			@Override
			public String getUserId() {
				return id;
			}

			@Override
			public String getFullname() {
				return name;
			}

			@Override
			public boolean isSuper() {
				return false;
			}
		});
	}
}
