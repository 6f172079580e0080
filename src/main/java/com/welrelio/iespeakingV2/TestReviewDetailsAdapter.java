/*
 * Backs a chat-style list of speech bubbles for reviewing a test. Left messages are orange with
 * white text, span the full width, and can carry a play button and a progress bar. Right messages
 * are green, wrapped and aligned right. A tap on a play image, or on the text of a left row that
 * has a recording, looks up the message by the position stored in the view's tag and passes it to
 * each registered PlayRequestListener as a PlayRequestEvent. The caller shows playback through
 * setPlayingState, setProgress and stopPlaying, which change fields on the message at a position;
 * only setProgress and setData call notifyDataSetChanged.
 */
package com.welrelio.iespeakingV2;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrelio.iespeaking2.R;

import java.util.ArrayList;
import java.util.Iterator;

public class TestReviewDetailsAdapter extends BaseAdapter {
    private ArrayList<BubbleMessage> mMessages;
    /**
     * Gates the play image and progress bar on left rows; changing it does not refresh the list by
     * itself.
     */
    private boolean PlayRowAllowed = false;
    private LayoutInflater mInflater;
    /**
     * One listener is shared by all rows; it reads the row position from the view's tag, and a tag
     * of -1 means the tap does nothing.
     */
    private View.OnClickListener mOnTextClick = new View.OnClickListener () {
		@Override
		public void onClick(View v) {
			TextView tv = (TextView)v;
			int pos = (Integer) tv.getTag();
			if (pos >=0)
			{
				BubbleMessage q = mMessages.get(pos);
				_fireRequest(q,pos);
			}
		}
	};
	private View.OnClickListener mOnImageClick = new View.OnClickListener () {
		@Override
		public void onClick(View v) {
			ImageView iv = (ImageView)v;
			int pos = (Integer) iv.getTag();
			if (pos >=0)
			{
				BubbleMessage q = mMessages.get(pos);
				_fireRequest(q,pos);
			}
		}
	};
    /**
     * The value is drawn against the bar maximum of 100 set in getView, so 40 fills the bar to 40
     * percent. An out-of-range pos throws inside the try and leaves everything unchanged.
     */
    public void setProgress(int value,int pos)
    {
    	if (pos >= 0)
    	{
	    	try
	    	{
	    		BubbleMessage msg = mMessages.get(pos);
	    		msg.progressValue = value;
	    		notifyDataSetChanged();
	    	}
	    	catch (Exception ex) {}
    	}
    }
    public void setPlayRowAllowed(boolean v)
    {
    	PlayRowAllowed = v;
    }
    /**
     * Removing the message and putting it back at the same index keeps the list order, so the net
     * effect is setting the flag. There is no notify, so the row updates on the next redraw.
     */
    public void setPlayingState(int pos)
    {
    	if (pos >= 0 && pos < mMessages.size())
    	{
    		BubbleMessage msg = mMessages.remove(pos);
    		msg.isPlaying = true;
    		mMessages.add(pos,msg);
    	}
    }
    /**
     * Resetting progress to 0 also hides the bar on the next getView, because the bar is only
     * forced visible when progress is above zero.
     */
    public void stopPlaying(int pos)
    {
    	if (pos >= 0 && pos < mMessages.size())
    	{
    		BubbleMessage msg = mMessages.remove(pos);
    		msg.isPlaying = false;
    		msg.progressValue = 0;
    		mMessages.add(pos,msg);
    	}
    }
    public void add(BubbleMessage object) {
     	mMessages.add(object);
    }
    public TestReviewDetailsAdapter(Context context, ArrayList<BubbleMessage> messages) {
    	mInflater = LayoutInflater.from(context);

    	mMessages = messages;
    }
    /**
     * Returns null when the list is empty.
     */
    public BubbleMessage getLastMessage()
    {
    	int index = mMessages.size()-1;    	
	 	
    	return index >= 0 ? mMessages.get(index) : null;
    }
    public void removeLastMessage()
    {
    	int index = mMessages.size()-1;    	
	 	
    	if (index >= 0)
    		mMessages.remove(index);
    }
    public void removeAllMessages()
    {
    	mMessages.clear();
    }
    public void setData(ArrayList<BubbleMessage> messages) {
    	mMessages = messages;
    	notifyDataSetChanged();
    }
    public int getCount() {
    	return mMessages.size();
    }
 
