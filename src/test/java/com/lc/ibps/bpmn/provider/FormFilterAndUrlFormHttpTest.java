/*
 * Drives the form-filter and URL-form demo endpoints over a server on a random port, reading each
 * JSON reply as a map of state, message, cause and data. The filter test saves three rows under a
 * fresh key, pages, sorts and filters them, re-saves one and removes it. The URL-form test makes
 * the same round trip from a JSON business payload. The last test checks that bad input is
 * answered with an error state and its text in the reply.
 */
package com.lc.ibps.bpmn.provider;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import com.lc.ibps.api.base.constants.StateEnum;

/** Form data filters and the URL form demo over HTTP. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FormFilterAndUrlFormHttpTest {

	@Autowired
	private TestRestTemplate http;

	@SuppressWarnings("unchecked")
	private Map<String, Object> post(String url, Object body) {
		// The JSON body is read into a raw Map; the unchecked cast gives callers keyed access to
		// state, data, message and cause.
		return http.postForObject(url, body, Map.class);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> get(String url) {
		return http.getForObject(url, Map.class);
	}

	@SuppressWarnings("unchecked")
	@Test
	void formFiltersAreSavedListedReadAndRemoved() {
		// The nanoTime suffix makes the definition key new on each run, so the query on
		// PROC_DEF_KEY_ sees only these three rows.
		String key = "ff" + System.nanoTime();
		for (String node : new String[] { "n1", "n2", "n3" }) {
			Map<String, Object> saved = post("/bpm/formFilter/save", Map.of("procDefKey", key, "nodeId", node, "condition", "AMOUNT_ > 10",
					"createTime", "2020-01-02T03:04:05.000+00:00"));
			assertThat(saved.get("state")).isEqualTo(StateEnum.SUCCESS.getCode());
		}
		// Worked example: n1, n2 and n3 sorted by NODE_ID_ descending give n3, n2, n1; page 1 with
		// limit 2 keeps n3 and n2, while totalCount still counts all 3.
		Map<String, Object> page = post("/bpm/formFilter/query", Map.of(
				"parameters", List.of(Map.of("key", "PROC_DEF_KEY_", "value", key)),
				"requestPage", Map.of("pageNo", 1, "limit", 2),
				"sorts", List.of(Map.of("field", "NODE_ID_", "order", "DESC"))));
		Map<String, Object> data = (Map<String, Object>) page.get("data");
		List<Map<String, Object>> rows = (List<Map<String, Object>>) data.get("dataResult");
		assertThat(rows).extracting(r -> r.get("nodeId")).containsExactly("n3", "n2");
		assertThat(((Map<String, Object>) data.get("pageResult")).get("totalCount")).isEqualTo(3);
		// LIKE wraps the value in wildcards; a parameter with an empty value is no condition
		Map<String, Object> like = post("/bpm/formFilter/query", Map.of("parameters", List.of(Map.of("key", "PROC_DEF_KEY_", "value", key),
				Map.of("key", "NODE_ID_", "value", "2", "op", "like"), Map.of("key", "CONDITION_", "value", ""))));
		// Only n2 holds a 2 in its node id; the empty CONDITION_ parameter must not narrow the
		// result, since every saved condition is non-empty.
		assertThat((List<Map<String, Object>>) ((Map<String, Object>) like.get("data")).get("dataResult")).extracting(r -> r.get("nodeId")).containsExactly("n2");

		// The first row of the descending page is n3, which is why the re-save below keeps nodeId
		// n3.
		String id = (String) rows.get(0).get("id");
		Map<String, Object> stored = (Map<String, Object>) get("/bpm/formFilter/get?id=" + id).get("data");
		assertThat(stored.get("condition")).isEqualTo("AMOUNT_ > 10");
		// saved again without its create time: the stored one stays
		post("/bpm/formFilter/save", Map.of("id", id, "procDefKey", key, "nodeId", "n3", "condition", "AMOUNT_ > 20"));
		Map<String, Object> changed = (Map<String, Object>) get("/bpm/formFilter/get?id=" + id).get("data");
		assertThat(changed.get("condition")).isEqualTo("AMOUNT_ > 20");
		// The createTime read before the re-save is the baseline that a save without createTime
		// must leave untouched.
		assertThat(changed.get("createTime")).isEqualTo(stored.get("createTime"));
		assertThat(get("/bpm/formFilter/remove?ids=" + id).get("state")).isEqualTo(StateEnum.SUCCESS.getCode());
		// A removed id is answered with null data, not with an error state.
		assertThat(get("/bpm/formFilter/get?id=" + id).get("data")).isNull();
	}

	@SuppressWarnings("unchecked")
	@Test
	void urlFormRecordsAreSavedFromAnActionCommandListedReadAndRemoved() {
		String id = "uf" + System.nanoTime();
		// busData is a JSON string whose title and content fields are the values that query and
		// get read back.
		Map<String, Object> saved = post("/demo/urlForm/save", Map.of("businessKey", id, "busData", "{\"title\":\"Trip\",\"content\":\"Berlin\"}"));
		assertThat(saved.get("state")).isEqualTo(StateEnum.SUCCESS.getCode());

		// The businessKey is filtered on as ID_, so this finds the one record just saved.
		Map<String, Object> list = post("/demo/urlForm/query", Map.of("parameters", List.of(Map.of("key", "ID_", "value", id))));
		List<Map<String, Object>> rows = (List<Map<String, Object>>) ((Map<String, Object>) list.get("data")).get("dataResult");
		assertThat(rows).extracting(r -> r.get("title")).containsExactly("Trip");
		assertThat(((Map<String, Object>) get("/demo/urlForm/get?id=" + id).get("data")).get("content")).isEqualTo("Berlin");

		assertThat(get("/demo/urlForm/remove?ids=" + id).get("state")).isEqualTo(StateEnum.SUCCESS.getCode());
		assertThat(get("/demo/urlForm/get?id=" + id).get("data")).isNull();
	}

	@Test
	void harmlessMistakesAreAnsweredInTheResult() {
		// Without busData the save is refused with ERROR_BPMN, and the message carries that
		// state's text.
		Map<String, Object> noData = post("/demo/urlForm/save", Map.of("businessKey", "k1"));
		assertThat(noData.get("state")).isEqualTo(StateEnum.ERROR_BPMN.getCode());
		assertThat(noData.get("message")).isEqualTo(StateEnum.ERROR_BPMN.getText());

		// A sort field that is not a plain column name is refused, and the cause calls it an
		// invalid column.
		Map<String, Object> badSort = post("/bpm/formFilter/query", Map.of("sorts", List.of(Map.of("field", "ID_; DROP TABLE x", "order", "ASC"))));
		assertThat(badSort.get("state")).isEqualTo(StateEnum.ERROR.getCode());
		assertThat((String) badSort.get("cause")).contains("Invalid column name");

		// An op of between on a single value is refused, with a cause that names BETWEEN.
		Map<String, Object> badOp = post("/bpm/formFilter/query", Map.of("parameters", List.of(Map.of("key", "NODE_ID_", "value", "n1", "op", "between"))));
		assertThat(badOp.get("state")).isEqualTo(StateEnum.ERROR.getCode());
		assertThat((String) badOp.get("cause")).contains("BETWEEN");
	}
}
