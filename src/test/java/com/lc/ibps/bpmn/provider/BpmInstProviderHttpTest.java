/*
 * Exercises the synchronous process instance endpoints over real HTTP, each request sending its
 * user in the X-Authorization-userid header and JSON as content type. Tests create instances
 * through start, saveDraft or the business-data endpoints, then read them back through get, query
 * and getByDefKeyBizKey, so most checks depend on the start endpoints working first. Business keys
 * come from newId so they stay distinct across calls, and leave records are written straight
 * through IBoInstanceService where an endpoint needs existing business data. Answers are maps with
 * state, message, cause, data and variables; assertSuccess checks state, and data and vars pick
 * out the parts.
 */
package com.lc.ibps.bpmn.provider;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IBoInstanceService;

/**
 * Process instance endpoints over HTTP (synchronous forms): instances of the sample definition {@code leaveProcess}
 * (form {@code leaveForm}), started by alice unless a test says otherwise.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BpmInstProviderHttpTest {

	private static final String DEF_KEY = "leaveProcess";
	private static final String DEF_ID = "leaveProcess-def-1";
	private static final String FORM_KEY = "leaveForm";
	private static final String ALICE = "alice";
	private static final int SUCCESS = StateEnum.SUCCESS.getCode();
	/**
	 * Combined with nanoTime in newId so two ids made within the same clock reading still differ.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();

	@Autowired
	private TestRestTemplate http;

	@Autowired
	private IBoInstanceService boInstanceService;

	// ---- list, read, save and remove

	@Test
	void instancesAreListedReadSavedAndRemoved() {
		String first = start(leaveData(null, 2)).get("proInstId").toString();
		String second = start(leaveData(null, 3)).get("proInstId").toString();
		// saveDraft puts the new id under variables, like start.
		String draft = vars(assertSuccess(post(ALICE, "/bpm/inst/saveDraft", request("defId", DEF_ID, "data", leaveData(null, 1))))).get("proInstId").toString();

		// the default status filter lists drafts and running instances
		assertThat(queryIds(request("ID_", List.of(first, second, draft)))).containsExactlyInAnyOrder(first, second, draft);
		// get returns the instance under data; a started one reads "running", a saved draft
		// "draft".
		Map<String, Object> one = data(assertSuccess(get(ALICE, "/bpm/inst/get?id=" + first)));
		assertThat(one.get("id")).isEqualTo(first);
		assertThat(one.get("procDefKey")).isEqualTo(DEF_KEY);
		assertThat(one.get("status")).isEqualTo("running");
		assertThat(data(get(ALICE, "/bpm/inst/get?id=" + draft)).get("status")).isEqualTo("draft");

		// save changes the given values only; an ended status drops out of the default list
		assertSuccess(post(ALICE, "/bpm/inst/save", Map.of("id", second, "subject", "Renamed leave", "status", "end")));
		// Fields left out of the save body, such as procDefKey, keep their stored values.
		Map<String, Object> saved = data(get(ALICE, "/bpm/inst/get?id=" + second));
		assertThat(saved.get("subject")).isEqualTo("Renamed leave");
		assertThat(saved.get("procDefKey")).isEqualTo(DEF_KEY);
		// Filtering by the three ids keeps other tests' instances out; naming STATUS_ end lists
		// the ended one alone.
		assertThat(queryIds(request("ID_", List.of(first, second, draft)))).containsExactlyInAnyOrder(first, draft);
		assertThat(queryIds(request("ID_", List.of(first, second, draft), "STATUS_", "end"))).containsExactly(second);

		// bob may not delete alice's instance: a warning, nothing deleted
		Map<String, Object> refused = get("bob", "/bpm/inst/remove?ids=" + first);
		// A refusal is WARN, not an error: canDeleteIds lists what may go, empty here, and the
		// instance can still be read.
		assertThat(refused.get("state")).isEqualTo(StateEnum.WARN.getCode());
		assertThat((String) refused.get("cause")).isNotBlank();
		assertThat(vars(refused).get("canDeleteIds")).isEqualTo("");
		assertThat(data(get(ALICE, "/bpm/inst/get?id=" + first))).isNotNull();

		// a super user deletes anyone's; alice deletes her own
		assertSuccess(get("admin", "/bpm/inst/remove?ids=" + first));
		// A deleted instance answers with null data, not an error.
		assertThat(get(ALICE, "/bpm/inst/get?id=" + first).get("data")).isNull();
		// ids take a comma-separated list; a draft is removed the same way.
		assertSuccess(get(ALICE, "/bpm/inst/remove?ids=" + second + "," + draft));
		assertThat(get(ALICE, "/bpm/inst/get?id=" + draft).get("data")).isNull();
	}

	// ---- prepare a start

	@SuppressWarnings("unchecked")
	@Test
	void aStartIsPrepared() {
		Map<String, Object> toStart = data(assertSuccess(get(ALICE, "/bpm/inst/toStart?defKey=" + DEF_KEY)));
		assertThat(toStart.get("defId")).isEqualTo(DEF_ID);
		assertThat(toStart.get("nodeId")).isEqualTo("UserTask1");
		// Only the key's presence is checked, not its value.
		assertThat(toStart).containsKey("firstNodeUserAssign");

		// Without proInstId, getFormData describes a fresh start: isStart true, start and
		// saveDraft buttons, the leave form, and UserTask1 as node.
		Map<String, Object> form = assertSuccess(get(ALICE, "/bpm/inst/getFormData?defId=" + DEF_ID));
		Map<String, Object> formData = data(form);
		assertThat(formData.get("isStart")).isEqualTo(true);
		assertThat((List<Map<String, Object>>) formData.get("buttons")).extracting(b -> b.get("alias")).contains("start", "saveDraft");
		assertThat(((Map<String, Object>) formData.get("formModel")).get("key")).isEqualTo(FORM_KEY);
		// permissions arrives as a JSON string, so it is checked as text.
		assertThat((String) formData.get("permissions")).contains("\"applicant\":\"e\"");
		assertThat(((Map<String, Object>) formData.get("attributes")).get("nodeId")).isEqualTo("UserTask1");
		// fieldCache comes under variables, not data.
		assertThat((Map<String, Object>) vars(form).get("fieldCache")).containsKeys("applicant", "days", "reason");

		Map<String, Object> outgoing = vars(assertSuccess(post(ALICE, "/bpm/inst/startOutgoing", Map.of("defId", DEF_ID, "data", leaveData(null, 2)))));
		assertThat(outgoing.get("defId")).isEqualTo(DEF_ID);
		List<Map<String, Object>> nodes = (List<Map<String, Object>>) outgoing.get("outgoingNodes");
		assertThat(nodes).isNotEmpty();
		Map<String, List<Map<String, Object>>> users = (Map<String, List<Map<String, Object>>>) outgoing.get("outgoingNodesUsersMap");
		for (Map<String, Object> node : nodes) {
			String nodeId = (String) node.get("nodeId");
			assertThat(nodeId).isIn("UserTask1", "UserTask2");
			// the first node goes to the starter, the approval to bob
			assertThat(users.get(nodeId)).extracting(u -> u.get("id")).contains("UserTask1".equals(nodeId) ? ALICE : "bob");
		}
		// Only the key's presence is checked.
		assertThat(outgoing).containsKey("nodeSupportSelectPath");
	}

	// ---- start and drafts

	@SuppressWarnings("unchecked")
	@Test
	void startsAndSavesADraft() throws InterruptedException {
		// Its own key, so the stored record and the new instance can be found by it.
		String pk = newId();
		Map<String, Object> started = start(leaveData(pk, 4));
		assertThat(started.get("bizKey")).isEqualTo(pk);
		assertThat((String) started.get("bpmInstId")).isNotBlank();
		// the business data was saved with the form service under the business key
		APIResult<DataObjectModel> stored = boInstanceService.getDataObject("table", pk, "leave", 1);
		// Read with the same "table", "leave", 1 that newLeaveRecord uses to save.
		assertThat(stored.isSuccess()).isTrue();
		assertThat(stored.getData().getData()).contains("\"days\":4");

		Map<String, Object> draft = vars(assertSuccess(post(ALICE, "/bpm/inst/saveDraft", request("defId", DEF_ID, "data", leaveData(null, 6)))));
		String draftId = (String) draft.get("proInstId");
		assertThat(data(get(ALICE, "/bpm/inst/get?id=" + draftId)).get("status")).isEqualTo("draft");

		// the draft opens again with its data and the button that removes it
		Map<String, Object> draftForm = data(assertSuccess(get(ALICE, "/bpm/inst/getFormData?defId=" + DEF_ID + "&proInstId=" + draftId)));
		// With proInstId the same call opens the draft: isStart false, removeDraft among the
		// buttons, boData holding the saved days of 6.
		assertThat(draftForm.get("isStart")).isEqualTo(false);
		assertThat((List<Map<String, Object>>) draftForm.get("buttons")).extracting(b -> b.get("alias")).contains("removeDraft");
		assertThat(String.valueOf(draftForm.get("boData"))).contains("6");

		// the async form answers at once and starts shortly after
		String later = newId();
		assertSuccess(post(ALICE, "/bpm/inst/startAsync", request("defId", DEF_ID, "data", leaveData(later, 3))));
		// Up to 50 polls 100 ms apart, about five seconds; if the instance never appears, reading
		// its status after the loop fails the test.
		for (int i = 0; i < 50 && get(ALICE, "/bpm/inst/getByDefKeyBizKey?bizKey=" + later).get("data") == null; i++) {
			Thread.sleep(100);
		}
		assertThat(data(get(ALICE, "/bpm/inst/getByDefKeyBizKey?bizKey=" + later)).get("status")).isEqualTo("running");
	}

	// ---- start from business data

	@SuppressWarnings("unchecked")
	@Test
	void startsFromBusinessData() {
		String fromList = newLeaveRecord(3);
		Map<String, Object> before = assertSuccess(get(ALICE, "/bpm/inst/isStart?id=" + fromList + "&defKey=" + DEF_KEY));
		// Before any start, isStart succeeds with false as data.
		assertThat(before.get("data")).isEqualTo(false);

		assertSuccess(get(ALICE, "/bpm/inst/startFlowFromList?ids=" + fromList + "&formKey=" + FORM_KEY + "&defKey=" + DEF_KEY));
		assertThat(data(get(ALICE, "/bpm/inst/getByDefKeyBizKey?defKey=" + DEF_KEY + "&bizKey=" + fromList)).get("bizKey")).isEqualTo(fromList);
		// started now: isStart answers with the error that says so, and a second start is refused
		Map<String, Object> after = get(ALICE, "/bpm/inst/isStart?id=" + fromList + "&defKey=" + DEF_KEY);
		assertThat(after.get("state")).isEqualTo(StateEnum.ERROR_BPMN.getCode());
		assertThat((String) after.get("cause")).contains("already started");
		Map<String, Object> again = get(ALICE, "/bpm/inst/startFlowFromList?ids=" + fromList + "&formKey=" + FORM_KEY + "&defKey=" + DEF_KEY);
		// A second start of the same record is refused with ERROR_BPMN.
		assertThat(again.get("state")).isEqualTo(StateEnum.ERROR_BPMN.getCode());

		String edited = newId();
		// pk and the data's id are the same key, and dataId in the answer echoes it.
		Map<String, Object> fromEdit = assertSuccess(post(ALICE, "/bpm/inst/startFlowFromEdit", Map.of("flowKey", DEF_KEY, "pk", edited, "data", leaveData(edited, 7))));
		assertThat(vars(fromEdit).get("dataId")).isEqualTo(edited);

		String a = newLeaveRecord(1);
		String b = newLeaveRecord(2);
		// One call with comma-separated ids starts an instance for each of a and b.
		assertSuccess(post(ALICE, "/bpm/inst/startFlowFromListByRequest", request("ids", a + "," + b, "formKey", FORM_KEY, "defKey", DEF_KEY)));
		assertThat(data(get(ALICE, "/bpm/inst/getByDefKeyBizKey?defKey=" + DEF_KEY + "&bizKey=" + a))).isNotNull();
		assertThat(data(get(ALICE, "/bpm/inst/getByDefKeyBizKey?defKey=" + DEF_KEY + "&bizKey=" + b))).isNotNull();

		String byRequest = newId();
		// busDataStartVo is JSON text whose data field holds the leave JSON as a quoted string,
		// hence quote.
		String busDataStartVo = "{\"flowKey\":\"" + DEF_KEY + "\",\"pk\":\"" + byRequest + "\",\"data\":" + quote(leaveData(byRequest, 5)) + "}";
		Map<String, Object> fromEditByRequest = assertSuccess(post(ALICE, "/bpm/inst/startFlowFromEditByRequest", request("busDataStartVo", busDataStartVo)));
		assertThat(vars(fromEditByRequest).get("dataId")).isEqualTo(byRequest);

		String sub = newId();
		// The body is a list of start entries; the started instances come back under
		// variables.data.
		Map<String, Object> subStart = assertSuccess(post(ALICE, "/bpm/inst/startSubDefDataList", List.of(Map.of("defKey", DEF_KEY, "pk", sub, "boData", leaveData(sub, 2)))));
		List<Map<String, Object>> started = (List<Map<String, Object>>) vars(subStart).get("data");
		assertThat(started).extracting(s -> s.get("bizKey")).containsExactly(sub);
		assertThat((String) started.get(0).get("id")).isNotBlank();

		// business data that does not exist is reported by the form service, nothing is started
		Map<String, Object> missing = get(ALICE, "/bpm/inst/startFlowFromList?ids=no-such-leave&formKey=" + FORM_KEY + "&defKey=" + DEF_KEY);
		// A missing record gives ERROR, not ERROR_BPMN.
		assertThat(missing.get("state")).isEqualTo(StateEnum.ERROR.getCode());
		assertThat(get(ALICE, "/bpm/inst/getByDefKeyBizKey?defKey=" + DEF_KEY + "&bizKey=no-such-leave").get("data")).isNull();
	}

	// ---- forms and history

	@SuppressWarnings("unchecked")
	@Test
	void formsAndHistoryOfAnInstance() {
		Map<String, Object> started = start(leaveData(null, 2));
		String instId = (String) started.get("proInstId");
		String bizKey = (String) started.get("bizKey");

		Map<String, Object> formInfo = data(assertSuccess(get(ALICE, "/bpm/inst/instFormInfo?instId=" + instId)));
		assertThat(formInfo).containsKey("formModel");

		// By instId every history entry carries that instance id.
		List<Map<String, Object>> history = (List<Map<String, Object>>) assertSuccess(post(ALICE, "/bpm/inst/flowHistory", Map.of("instId", instId))).get("data");
		assertThat(history).allSatisfy(h -> assertThat(h.get("procInstId")).isEqualTo(instId));
		List<Map<String, Object>> byBizKey = (List<Map<String, Object>>) assertSuccess(post(ALICE, "/bpm/inst/flowHistory", Map.of("defKey", DEF_KEY, "bizKey", bizKey))).get("data");
		// The same history by defKey and bizKey: the same ids in the same order.
		assertThat(byBizKey).extracting(h -> h.get("id")).containsExactlyElementsOf(history.stream().map(h -> h.get("id")).toList());

		assertThat(assertSuccess(post(ALICE, "/bpm/inst/flowHistoryAndOpinion", Map.of("instId", instId))).get("data")).isInstanceOf(Map.class);
		assertThat((List<Object>) assertSuccess(get(ALICE, "/bpm/inst/flowHistorySign?batch=no-batch")).get("data")).isEmpty();
		// No sub-process is called at UserTask1, so the list is empty.
		assertThat((List<Object>) assertSuccess(get(ALICE, "/bpm/inst/flowHistoryCallSub?instId=" + instId + "&nodeId=UserTask1")).get("data")).isEmpty();
	}

	// ---- diagrams and paths

	@SuppressWarnings("unchecked")
	@Test
	void diagramsAndPaths() {
		Map<String, Object> started = start(leaveData(null, 2));
		String instId = (String) started.get("proInstId");

		Map<String, Object> image = data(assertSuccess(get(ALICE, "/bpm/inst/flowImage?id=" + instId)));
		assertThat(image.get("instId")).isEqualTo(instId);
		assertThat((String) image.get("image")).isNotBlank();
		// The image is found by defKey and bizKey as well as by id.
		Map<String, Object> byBizKey = data(assertSuccess(get(ALICE, "/bpm/inst/flowImage?defKey=" + DEF_KEY + "&bizKey=" + started.get("bizKey"))));
		assertThat(byBizKey.get("instId")).isEqualTo(instId);

		Map<String, Object> xml = data(assertSuccess(get(ALICE, "/bpm/inst/flowImageXml?instId=" + instId)));
		assertThat((String) xml.get("xml")).contains("<process id=\"" + DEF_KEY + "\"");
		assertThat((List<Object>) xml.get("statusColorList")).isNotEmpty();
		assertThat(xml.get("styleMap")).isInstanceOf(Map.class);
		Map<String, Object> byDefId = data(assertSuccess(get(ALICE, "/bpm/inst/flowImageXml?defId=" + DEF_ID)));
		assertThat((String) byDefId.get("xml")).contains("UserTask2");
		// From the definition alone styleMap is empty, unlike the instance's.
		assertThat((Map<String, Object>) byDefId.get("styleMap")).isEmpty();

		List<Map<String, Object>> path = (List<Map<String, Object>>) assertSuccess(post(ALICE, "/bpm/inst/flowPathSimulation", Map.of("defId", DEF_ID))).get("data");
		// Simulated from the definition, the path runs through all four nodes in order; index 2 is
		// UserTask2, whose executors include bob.
		assertThat(path).extracting(p -> p.get("nodeId")).containsExactly("StartEvent1", "UserTask1", "UserTask2", "EndEvent1");
		assertThat((List<Map<String, Object>>) path.get(2).get("executors")).extracting(u -> u.get("id")).contains("bob");
		List<Map<String, Object>> fromInst = (List<Map<String, Object>>) assertSuccess(post(ALICE, "/bpm/inst/flowPathSimulation", Map.of("instId", instId))).get("data");
		// From a started instance the start event is already behind, so it is left out.
		assertThat(fromInst).extracting(p -> p.get("nodeId")).doesNotContain("StartEvent1").contains("UserTask2", "EndEvent1");
	}

	// ---- look-ups

	@Test
	void lookUpsByBusinessKey() {
		Map<String, Object> started = start(leaveData(null, 2));
		String bizKey = (String) started.get("bizKey");

		Map<String, Object> inst = data(assertSuccess(get(ALICE, "/bpm/inst/getByDefKeyBizKey?defKey=" + DEF_KEY + "&bizKey=" + bizKey)));
		assertThat(inst.get("id")).isEqualTo(started.get("proInstId"));
		assertThat(data(assertSuccess(get(ALICE, "/bpm/inst/getByDefKeyBizKey?bizKey=" + bizKey))).get("id")).isEqualTo(started.get("proInstId"));
		// A bizKey under another definition's key: success with null data.
		assertThat(assertSuccess(get(ALICE, "/bpm/inst/getByDefKeyBizKey?defKey=noticeProcess&bizKey=" + bizKey)).get("data")).isNull();

		// no instance of the business key: no action
		assertThat(assertSuccess(get(ALICE, "/bpm/inst/getActionStatus?bizKey=no-such-key")).get("data")).isEqualTo("");
	}

	// ---- harmless mistakes

	@Test
	void harmlessMistakesAreAnsweredInTheResult() {
		Map<String, Object> unknownKey = get(ALICE, "/bpm/inst/toStart?defKey=noSuchProcess");
		assertThat(unknownKey.get("state")).isEqualTo(StateEnum.ERROR_BPMN.getCode());
		// message is the fixed StateEnum text; the unknown key shows in cause.
		assertThat(unknownKey.get("message")).isEqualTo(StateEnum.ERROR_BPMN.getText());
		assertThat((String) unknownKey.get("cause")).contains("noSuchProcess");

		Map<String, Object> noIds = post(ALICE, "/bpm/inst/flowHistory", Map.of());
		assertThat(noIds.get("state")).isEqualTo(StateEnum.ERROR_BPMN.getCode());
		assertThat((String) noIds.get("cause")).contains(StateEnum.ERROR_BPMN_INST_ID.getText());

		// ignoreInstIdNull turns the missing-id error into WARN with null data.
		Map<String, Object> ignored = post(ALICE, "/bpm/inst/flowHistory", Map.of("ignoreInstIdNull", true));
		assertThat(ignored.get("state")).isEqualTo(StateEnum.WARN.getCode());
		assertThat(ignored.get("data")).isNull();

		// validateData true with no data is refused.
		Map<String, Object> noData = post(ALICE, "/bpm/inst/startOutgoing", Map.of("defId", DEF_ID, "validateData", true));
		assertThat(noData.get("state")).isEqualTo(StateEnum.ERROR_BPMN.getCode());
	}

	// ---- helpers

	/** Starts the sample definition with the business data; the result's variables. */
	private Map<String, Object> start(String data) {
		return vars(assertSuccess(post(ALICE, "/bpm/inst/start", request("defId", DEF_ID, "data", data))));
	}

	/** Stores a new leave request with the form service; its id. */
	private String newLeaveRecord(int days) {
		String id = newId();
		// Stored as "table" under "leave" with 1, the same values startsAndSavesADraft reads with.
		APIResult<String> saved = boInstanceService.saveDataObject("table", new DataObjectModel("leave", 1, id, leaveData(id, days)));
		assertThat(saved.isSuccess()).isTrue();
		return id;
	}

	private static String newId() {
		// E.g. "leave-t" + nanoTime + "-1" for the first call.
		return "leave-t" + System.nanoTime() + "-" + SEQ.incrementAndGet();
	}

	/** A leave request as JSON, with its id when given. */
	private static String leaveData(String id, int days) {
		// leaveData(null, 2) gives {"applicant":"alice","days":2,...}; with an id it starts with
		// "id":"<id>",.
		return "{" + (id == null ? "" : "\"id\":\"" + id + "\",") + "\"applicant\":\"alice\",\"days\":" + days
				+ ",\"startDate\":\"2024-09-02\",\"reason\":\"Holiday\"}";
	}

	private static String quote(String json) {
		// Backslashes are escaped before quotes, since escaping quotes first would double the
		// backslashes just added; {"a":1} becomes "{\"a\":1}".
		return "\"" + json.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** An APIRequest body with these parameters (key, value, key, value...). */
	private static Map<String, Object> request(Object... keyValues) {
		List<Map<String, Object>> parameters = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < keyValues.length; i += 2) {
			// LinkedHashMap keeps key before value in each entry, since Map.of fixes no order.
			Map<String, Object> parameter = new LinkedHashMap<String, Object>();
			parameter.put("key", keyValues[i]);
			parameter.put("value", keyValues[i + 1]);
			parameters.add(parameter);
		}
		// Every request asks for page 1 with limit 50, so queryIds sees at most 50 rows.
		return Map.of("parameters", parameters, "requestPage", Map.of("pageNo", 1, "limit", 50));
	}

	@SuppressWarnings("unchecked")
	private List<Object> queryIds(Map<String, Object> request) {
		Map<String, Object> page = data(assertSuccess(post(ALICE, "/bpm/inst/query", request)));
		// query returns a page whose rows sit in dataResult under data.
		List<Map<String, Object>> rows = (List<Map<String, Object>>) page.get("dataResult");
		return rows.stream().map(r -> r.get("id")).toList();
	}

	private Map<String, Object> get(String user, String url) {
		return exchange(HttpMethod.GET, user, url, null);
	}

	private Map<String, Object> post(String user, String url, Object body) {
		return exchange(HttpMethod.POST, user, url, body);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> exchange(HttpMethod method, String user, String url, Object body) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Authorization-userid", user);
		// Sent even on GET with no body.
		headers.setContentType(MediaType.APPLICATION_JSON);
		Map<String, Object> result = http.exchange(url, method, new HttpEntity<Object>(body, headers), Map.class).getBody();
		// Only a non-null body is asserted; callers check state with assertSuccess where success
		// is expected.
		assertThat(result).as("answer of %s %s", method, url).isNotNull();
		return result;
	}

	private static Map<String, Object> assertSuccess(Map<String, Object> result) {
		assertThat(result.get("state")).as("state of %s", result).isEqualTo(SUCCESS);
		return result;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> data(Map<String, Object> result) {
		// Unchecked cast; null when the answer has no data.
		return (Map<String, Object>) result.get("data");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> vars(Map<String, Object> result) {
		// Unchecked cast; null when the answer has no variables.
		return (Map<String, Object>) result.get("variables");
	}
}
