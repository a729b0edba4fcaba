/*
 * Adapts DashboardEntity to the async framework's worker and callback interfaces. action runs the
 * entity's function. result writes a timeout or exception message into the entity's Infobox, so a
 * failed or slow item still carries a reason.
 */
package com.lc.ibps.office.jd.worker;

import com.jd.platform.async.callback.ICallback;
import com.jd.platform.async.callback.IWorker;
import com.jd.platform.async.worker.ResultState;
import com.jd.platform.async.worker.WorkResult;
import com.jd.platform.async.wrapper.WorkerWrapper;
import com.lc.ibps.office.jd.entity.DashboardEntity;

import java.util.Map;

public class DashboardWorker implements IWorker<DashboardEntity, Void>,
        ICallback<DashboardEntity, Void> {
    /**
     * Intentionally empty; no work happens before the action starts.
     */
    public void begin() {
    }

    @Override
    public void result(boolean success, DashboardEntity param, WorkResult<Void> workResult) {
        // Only TIMEOUT and EXCEPTION change the infobox; on success the message stays as the
        // function set it, and on EXCEPTION it takes getMessage, which may be null.
        if (ResultState.TIMEOUT.equals(workResult.getResultState())) {//超时了
            param.getInfobox().setMessage("Timeout");
        } else if (ResultState.EXCEPTION.equals(workResult.getResultState())) {
            param.getInfobox().setMessage(workResult.getEx().getMessage());
        }
    }

    @Override
    public Void action(DashboardEntity param, Map<String, WorkerWrapper> allWrappers) {
        param.apply();
        return null;
    }

    @Override
    public Void defaultValue() {
        // Null is the default result, matching action, which always returns null.
        return null;
    }
}
