/*
 * Shows a captured photo so the user can accept or reject it. initView must run first to find the
 * buttons and spinner and attach the listeners. setImage then scales the bitmap to fit the show
 * area above the buttons, keeping its aspect ratio and centring it. Accepting passes the photo to
 * MainActivity for upload and shows the spinner. Rejecting removes this view and restarts the
 * camera.
 */
package cn.telneno.wanerqun.view;

import android.graphics.Bitmap;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.telneno.common.activity.BaseActivity;
import cn.telneno.common.view.BaseView;
import cn.telneno.wanerqun.MainActivity;
import cn.telneno.wanerqun.R;

public class CaptureConfirmView extends BaseView implements OnClickListener{

	private Button btOk = null;
	private Button btNg = null;
	private RelativeLayout spinnerLayout = null;
	private Bitmap photo = null;
	
	/**
	 * @param parent
	 * @param viewLayout
	 */
	public CaptureConfirmView(BaseActivity parent,
				RelativeLayout viewLayout) {
		super(parent, viewLayout);
	}

	public void initView(){
		btOk = (Button)viewLayout.findViewById(R.id.bt_ok);
		btNg = (Button)viewLayout.findViewById(R.id.bt_ng);
		spinnerLayout = (RelativeLayout)viewLayout.findViewById(R.id.spinner_layout);
		
		btOk.setOnClickListener(this);
		btNg.setOnClickListener(this);
	}
	
	public void setImage(Bitmap photo){
		this.photo = photo;
		
		int photoWidth = photo.getWidth();
		int photoHeight = photo.getHeight();
		
		float photoRatio = photoWidth*1.0f/photoHeight;
		
		int pad = 20;
		// getHeight and getWidth return 0 before layout has run, so setImage gives correct sizes
		// only after this view has been laid out.
		int buttonHeight = btOk.getHeight();
		
		RelativeLayout showLayout = (RelativeLayout)viewLayout.findViewById(R.id.show_layout);
		
		int scrWidth = showLayout.getWidth();
		int scrHeight = showLayout.getHeight()-buttonHeight-pad;

		int showWidth = scrWidth;
		// The image fits the width first and falls back to the height. For example, a 400x300
		// photo (ratio 1.333) in a 600x400 area gives 600x450. Because 450 is more than 400, it
		// becomes 533x400 with a left margin of 33.
		int showHeight = (int)(showWidth/photoRatio);
		
		if(scrHeight<showHeight){
			showHeight = scrHeight;
			showWidth = (int)(showHeight*photoRatio);
		}
		
		ImageView imgView = (ImageView)viewLayout.findViewById(R.id.capture_img);
		imgView.setImageBitmap(photo);
		
		RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) imgView.getLayoutParams();
		rParams.width = showWidth;
		rParams.height = showHeight;
		rParams.leftMargin = (scrWidth-showWidth)/2;
		// This centres the image vertically within scrHeight, which already excludes the button
		// height and the pad.
		rParams.topMargin = (scrHeight-showHeight)/2;
		
		imgView.setLayoutParams(rParams);

	}
	
	@Override
	public void onClick(View v) {
		if(v==btOk){
			((MainActivity) parent).doUploadCaptureImg(photo);
			spinnerLayout.setVisibility(View.VISIBLE);
			
		}else if(v==btNg) {
			((MainActivity) parent).removeConfirmView();
			
			((MainActivity) parent).startCamera();
		}
		
	}
}
