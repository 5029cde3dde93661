package com.gm.wzsgdcz.sdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gm.wzsgdcz.R;
import com.gm.wzsgdcz.sdk.base.Config;

public class CustomProgressDialog extends Dialog {

	private Context mContext;
	private TextView mLoadingTv;
	private String mLoadingTip;
	private String oldLoadingTip;
	private LinearLayout mLoadingLL;
	private ImageView mImageView;
	private AnimationDrawable mAnimation;
	private ProgressBar numberProgressBar;
	private int mResid;
	private int count = 0;

	public CustomProgressDialog(Context context, int resid) {
		// The window style is looked up by the name "sdk_dialog"; resid is only stored in mResid.
		super(context, Config.getStyleByName("sdk_dialog"));
		this.mContext = context;
		this.mResid = resid;
		setCanceledOnTouchOutside(false);// 设置点击Dialog外部是否取消该Dialog
	}

	/** Works only after show() has run onCreate; before that the views are null and this throws. */
	public void setContent(int progressCount) {
		numberProgressBar.setProgress(progressCount);
		mLoadingTv.setText(progressCount + "%");
	}

	@Override
	public void onBackPressed() {
		// 按返回键无效，防止弹出loadingdialog后用户点击返回键而取消操作
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views must be bound before initData runs.
		initView();
		initData();
	}

	private void initView() {
		setContentView(R.layout.progress_dialog);
		mLoadingTv = findViewById(R.id.loadingTv);
		mLoadingLL = findViewById(R.id.progress_dialog_ll);
		mImageView = findViewById(R.id.loadingIv);
		numberProgressBar = findViewById(R.id.progress_bar);
	}

	private void initData() {
	}

}
