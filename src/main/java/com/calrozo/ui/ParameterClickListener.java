package com.calrozo.ui;

import android.view.View;

/**
 * A click listener that carries a parameter, set by the caller just before onClick.
 */
public abstract class ParameterClickListener implements View.OnClickListener {
    /**
     * Null until setParam is called; onClick sees the value set last.
     */
    private Object mParam;

    public void setParam(Object param) {
        mParam = param;
    }

    public Object getParam() {
        return mParam;
    }
}
