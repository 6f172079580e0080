/*
 * Backs a tablet list of topic questions, showing each as a numbered row with its text and a
 * practice-status icon. The adapter holds the caller's list directly, so add and setDonePractising
 * change that list in place. One row at a time can be marked as selected through setRowSelected.
 * getView combines that index with each question's DonePractising flag to choose the row's icon,
 * background and text colours.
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

import com.welrelio.iespeaking2.R;
import com.welrelio.modelv2.IEQuestion;

import java.util.ArrayList;

public class TabletPart1TopicQuestionAdapter extends BaseAdapter {

	private ArrayList<IEQuestion> mQuestions;	
	private LayoutInflater mInflater;    

	/**
	 * -1 means no row is selected, since no position equals it.
	 */
	private int rowSelected = -1;
	
	public TabletPart1TopicQuestionAdapter(Context context, ArrayList<IEQuestion> questions) {		
		mInflater = LayoutInflater.from(context);	    
		this.mQuestions = questions;
	}

	public void setRowSelected(int row) {
		this.rowSelected = row;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Removing the question and re-adding it at the same index leaves the list's order and size
	 * unchanged; only the question's flag changes before the list is redrawn.
	 */
	public void setDonePractising(int pos) {
		IEQuestion q = mQuestions.remove(pos);
		q.DonePractising = 1;
		mQuestions.add(pos,q);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Unlike the other setters, this does not notify the list, so the caller must call
	 * notifyDataSetChanged for the new row to appear.
	 */
	public void add(IEQuestion newQuestion) {
		mQuestions.add(newQuestion);
	}

	public void setData(ArrayList<IEQuestion> questions) {
		mQuestions = questions;
		notifyDataSetChanged();
	}
		
	@Override
	public int getCount() {
		return mQuestions.size();
	}

	@Override
	public IEQuestion getItem(int position) {
		return mQuestions.get(position);
	}	

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		IEQuestion question = getItem(position);
				
		if (convertView == null) {
			// A recycled row carries its ViewHolder in the tag, so the view lookups run only once
			// for each inflated row.
			convertView = mInflater.inflate(R.layout.tablet_part1_topic_question, null);
			holder = new ViewHolder();
			holder.questionNO = (TextView) convertView.findViewById(R.id.textViewTabletTopicQuestionNo);
			holder.questionText = (TextView) convertView.findViewById(R.id.textViewTabletTopicQuestionText);
			holder.doneImage = (ImageView) convertView.findViewById(R.id.imageViewTabletTopicQuestionDone);
			convertView.setTag(holder);	
		}
		else {
			holder = (ViewHolder) convertView.getTag();
    	}		
				
		// Numbers start at one: position 0 shows Q1.
		holder.questionNO.setText("Q"+String.valueOf(position+1));
		holder.questionText.setText(question.DecryptedQuestionText);
		// Four icons cover the combinations of done or not done and selected or not selected.
		if (question.DonePractising == 1) {
			if (position == rowSelected) {
				holder.doneImage.setImageResource(R.drawable.checked_sel);
			} else {
				holder.doneImage.setImageResource(R.drawable.checked);
			}
		} else {
			if (position == rowSelected) {
				holder.doneImage.setImageResource(R.drawable.green_32_32_sel);
			} else {
				holder.doneImage.setImageResource(R.drawable.green_32_32);
			}				
		}
		
		// Both branches set every colour, because a recycled row may still carry the selected
		// styling.
		if (position == rowSelected) {
			convertView.setBackgroundColor(Color.parseColor("#1C86EE"));
			holder.questionNO.setTextColor(Color.RED);
			holder.questionText.setTextColor(Color.RED);					
		} else {
			convertView.setBackgroundColor(Color.WHITE);
			holder.questionNO.setTextColor(Color.parseColor("#039bcc"));
			holder.questionText.setTextColor(Color.parseColor("#039bcc"));			
		}

		return convertView;
	}
	
	private static class ViewHolder {		
		TextView questionNO;
		TextView questionText;
		ImageView doneImage;
	}

}