    public BubbleMessage getItem(int position) {
    	return mMessages.get(position);
    }
 
    public long getItemId(int position) {
    	return 0;
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        BubbleMessage message = getItem(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.test_review_details_listrow, null);
    
            holder = new ViewHolder();
            holder.txtMessage = (TextView) convertView.findViewById(R.id.textViewTestReviewDetails);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.LinearLayoutTestReviewDetailsListRow);
            holder.imgPlay = (ImageView) convertView.findViewById(R.id.imageViewTestReviewDetailsRowPlay);
            holder.playingBar = (ProgressBar) convertView.findViewById(R.id.progressBarTestReviewDetails);
            holder.playingBar.setMax(100);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
    
        holder.txtMessage.setText(message.message);
        holder.txtMessage.setBackgroundResource(message.left ? R.drawable.speech_bubble_orange : R.drawable.speech_bubble_green);
        // The row layout's own LayoutParams object is changed in place to set gravity and width.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.layout.getLayoutParams();
        // A recycled row may keep an earlier text listener; its tag -1 makes a tap do nothing.
        holder.txtMessage.setTag(-1);
        if (message.left)
        {
        	if (PlayRowAllowed)
        	{
	        	// Only a left row with a non-empty recording name gets the play image.
	        	if (message.waveFileName.length() > 0)
	        	{
	        		holder.imgPlay.setVisibility(View.VISIBLE);
		            holder.playingBar.setVisibility(View.INVISIBLE);
	        		
		    		// Only rows with a recording get the text click listener and their position.
		    		holder.txtMessage.setTag(position);
		        	holder.txtMessage.setOnClickListener(mOnTextClick);
	        	}
	        	else
	        	{
		            holder.imgPlay.setVisibility(View.GONE);
		            holder.playingBar.setVisibility(View.GONE);
	        	}
        	}
        	else
        	{
	            holder.imgPlay.setVisibility(View.GONE);
	            holder.playingBar.setVisibility(View.GONE);
        	}
        	// This runs after the visibility choice above, so a playing message with progress
        	// above zero shows its bar whatever that choice was.
        	if (message.isPlaying)
        	{
        		holder.imgPlay.setImageResource(R.drawable.stop_32_32);
        		if (message.progressValue > 0)
        		{
        			holder.playingBar.setVisibility(View.VISIBLE);
        			holder.playingBar.setProgress(message.progressValue);
        		}
        	}
        	else
        	{
        		holder.imgPlay.setImageResource(R.drawable.play_32_32);
        	}
            lp.gravity = Gravity.LEFT;
            lp.width = LayoutParams.MATCH_PARENT;
            holder.txtMessage.setTextColor(Color.WHITE);
        }
        else
        {
            // Right rows never show playback controls.
            holder.imgPlay.setVisibility(View.GONE);
            holder.playingBar.setVisibility(View.GONE);
            lp.width = LayoutParams.WRAP_CONTENT;
        	lp.gravity = Gravity.RIGHT;
            holder.txtMessage.setTextColor(Color.parseColor("#00688B"));
        }
        // Every row's image gets its position and the listener, including right rows where the
        // image is gone.
        holder.imgPlay.setTag(position);
    	holder.imgPlay.setOnClickListener(mOnImageClick);
        return convertView;
    }
    /**
     * Synchronized on the adapter, together with remove and _fireRequest, so list changes do not
     * interleave with a dispatch running on another thread.
     */
    public synchronized void addPlayRequestListener(PlayRequestListener l) {   
    	_PlayRequestlisteners.add(l);
    }      
    public synchronized void removePlayRequestListener(PlayRequestListener l) {   
        _PlayRequestlisteners.remove(l);
    }   
    private ArrayList<PlayRequestListener> _PlayRequestlisteners = new ArrayList<PlayRequestListener>();
    /**
     * Calls each listener in registration order on the thread that handled the click.
     */
    private synchronized void _fireRequest(BubbleMessage q,int pos) {
        PlayRequestEvent event = new PlayRequestEvent(this, q,pos);
        Iterator<PlayRequestListener> i = _PlayRequestlisteners.iterator();
        while(i.hasNext())  
                i.next().PlayRequestEventReceived(event);
    }
    private static class ViewHolder {
        TextView txtMessage;
        ImageView imgPlay;
        ProgressBar playingBar;
        LinearLayout layout;
    }
}
