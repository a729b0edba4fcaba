package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.Comparator;

import java.util.List;

import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;

/** Helpers of the approval records. */
public final class BpmApprovalUtil {

	private BpmApprovalUtil() {
	}

	/** The records in a new list by completion time (waiting ones last), then creation time; newest first with {@code desc}. */
	public static List<IBpmTaskApproval> sortByTime(List<IBpmTaskApproval> approvals, boolean desc) {
		List<IBpmTaskApproval> sorted = approvals == null ? new ArrayList<IBpmTaskApproval>() : new ArrayList<IBpmTaskApproval>(approvals);
		Comparator<IBpmTaskApproval> byTime = Comparator.comparing(IBpmTaskApproval::getCompleteTime, Comparator.nullsLast(Comparator.naturalOrder()))
				.thenComparing(IBpmTaskApproval::getCreateTime, Comparator.nullsLast(Comparator.naturalOrder()));
		sorted.sort(desc ? byTime.reversed() : byTime);
		return sorted;
	}
}
