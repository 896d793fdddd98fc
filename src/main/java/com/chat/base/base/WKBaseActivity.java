package com.chat.base.base;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.chat.base.R;

/**
 * Base screen: a status-bar spacer and a title bar (back button, title) above the screen's own
 * view binding. Subclasses give the binding, set the title and fill initView, initListener and
 * initData, called in that order from onCreate.
 */
public abstract class WKBaseActivity<VB extends ViewBinding> extends AppCompatActivity {

    protected VB wkVBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_wk_base_layout);
        wkVBinding = getViewBinding();
        FrameLayout content = findViewById(R.id.contentLayout);
        content.addView(wkVBinding.getRoot(), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        findViewById(R.id.backIv).setOnClickListener(v -> onBackPressed());
        setTitle((TextView) findViewById(R.id.titleCenterTv));
        initView();
        initListener();
        initData();
    }

    protected abstract VB getViewBinding();

    protected void setTitle(TextView titleTv) {
    }

    protected void initView() {
    }

    protected void initListener() {
    }

    protected void initData() {
    }

    /** A vertical list on the adapter. */
    protected void initAdapter(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter) {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }
}
