/*
 * Boots the workflow service with Spring Boot. Once the context reports ready, it starts the
 * background jobs, each reading its own settings from the environment.
 */
package com.lc.ibps;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;

import com.lc.ibps.utils.BpmClearUtil;
import com.lc.ibps.utils.BpmRestoreUtil;
import com.lc.ibps.utils.BpmTaskSyncUtil;

/**
 * The workflow (BPM) service.
 */
@SpringBootApplication
public class BpmnApplication {

	public static void main(String[] args) {
		SpringApplication.run(BpmnApplication.class, args);
	}

	/** Starts the scheduled jobs, each by its own settings, once the application is ready. */
	@EventListener
	public void startJobs(ApplicationReadyEvent event) {
		// The environment comes from the ready event's context, so every job reads the same
		// settings. The jobs start one after another on the event thread, so an exception from one
		// leaves the later ones unstarted.
		Environment env = event.getApplicationContext().getEnvironment();
		BpmClearUtil.clear(env);
		BpmClearUtil.clearVariable(env);
		BpmClearUtil.updateBpmnAsyncStatus(env);
		// Unlike the other jobs, the restore job is started without the environment.
		BpmRestoreUtil.autoRestore();
		BpmTaskSyncUtil.autoSyncTaskPending(env);
		BpmTaskSyncUtil.autoSyncTaskRevokable(env);
		BpmTaskSyncUtil.autoExecTask(env);
	}
}
