/*
 * Wraps a RelativeLayout as a sub-page that can be attached to a parent BaseView or to the
 * activity's content, shown, hidden and detached. showView makes the layout visible, registers
 * this view as the activity's current one and writes a show log entry when asked. The parentView
 * field remembers where the layout was added so removeFromeParentView can undo it.
 */
package cn.telneno.common.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.telneno.common.activity.BaseActivity;
import cn.telneno.common.util.UserLogUtil;

/**
 * 子页面视图基类
 * 
 */
public class BaseView {

	public static final int BASE_UI_WIDTH = 720;
	public static final int BASE_UI_HEIGHT = 1280;

	public float BASE_UI_SCALE_W = 1;
	public float BASE_UI_SCALE_H = 1;
	public float MIN_SCALE = 1;

	/**
	 * Stays -1 unless a subclass sets it, and -1 stops showView from writing a log entry.
	 */
	protected int pageId = -1;
	protected BaseActivity parent = null;
	protected BaseView parentView = null;
	protected RelativeLayout viewLayout = null;

	public BaseView(BaseActivity parent, RelativeLayout viewLayout) {
		this.parent = parent;
		this.viewLayout = viewLayout;
	}

	public void showView(boolean logFlag) {
		this.viewLayout.setVisibility(View.VISIBLE);
		this.parent.setCurShowView(this);

		if (logFlag && pageId != -1) {
			UserLogUtil.getInstance(parent).writeLog(pageId, UserLogUtil.ACTION_SHOW, "");
		}
	}

	public void hideView() {
		this.viewLayout.setVisibility(View.GONE);
	}

	public void addToParentView(BaseView parentView) {
		if (parentView != null) {
			// Detaching first keeps the layout out of two containers, since Android refuses to add
			// a view that already has a parent.
			removeFromeParentView();

			parentView.getViewLayout().addView(viewLayout);
			this.parentView = parentView;
		}
	}

	public void removeFromeParentView() {
		if (parentView != null) {
			parentView.getViewLayout().removeView(viewLayout);
			this.parentView = null;
		}
	}

	public void addToParentActivity() {
		if (parent != null) {
			// Layers the layout over the existing content so that it fills the window, whereas
			// setContentView replaces the content.
			parent.addContentView(viewLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
	}

	public void setToParentActivity() {
		if (parent != null) {
			parent.setContentView(viewLayout);
		}
	}

	public void removeFromActivity() {
		if (parent != null) {
			// Only direct children of the content root are checked, so a layout nested deeper is
			// left in place.
			ViewGroup rootView = (ViewGroup) parent.findViewById(android.R.id.content);
			for (int i = 0; i < rootView.getChildCount(); i++) {
				if (rootView.getChildAt(i) == viewLayout) {
					rootView.removeView(viewLayout);
				}
			}
		}
	}

	public RelativeLayout getViewLayout() {
		return this.viewLayout;
	}

	public BaseView getParentView() {
		return this.parentView;
	}
}
