-- Sample rows the jobs need; idempotent (INSERT IGNORE / REPLACE).

-- form service stand-in: leave requests (business object `leave` of the form `leaveForm`) to start processes from
INSERT IGNORE INTO ibps_form_bo_data (ID_, BO_CODE_, BO_VERSION_, DATA_, CREATE_TIME_, UPDATE_TIME_) VALUES
	('leave-sample-1', 'leave', 1, '{"id":"leave-sample-1","applicant":"alice","days":3,"startDate":"2024-07-01","reason":"Summer holiday"}', NOW(), NOW()),
	('leave-sample-2', 'leave', 1, '{"id":"leave-sample-2","applicant":"bob","days":1,"startDate":"2024-07-15","reason":"Moving house"}', NOW(), NOW()),
	('leave-sample-3', 'leave', 1, '{"id":"leave-sample-3","applicant":"carol","days":5,"startDate":"2024-08-05","reason":"Family visit"}', NOW(), NOW());

-- process definitions: `leaveProcess` (Leave request) and `noticeProcess` (Leave notice), which the approval of a
-- leave request triggers. The id of a definition row (ibps_bpm_define.ID_) is the definition id, its BPMN 2.0 XML
-- is the row of ibps_bpm_define_xml with the same ID_. What the engine reads from the XML:
--   the <process> (id = the definition key), its <startEvent>, <userTask>s, <endEvent>s and <sequenceFlow>s
--   (sourceRef -> targetRef),
--   on a userTask, activiti:assignee = the user id that handles it, where the expression ${starter} stands for
--   the user who started the instance, and activiti:candidateUsers = comma-separated ids of users any of whom may
--   take it (no assignee then),
--   on the startEvent, activiti:formKey = the key of the global (inner) form of the process, the same key as
--   ibps_bpm_define.FORM_KEY_ (the auto-restore job copies it from the XML onto the row).
INSERT IGNORE INTO ibps_bpm_define (ID_, NAME_, DEF_KEY_, DESC_, STATUS_, VERSION_, IS_MAIN_, FORM_KEY_, BPMN_DEF_ID_, CREATE_BY_, CREATE_TIME_, UPDATE_TIME_) VALUES
	('leaveProcess-def-1', 'Leave request', 'leaveProcess', 'An employee applies for leave, bob approves it.', 'deploy', 1, 'Y', 'leaveForm', 'leaveProcess:1', 'admin', NOW(), NOW()),
	('noticeProcess-def-1', 'Leave notice', 'noticeProcess', 'carol takes note of an approved leave.', 'deploy', 1, 'Y', 'leaveForm', 'noticeProcess:1', 'admin', NOW(), NOW());

REPLACE INTO ibps_bpm_define_xml (ID_, DEF_XML_) VALUES
	('leaveProcess-def-1', '<?xml version="1.0" encoding="UTF-8"?>
<definitions xmlns="http://www.omg.org/spec/BPMN/20100524/MODEL" xmlns:activiti="http://activiti.org/bpmn" id="leaveProcessDefinitions" targetNamespace="http://www.example.org/bpmn">
  <process id="leaveProcess" name="Leave request" isExecutable="true">
    <startEvent id="StartEvent1" name="Start" activiti:formKey="leaveForm"/>
    <sequenceFlow id="Flow1" sourceRef="StartEvent1" targetRef="UserTask1"/>
    <userTask id="UserTask1" name="Apply" activiti:assignee="${starter}"/>
    <sequenceFlow id="Flow2" sourceRef="UserTask1" targetRef="UserTask2"/>
    <userTask id="UserTask2" name="Approve" activiti:candidateUsers="bob"/>
    <sequenceFlow id="Flow3" sourceRef="UserTask2" targetRef="EndEvent1"/>
    <endEvent id="EndEvent1" name="End"/>
  </process>
</definitions>'),
	('noticeProcess-def-1', '<?xml version="1.0" encoding="UTF-8"?>
<definitions xmlns="http://www.omg.org/spec/BPMN/20100524/MODEL" xmlns:activiti="http://activiti.org/bpmn" id="noticeProcessDefinitions" targetNamespace="http://www.example.org/bpmn">
  <process id="noticeProcess" name="Leave notice" isExecutable="true">
    <startEvent id="StartEvent1" name="Start" activiti:formKey="leaveForm"/>
    <sequenceFlow id="Flow1" sourceRef="StartEvent1" targetRef="UserTask1"/>
    <userTask id="UserTask1" name="Take note" activiti:assignee="carol"/>
    <sequenceFlow id="Flow2" sourceRef="UserTask1" targetRef="EndEvent1"/>
    <endEvent id="EndEvent1" name="End"/>
  </process>
</definitions>');

-- trigger flow: agreeing at node UserTask2 (Approve) of leaveProcess may start noticeProcess
INSERT IGNORE INTO ibps_bpm_triger_flow (ID_, DEF_ID_, DEF_KEY_, NODE_ID_, ACTION_, TRIGER_FLOW_KEY_, CREATE_TIME_) VALUES
	('leaveProcess-triger-1', 'leaveProcess-def-1', 'leaveProcess', 'UserTask2', 'agree', 'noticeProcess', NOW());

-- user data handover: the built-in kinds of data (BpmUserDataHandoverType), handed over by the service itself and
-- not removable
INSERT IGNORE INTO ibps_bpm_user_data_handover (ID_, TYPE_, TYPE_NAME_, IS_ENABLED_, SN_, DESCRIPTION_, CREATE_BY_, CREATE_TIME_, UPDATE_TIME_) VALUES
	('handover-task', 'task', 'Pending tasks', 'Y', 1, 'The open tasks the user handles, owns, has locked or may take.', 'admin', NOW(), NOW()),
	('handover-define', 'define', 'Node users of process definitions', 'Y', 2, 'The user as assignee or candidate of the user tasks of the process definitions.', 'admin', NOW(), NOW());
