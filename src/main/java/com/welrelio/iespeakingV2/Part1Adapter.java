/*
 * Feeds IETopic rows to a ListView, each showing the topic name, progress text, a lock for
 * disabled topics, a model-answer mark and a count of online answers. The adapter keeps the
 * caller's list object itself, so add and incDone change that same list. Callers highlight a row
 * with setRowSelected and raise a topic's done count with incDone; both redraw the list, while add
 * and the constructor do not.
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
import com.welrelio.modelv2.IETopic;

import java.util.ArrayList;

public class Part1Adapter extends BaseAdapter{
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<IETopic> mTopics;
    /**
     * -1 leaves every row unhighlighted, since no position equals it.
     */
    private int rowSelected = -1;

    public Part1Adapter(Context context, ArrayList<IETopic> topics) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mTopics=topics;
    }
    
    public void setRowSelected(int row) {
    	rowSelected = row;
    	notifyDataSetChanged();
    }
    
    public void incDone(int pos) {
    	// Removing and reinserting the same object at pos keeps the order unchanged; pos must be a
    	// valid index, as remove throws otherwise.
    	IETopic topic =  mTopics.remove(pos);
    	topic.NumDone = topic.NumDone + 1;
    	mTopics.add(pos,topic);
    	notifyDataSetChanged();
    }
    
    public void add(IETopic object){
	   // Does not call notifyDataSetChanged, so the new row appears only at the list's next
	   // refresh.
	   mTopics.add(object);
    }
	
	public void setData(ArrayList<IETopic> topics){
	   mTopics=topics;
       notifyDataSetChanged();
    }

	/**
	 * Stops at the first disabled topic; an empty list gives true.
	 */
	public boolean IsAllTopicsEnabled(){
	   boolean result = true;
	   for (IETopic topic : mTopics) {
		   if (!topic.isTopicEnabled()) {
			  result = false;
			  break;
		   }
	   }
	   return result;
	}

    @Override
    public int getCount() {
         return mTopics.size();
    }

    @Override
    public IETopic getItem(int position) {
             return mTopics.get(position);
    }

    @Override
    public long getItemId(int position) {
         // Every row reports id 0, so ids cannot tell rows apart.
         return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	String mainColor = "#039bcc";
        ViewHolder holder;
        IETopic topic = getItem (position);
        
        // A row view is inflated and its child views cached in a ViewHolder tag only when no old
        // row is passed in. A recycled row still carries the previous topic's colours, images and
        // visibilities, which is why each branch below sets all of them again.
        if (convertView == null) {
             convertView = mInflater.inflate(R.layout.part1_listview_row , null);
                    holder = new ViewHolder();
                    holder.topicName = (TextView) convertView.findViewById(R.id.textViewPart1ListViewTopic);
                    holder.description = (TextView) convertView.findViewById(R.id.textViewPart1ListViewDone);
                    holder.nextImage = (ImageView) convertView.findViewById(R.id.imageViewPart1ListViewNext);
                    holder.answerImage = (ImageView) convertView.findViewById(R.id.imageViewPart1ListViewA);
                    holder.numOnlineAnswers = (TextView) convertView.findViewById(R.id.textViewPart1ListViewNumOnlineAnswers);
                    convertView.setTag(holder);
             } else {
                    holder = (ViewHolder) convertView.getTag();
             }
   
             // ---------------------------------------
             // grey out disabled topics
             //
             
             if (!topic.isTopicEnabled()){
            	 holder.topicName.setTextColor(Color.GRAY);
            	 holder.description.setTextColor(Color.GRAY);
            	 convertView.setBackgroundColor(Color.WHITE);
             }
             else
            {   
            	 // Only enabled rows can show the highlight, a blue background with a red name;
            	 // other enabled rows get white with mainColor.
            	 if (position == rowSelected) {
            		convertView.setBackgroundColor(Color.parseColor("#1C86EE"));
            		holder.topicName.setTextColor(Color.RED);
                 }
                 else {
                	convertView.setBackgroundColor(Color.WHITE);
                	holder.topicName.setTextColor(Color.parseColor(mainColor));
                 } 
                 
            	 holder.description.setTextColor(Color.BLACK);
             }
             
             // ----- change for the arrows
             if (topic.isTopicEnabled()) {
            	// finished or n/a
            	holder.nextImage.setVisibility(View.GONE);
            	if (topic.NumDone == topic.NumQuestions) {
            		if (position==rowSelected) holder.nextImage.setImageResource(R.drawable.checked_sel); 
               		else holder.nextImage.setImageResource(R.drawable.checked);
            	}
            	else {
            		if (position==rowSelected) holder.nextImage.setImageResource(R.drawable.next_32_32_sel);
            		else holder.nextImage.setImageResource(R.drawable.next);
            	}
           		
             }
             else {
            	// Disabled rows show the lock icon, while enabled rows keep this icon hidden.
            	holder.nextImage.setImageResource(R.drawable.locked_32_32);
            	holder.nextImage.setVisibility(View.VISIBLE);
	         }
             
             //non numeric setups
             holder.topicName.setText(topic.Topic);
       
             // Example: NumDone 0 with NumQuestions 12 reads "12 questions"; NumDone 3 reads "3
             // out of 12 done".
             if (topic.NumDone == 0) {
                   holder.description.setText(String.valueOf(topic.NumQuestions) + " questions");
             }
             else {
                   holder.description.setText(String.valueOf(topic.NumDone) + " out of " + String.valueOf(topic.NumQuestions) + " done");
             }
             
             //answer
             int NumSamples = topic.NumModelAnswers;
             if (NumSamples > 0) {
            	holder.answerImage.setVisibility(View.VISIBLE);
             } else {
            	holder.answerImage.setVisibility(View.GONE);
             }
             
             holder.numOnlineAnswers.setText(String.valueOf(topic.NumOnlineAnswers));
             // INVISIBLE rather than GONE keeps the count's space in the row when it is 0.
             if (topic.NumOnlineAnswers > 0) {
            	 holder.numOnlineAnswers.setVisibility(View.VISIBLE);  
             } else {
            	 holder.numOnlineAnswers.setVisibility(View.INVISIBLE);
             }
             
             return convertView;
    }

     /**
      * Child views looked up once per inflated row and stored as its tag, so recycled rows skip
      * findViewById.
      */
     private static class ViewHolder {
                TextView topicName;
                TextView description;
                TextView numOnlineAnswers;
                ImageView nextImage;
                ImageView answerImage;
        }
}
