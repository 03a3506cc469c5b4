/*
 * A launch-screen view that relies entirely on BaseView. Its initView does nothing.
 */
package cn.telneno.wanerqun.view;

import android.widget.RelativeLayout;

import cn.telneno.common.activity.BaseActivity;
import cn.telneno.common.view.BaseView;

public class LaunchView extends BaseView {

	private RelativeLayout showLayout = null;
	
	/**
	 * @param parent
	 * @param viewLayout
	 */
	public LaunchView(BaseActivity parent,
				RelativeLayout viewLayout) {
		super(parent, viewLayout);
	}
	
	public void initView(){
	}
}
