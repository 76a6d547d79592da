/*
 * Resumable state object for TvMainActivity.bindTunnelList. binding, parent, index, count and
 * offset keep that method's values between calls. invokeSuspend stores the passed value in result,
 * sets the sign bit of label and calls bindTunnelList again with itself.
 */
package app.ui;

import android.view.ViewGroup;

import e5.c_2;

import org.amnezia.awg.activity.TvMainActivity;
import org.amnezia.awg.databinding.TvTunnelListItemBinding;

public final class TunnelListContinuation extends c_2 {
    public TvTunnelListItemBinding binding;
    public ViewGroup parent;
    public int index;
    public int count;
    public int offset;
    public Object result;
    public int label;

    public final TvMainActivity activity;

    public TunnelListContinuation(TvMainActivity tvMainActivity, c_2 continuationImpl) {
        super(continuationImpl);
        this.activity = tvMainActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return TvMainActivity.bindTunnelList(this.activity, this);
    }
}
