/*
 * Plain holder for one control's four edge offsets plus its width and height.
 */
package cn.telneno.common.util;

/**
 * 控件的位置与尺寸，界面定义中没有给出的边保持-1（不锚定）
 */
public class Rectangle {
	public int left = -1;
	public int top = -1;
	public int right = -1;
	public int bottom = -1;
	public int width;
	public int height;
}
