/*
 * Resumable state object for LogViewerActivity.loadLog. invokeSuspend stores the passed value in
 * result, sets the sign bit of label and calls loadLog again with itself; builder is kept between
 * those calls.
 */
package app.ui;

import e5.c_2;

import org.amnezia.awg.activity.LogViewerActivity;

public final class LogViewerContinuation extends c_2 {
    public StringBuilder builder;
    public Object result;
    public int label;

    public final LogViewerActivity activity;

    public LogViewerContinuation(LogViewerActivity logViewerActivity, c_2 continuationImpl) {
        super(continuationImpl);
        this.activity = logViewerActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return LogViewerActivity.loadLog(this.activity, this);
    }
}
