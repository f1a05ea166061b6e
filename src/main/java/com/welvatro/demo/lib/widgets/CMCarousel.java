/*
 * Shows the JSON "objects" array as child content in a horizontally scrolling
 * HorizontalCarouselListView. init creates each child through DAContent.create with this carousel
 * as parent, records children with an id in mIdMap, and supplies an adapter that hands out each
 * child's view. Padding and the autoscroll period and delay come from the JSON with defaults of 0,
 * 25 and 3000.
 */
package com.welvatro.demo.lib.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welvatro.demo.lib.DAContent;
import com.welvatro.demo.lib.HorizontalCarouselListView;
import com.welvatro.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class CMCarousel extends CMView
{
	public static final String LOG_ID = "DAContent.Carousel";

	private HorizontalCarouselListView mWidget;

	public CMCarousel()
	{
		Log.i(LOG_ID, "CMCarousel()");
	}
	
	@Override
	protected void init()
	{
		super.init();
		try
		{
			mWidget = new HorizontalCarouselListView(mActivity);
			mWidget.setPadding(mObj.optInt("padding", 0));
			mWidget.setAutoscrollPeriod(mObj.optInt("autoscroll_period", 25));
			mWidget.setAutoscrollDelay(mObj.optInt("autoscroll_delay", 3000));
			if (mWidget != null)
			{
				JSONArray		arr = mObj.optJSONArray("objects");
				
				if (arr != null)
				{
					// A fresh id map is built only when "objects" exists, so ids resolve to this
					// carousel's children.
					mIdMap = new HashMap<String, DAContent>();
					
					final 	ArrayList<DAContent>	children = new ArrayList<DAContent>();

					for (int i = 0; i < arr.length(); i++)
					{
						// A child that fails to build is logged and skipped, so later children
						// shift down one index.
						try
						{
							DAContent		o = DAContent.create(mActivity, mController, mScene, this, arr.getJSONObject(i));
							
							children.add(o);
							String id = o.getId();
							if(id != null)
							{
								if(o != null)
									mIdMap.put(id, o);
							}
						}
						catch (Exception e)
						{
							Log.i(LOG_ID, e.toString());
							Log.e(LOG_ID, "Caught exception: ", e);
						}
					}
					
					BaseAdapter		adapter = new BaseAdapter()
					{
						@Override
						public int getCount()
						{
							return children.size();
						}
	
						@Override
						public Object getItem(int index)
						{
							return children.get(index);
						}
	
						@Override
						public long getItemId(int index)
						{
							// Every item reports id 0, so item ids cannot tell children apart.
							return 0;
						}
	
						@Override
						public View getView(int index, View convertView, ViewGroup parent)
						{
							DAContent	child_object = children.get(index);
							
							View		view = null;
							// Children that are not CMView instances supply a null view.
							if (child_object instanceof CMView)
								view = ((CMView)child_object).getView();
							
							return view;
						}
						
					};
					mWidget.setAdapter(adapter);
				}
			}
			mView = mWidget;
		}
		catch (Exception e)
		{
			Log.e(LOG_ID, "Caught exception: ", e);
		}
		super.init();
	}
}
