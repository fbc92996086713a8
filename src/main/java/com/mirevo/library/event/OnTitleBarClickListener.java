package com.mirevo.library.event;

import android.view.MotionEvent;
import android.view.View;

/**
 * Title bar button callbacks. Each receives the tapped view and the motion event that triggered
 * it, and implementers must provide all four.
 */
public interface OnTitleBarClickListener {
	
	/**
	 * 点左边菜单按钮点击触发
	 * 
	 * @param v
	 *            当前控件
	 * @param event
	 *            当前执行的触屏行为。
	 */
	public void OnLeftMenuButtonClick(View v, MotionEvent event);
	/**
	 * 点左边返回按钮点击触发
	 * 
	 * @param v
	 *            当前控件
	 * @param event
	 *            当前执行的触屏行为。
	 */
	public void OnBackButtonClick(View v, MotionEvent event);

	/**
	 * 点右边第一个按钮触发
	 * 
	 * @param v
	 *            当前控件
	 * @param event
	 *            当前执行的触屏行为。
	 */
	public void OnRightButtonClick(View v, MotionEvent event);

	/**
	 * 点右边第二个按钮更多触发
	 * 
	 * @param v
	 *            当前控件
	 * @param event
	 *            当前执行的触屏行为。
	 */
	public void OnRithtButtonMoreClick(View v, MotionEvent event);

}
