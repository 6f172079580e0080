/*
 * Backs a list of past tests. Each row shows the test ID, the questions done out of the total, and
 * the start and end times formatted for the device locale. When the list is empty, getCount
 * reports one row and getItem returns null for it, so getView fills that single row with a hint to
 * take a test. Rows are recycled by keeping a ViewHolder in the row view's tag.
 */
package com.welrelio.iespeakingV2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrelio.iespeaking2.R;
import com.welrelio.modelv2.IETest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class TestReviewAdapter extends BaseAdapter {
    private ArrayList<IETest> mTests;
 
    private LayoutInflater mInflater;
    /**
     * Appends to the shared list without calling notifyDataSetChanged, so the caller must refresh
     * the list view.
     */
    public void add(IETest object) {
     	mTests.add(object);
    }
 
    /**
     * The caller's list is stored by reference, so the caller's own later changes to it show once
     * the adapter is notified.
     */
    public TestReviewAdapter(Context context, ArrayList<IETest> tests) {
    	mInflater = LayoutInflater.from(context);
    	mTests = tests;
    }
 
    public void setData(ArrayList<IETest> tests) {
    	mTests = tests;
    	notifyDataSetChanged();
    }
 
    // One placeholder row is shown when there are no tests
    public int getCount() {
    	return mTests.size() > 0 ? mTests.size() : 1;
    }
 
    public IETest getItem(int position) {
    	// In the empty case the position is ignored and null is returned, which getView treats as
    	// the placeholder row.
    	return mTests.size() > 0 ? mTests.get(position) : null;
    }
 
    public long getItemId(int position) {
    	// Every row reports id 0.
    	return 0;
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        IETest test = getItem(position);
     
        if (convertView == null) {
        	convertView = mInflater.inflate(R.layout.test_review_listrow, null);
    	
        	holder = new ViewHolder();
        	holder.testID = (TextView) convertView.findViewById(R.id.textViewTestReviewTestID);
        	holder.startTime = (TextView) convertView.findViewById(R.id.textViewTestReviewStartTime);
        	holder.doneTime = (TextView) convertView.findViewById(R.id.textViewTestReviewDoneTime);
        	holder.details = (ImageView) convertView.findViewById(R.id.imageViewTestReviewDetails);
        	
        	// Storing the holder in the tag lets recycled rows skip the findViewById lookups.
        	convertView.setTag(holder);
        
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (test == null)
        {
        	holder.testID.setText("No Tests to Review");
        	holder.startTime.setText("It seems that you have done no tests so far.");
        	holder.doneTime.setText("Please go to Do A Test menu to take a test.");
        }
        else
        {
        	// For example, test 12 with 3 of 4 questions done reads "12 (3/4)".
        	holder.testID.setText(test.TestID + " (" + String.valueOf(test.NumQuestionsDone) + "/" + String.valueOf(test.NumQuestions) + ")");
        	// If any format call throws, the rest of this block is skipped and those views keep
        	// whatever text they held before.
        	try
        	{
        		// The patterns give a short weekday, a two-digit day, a short month name and a
        		// 24-hour time.
        		SimpleDateFormat sdfDay = new SimpleDateFormat("EEE dd MMM",Locale.getDefault());
		    	SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm",Locale.getDefault());
		    	holder.startTime.setText("Started on " + sdfDay.format(test.TestTime) + " at " + sdfTime.format(test.TestTime));
		    	holder.doneTime.setText("Ended on " + sdfDay.format(test.TestEndTime) + " at " + sdfTime.format(test.TestEndTime));
		    	holder.details.setImageResource(R.drawable.next_32_32);
        	}
        	catch (Exception ex) {
        		
        	}
        }
        return convertView;
    }
 
    private static class ViewHolder {
    	TextView testID;
    	TextView startTime;
    	TextView doneTime;
    	ImageView details;
    }
}
