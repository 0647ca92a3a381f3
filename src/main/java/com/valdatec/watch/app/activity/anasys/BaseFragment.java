package com.valdatec.watch.app.activity.anasys;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Base of the history chart fragments: inflates getLayoutId(), binds the @BindView fields with
 * ButterKnife, then calls initVariables() (in onCreate), initViews() and initData() (once the
 * views are bound), and lazyLoad() each time the fragment becomes visible with its views ready.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    protected Activity mActivity;

    /**
     * Kept so onDestroyView can release the bound views; null while no view exists.
     */
    private Unbinder mUnbinder;

    /**
     * True between onViewCreated and onDestroyView, so lazyLoad() never runs without views.
     */
    private boolean isPrepared;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initVariables();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        mUnbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        initData();
        // Set only after initViews and initData, so a visibility hint that arrives earlier never
        // loads into unprepared views.
        isPrepared = true;
        // A hint of true that came before the view existed was blocked by isPrepared; this call
        // catches up on it.
        if (getUserVisibleHint()) {
            lazyLoad();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before onViewCreated or after onDestroyView the hint is only recorded; onViewCreated
        // then does the load.
        if (isVisibleToUser && isPrepared) {
            lazyLoad();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared before unbinding, so no lazyLoad reaches views that ButterKnife has already
        // released.
        isPrepared = false;
        if (mUnbinder != null) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    /**
     * The layout inflated as this fragment's view.
     */
    protected abstract int getLayoutId();

    /**
     * Sets up fields that need no views; runs in onCreate, before the view exists.
     */
    protected abstract void initVariables();

    /**
     * Configures the bound views; runs right after binding.
     */
    protected abstract void initViews();

    /**
     * Starts loading the data for the views; runs after initViews().
     */
    protected abstract void initData();

    /**
     * Runs each time the fragment becomes visible to the user while its views exist.
     */
    protected abstract void lazyLoad();
}
