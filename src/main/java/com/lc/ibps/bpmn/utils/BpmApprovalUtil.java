package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;

/**
 * Helpers of the approval records.
 */
public final class BpmApprovalUtil {

	private BpmApprovalUtil() {
	}

	/**
	 * The records sorted by when they happened: a handled record by its completion time, a waiting one (not handled
	 * yet) after all handled ones; records of the same time by their creation time. A new list; empty for null.
	 *
	 * @param desc newest first instead of oldest first
	 */
	public static List<IBpmTaskApproval> sortByTime(List<IBpmTaskApproval> approvals, boolean desc) {
		List<IBpmTaskApproval> sorted = approvals == null ? new ArrayList<IBpmTaskApproval>() : new ArrayList<IBpmTaskApproval>(approvals);
		Comparator<IBpmTaskApproval> byTime = Comparator.comparing(BpmApprovalUtil::completeTime, Comparator.nullsLast(Comparator.naturalOrder()))
				.thenComparing(IBpmTaskApproval::getCreateTime, Comparator.nullsLast(Comparator.naturalOrder()));
		sorted.sort(desc ? byTime.reversed() : byTime);
		return sorted;
	}

	private static Date completeTime(IBpmTaskApproval approval) {
		return approval.getCompleteTime();
	}
}
