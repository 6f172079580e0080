/*
 * Fills a list of tests with one row per test, showing its name, topic, cue card name, an answer
 * count and status icons. The adapter holds the caller's list directly; setData replaces it and
 * add extends it. SelectingIndex is set from outside and gives one row a coloured background,
 * while -1 marks none. Each row's icon and text colours follow whether the test is done and
 * whether it is enabled.
 */
package com.welrelio.iespeakingV2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrelio.iespeaking2.GlobalVars;
import com.welrelio.iespeaking2.R;
import com.welrelio.modelv2.IETest;

import java.util.ArrayList;

public class TestListAdapter extends BaseAdapter {

	private ArrayList<IETest> mTests;	
	private LayoutInflater mInflater;
	
	/**
	 * Public so the owner can change the highlighted row; the change shows only after the list
	 * redraws.
	 */
	public int SelectingIndex;
	
	/**
	 * Adds to the held list without notifying, so the list view updates only after the caller
	 * calls notifyDataSetChanged.
	 */
	public void add(IETest aTest) {
		mTests.add(aTest);		
	}
	
	public TestListAdapter(Context context, ArrayList<IETest> aTests) {		
		mInflater = LayoutInflater.from(context);	    
		this.mTests = aTests;
		SelectingIndex = -1;
	}

	public void setData(ArrayList<IETest> aTests) {
		mTests = aTests;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mTests.size();
	}

	@Override
	public IETest getItem(int position) {
		// Returns null for an empty list instead of throwing; once items are present, an
		// out-of-range position still throws.
		return (mTests.size() > 0) ? mTests.get(position) : null ;
	}	

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		IETest test = getItem(position);
				
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.test_list_view_cell, null);
			holder = new ViewHolder();
			holder.testName = (TextView) convertView.findViewById(R.id.textViewTestListCellTestName);
			holder.topic1 = (TextView) convertView.findViewById(R.id.textViewTestListCellTopics1);
			holder.cueCardName = (TextView) convertView.findViewById(R.id.textViewTestListCellCueCardName);
			holder.testIcon = (ImageView) convertView.findViewById(R.id.imageViewTestListCellTestIcon);
			holder.answerIcon = (ImageView) convertView.findViewById(R.id.imageViewTestListCellAnswer);
			holder.txtNumOnlineAnswers = (TextView) convertView.findViewById(R.id.textViewTestListCellNumAnswers);
			convertView.setTag(holder);			
		} else {
			holder = (ViewHolder) convertView.getTag();
    	}
		
		// The background is set in both branches, so a recycled highlighted row does not keep its
		// colour.
		if (position == SelectingIndex) {
			convertView.setBackgroundColor(Color.argb(1, 116,195,101));
		} else {
			convertView.setBackgroundColor(Color.WHITE);
		}
		
		holder.testName.setText(test.TestName);			
		holder.topic1.setText(test.TestTopic1);
		holder.cueCardName.setText(test.CueCardName);
		
		// The count appears only when it is positive, and GONE removes its space; the answer icon
		// below uses INVISIBLE, which keeps its slot.
		if (test.NumOnlineAnswers > 0) {
			holder.txtNumOnlineAnswers.setText(String.valueOf(test.NumOnlineAnswers));
			holder.txtNumOnlineAnswers.setVisibility(View.VISIBLE);
						
		} else {
			holder.txtNumOnlineAnswers.setVisibility(View.GONE);
		}
		
		if (test.ModelAnswer) {
			holder.answerIcon.setVisibility(View.VISIBLE);
		} else {
			holder.answerIcon.setVisibility(View.INVISIBLE);
		}
		
		
		// Done takes priority over enabled: a finished test shows the green icon, an unfinished
		// enabled test shows the red icon, and any other test shows the locked icon.
		if (test.hasDone()) {
			holder.testIcon.setImageResource(R.drawable.ic_mic_green);			
		} else if (test.isTestEnabled()) {
			holder.testIcon.setImageResource(R.drawable.ic_mic_red);
		} else {
			holder.testIcon.setImageResource(R.drawable.ic_mic_locked);
		}
		
		// Enabled tests get a green name, with the topic and cue card in the secondary colour;
		// disabled tests show all three in gray.
		if (test.isTestEnabled())  {
			holder.testName.setTextColor(Color.parseColor(GlobalVars.gGREEN_COLOR));
			holder.topic1.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));
			holder.cueCardName.setTextColor(Color.parseColor(GlobalVars.gDISABLETEXT_COLOR));				
		} else {
			holder.topic1.setTextColor(Color.parseColor(GlobalVars.gGRAY_COLOR));
			holder.cueCardName.setTextColor(Color.parseColor(GlobalVars.gGRAY_COLOR));
			holder.testName.setTextColor(Color.parseColor(GlobalVars.gGRAY_COLOR));			
		}				
		return convertView;
	}
	
	private static class ViewHolder {		
		TextView testName;
		TextView topic1;
		TextView cueCardName;
		ImageView testIcon;	
		ImageView answerIcon;
		TextView txtNumOnlineAnswers;
	}
}
