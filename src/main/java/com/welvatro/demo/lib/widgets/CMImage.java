/*
 * Displays a picture in an ImageView: init sets the background from "bg_color" (transparent by
 * default) and the scale type, and updateProps loads the bitmap named by "file" from package
 * assets. Loading an image clears the background to transparent and sets mWidth and mHeight to the
 * bitmap's pixel size.
 */
package com.welvatro.demo.lib.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ImageView;

import com.welvatro.demo.lib.PackageContainer;
import com.welvatro.util.Log;

import org.json.JSONObject;

public class CMImage extends CMView
{
	public static final String LOG_ID = "DAContent.Image";

	private ImageView mWidget;

	public CMImage()
	{
		Log.i(LOG_ID, "CMImage()");
	}
	
	@Override
	protected void init()
	{
		super.init();
		mWidget = new ImageView(mActivity);
		try
		{
			int		c = mObj.optInt("bg_color", Color.TRANSPARENT);

			mWidget.setBackgroundColor(c);
			setScaleType(mWidget, mObj);
			mView = mWidget;
		}
		catch (Exception e)
		{
			Log.e(LOG_ID, "Caught exception: ", e);
		}
	}
	
	@Override
	public void updateProps(JSONObject obj)
	{
		Log.i(LOG_ID, "updateProps()");
		super.updateProps(obj);
		try
		{
			// Updates without "file" leave the current image unchanged.
			if (obj.has("file"))
			{
				try
				{
					String		name = PackageContainer.resolveAssetPath(obj.getString("file"));
					Bitmap		bmp = BitmapFactory.decodeFile(name);
			
					mWidget.setImageBitmap(bmp);
					mWidget.setBackgroundColor(Color.TRANSPARENT);
					mWidth = bmp.getWidth();
					mHeight = bmp.getHeight();
				}
				catch (Exception e)
				{
					Log.e(LOG_ID, "Caught exception: ", e);
				}
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_ID, "Caught exception: ", e);
		}
	}
}
