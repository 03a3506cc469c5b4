/*
 * A page base that listens for clicks on its own layout; the empty handler makes the layout
 * consume taps so views beneath it don't receive them.
 */
package cn.telneno.common.view;

import android.view.View;
import android.widget.RelativeLayout;

import cn.telneno.common.activity.BaseActivity;

/**
 * 带网络访问的页面视图基类
 * 
 */
public class HttpView extends BaseView implements View.OnClickListener {

	public HttpView(BaseActivity parent, RelativeLayout viewLayout) {
		super(parent, viewLayout);
		viewLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
	}

}
