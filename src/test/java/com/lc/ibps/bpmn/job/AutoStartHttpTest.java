/*
 * Calls the auto-start endpoint the way the scheduler does, with Quartz group, job and trigger
 * names in request headers, and checks ibps_bpm_inst. The job name is taken as a process
 * definition key. A job named after an existing definition adds exactly one instance created by
 * admin. A job naming no definition answers ERROR_BPMN_TASK with the key in the cause and leaves
 * the instance count unchanged.
 */
package com.lc.ibps.bpmn.job;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.api.base.constants.StateEnum;

/** The scheduler's call starts the process its job stands for. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AutoStartHttpTest {

	@Autowired
	private TestRestTemplate http;
	@Autowired
	private JdbcTemplate jdbcTemplate;

	@SuppressWarnings("unchecked")
	private Map<String, Object> fire(String job) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("quartz_group", "bpm-auto-start");
		headers.set("quartz_job", job);
		// The trigger name is derived from the job, e.g. "noticeProcess-trigger".
		headers.set("quartz_trigger", job + "-trigger");
		return http.exchange("/bpm/autoStart/execute", HttpMethod.GET, new HttpEntity<Void>(headers), Map.class).getBody();
	}

	private int instances() {
		// Counts only noticeProcess instances created by admin, so instances from other tests do
		// not shift the comparison.
		return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ibps_bpm_inst WHERE PROC_DEF_KEY_ = ? AND CREATE_BY_ = ?", Integer.class, "noticeProcess", "admin");
	}

	@Test
	void aFiredJobStartsOneInstanceAsTheDefinitionsCreator() {
		int before = instances();
		assertThat(fire("noticeProcess").get("state")).isEqualTo(StateEnum.SUCCESS.getCode());
		assertThat(instances()).isEqualTo(before + 1);
	}

	@Test
	void aJobOfNoDefinitionStartsNothing() {
		// Counts every instance, since a failed job must not start one under any definition.
		int all = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ibps_bpm_inst", Integer.class);
		Map<String, Object> result = fire("noSuchProcess");
		assertThat(result.get("state")).isEqualTo(StateEnum.ERROR_BPMN_TASK.getCode());
		assertThat((String) result.get("cause")).contains("noSuchProcess");
		assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ibps_bpm_inst", Integer.class)).isEqualTo(all);
	}
}
