/*
 * Displays one image, given as a path or URL string, in a TouchImageView loaded through
 * BitmapUtils; tapping the image or the close control finishes the activity.
 */
package com.zennerex.BonAppetit.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.util.BitmapUtils;
import com.zennerex.BonAppetit.view.TouchImageView;

public class PhotoBrowseActivity extends Activity {
	public static void show(Context context, String imageUrl) {
		Intent intent = new Intent(context.getApplicationContext(), PhotoBrowseActivity.class);
		intent.putExtra(PHOTO_PATH, imageUrl);
		// The flag lets show() start the activity from a context that is not an Activity, such as
		// the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private static final String PHOTO_PATH = "photo_uri";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_browse_activity);
		
		View.OnClickListener onClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		
		TouchImageView imageView = (TouchImageView) findViewById(R.id.image);
		imageView.setOnClickListener(onClickListener);
		Intent intent = getIntent();
		// Extras are present when the activity is launched through show(), which stores the path
		// under PHOTO_PATH.
		String imgPath = intent.getExtras().getString(PHOTO_PATH);
		BitmapUtils.setImageToView(imgPath, imageView, this);
		findViewById(R.id.close_image).setOnClickListener(onClickListener);
	}
}
