/*
 * Backs a chat-style list with a list of BubbleMessage objects and builds each row's text, play
 * image and progress bar from that bubble's fields. Callers change the list or a bubble's play
 * state through the adapter. Only setData and setProgress redraw on their own, so after any other
 * change the caller must call notifyDataSetChanged. A tap on a row's play image reads the row
 * position stored in the image's tag, looks up that bubble and hands both to every registered
 * PlayRequestListener.
 */
package com.welrelio.iespeakingV2;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrelio.iespeaking2.R;

import java.util.ArrayList;
import java.util.Iterator;

public class DoATestAdapter extends BaseAdapter{

    /**
     * The list passed in is kept by reference, not copied, so changes made through the adapter
     * show in the caller's list and the other way round.
     */
    private ArrayList<BubbleMessage> mMessages;
    private LayoutInflater mInflater;

    /**
     * When false, left bubbles hide their play button, and a progress bar still appears only while
     * the bubble is playing with progress above zero.
     */
    private boolean PlayRowAllowed = false;
    /**
     * Turns the tapped text view's tag into a list position and fires a play request for that
     * bubble; negative tags are ignored.
     */
    private View.OnClickListener mOnTextClick = new View.OnClickListener(){
        @Override
        public void onClick(View clickedView) {
            TextView buttonView = (TextView) clickedView;
            int tagNumber = (Integer) buttonView.getTag();
            if(tagNumber >= 0) {
                BubbleMessage bm = mMessages.get(tagNumber);
               _fireRequest(bm, tagNumber);
            }

        }
    };

    /**
     * Does the same lookup for the play image. getView sets its tag to the row position on every
     * bind, so a recycled view always points at the row it shows now.
     */
    private View.OnClickListener mOnImageClick = new View.OnClickListener(){
        @Override
        public void onClick(View clickedView) {
            ImageView buttonView = (ImageView) clickedView;
            int tagNumber = (Integer) buttonView.getTag();
            if(tagNumber >= 0) {
                BubbleMessage bm = mMessages.get(tagNumber);
                _fireRequest(bm,  tagNumber);
            }

        }
    };
    //==================== Listener for Play Request ==================================//
    private ArrayList<PlayRequestListener> _PlayRequestlisteners = new ArrayList<PlayRequestListener>();
    //==================== end =============================================//


    public DoATestAdapter(Context context, ArrayList<BubbleMessage> messages) {
        mInflater = LayoutInflater.from(context);
        mMessages = messages;
    }
   /* Change progress bar: */
    public void setProgress(int progress, int position){
        // A negative position is ignored. An out-of-range position throws inside get, and the
        // exception is swallowed, leaving the list and display as they were. Example:
        // setProgress(40, 2) on a three-item list sets item 2's progressValue to 40 and redraws.
        if(position >=0) {
            try {
                BubbleMessage bm = mMessages.get(position);
                bm.progressValue = progress;
                notifyDataSetChanged();
            } catch (Exception e) {

            }
        }
    }
    public void setPlayRowAllowed(boolean PlayRowAllowed){
        this.PlayRowAllowed = PlayRowAllowed;
   }

    /**
     * Removing the bubble and putting it back at the same index keeps its place: with three
     * bubbles and position 1, the same bubble is still at 1. An out-of-range position does
     * nothing, and no redraw happens here.
     */
    public void setPlayingState (int position){
        // Replace the message state by new one!!!
        if(position >=0 && position < mMessages.size()) {
            BubbleMessage message = mMessages.remove(position);
            message.isPlaying = true;
            mMessages.add(position, message);
        }

    }
    /**
     * Clears the playing flag and resets progress to 0, so the next getView shows the play icon
     * and does not show the bar. Bounds and redraw work as in setPlayingState.
     */
    public void stopPlaying(int position){
       // Replace the message state by new one!!!
        if(position >=0 && position < mMessages.size()) {
            BubbleMessage message = mMessages.remove(position);
            message.isPlaying = false;
            message.progressValue = 0;
            mMessages.add(position, message);
        }

    }
    //Util for add new message to mMessages

    public void add(BubbleMessage message){
        mMessages.add(message);
    }
    //get last message
    public BubbleMessage getLastMessage(){
        // Returns null for an empty list, because max is then -1.
        BubbleMessage result = null;
        int max = mMessages.size() -1;
        if(max >=0 ){
            result = mMessages.get(max);
        }
        return result;
    }
    //remove all message
    public void removeAllMessages(){
        // Clears the shared list in place, so the caller's list empties too; no redraw happens
        // here.
        if(mMessages != null){
            mMessages.clear();
        }
    }
    //remove last
    public void removeLastMessage(){
        int max = mMessages.size() -1;
        if(max >=0 ){
            mMessages.remove(max);
        }
    }

    /**
     * Swaps in a new list reference and redraws; later changes made through the adapter go to this
     * new list.
     */
    public void setData(ArrayList<BubbleMessage> messages) {
        mMessages = messages;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public BubbleMessage getItem(int position) {
        return mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows report the same id, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BubbleMessage message = getItem(position);
        ViewHolder holder;
        // A recycled row brings its cached ViewHolder, so views are looked up only for newly
        // inflated rows. Because rows are reused, the branches below set each view's visibility
        // and image on every bind, or a row would keep the state of the bubble it showed before.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.do_a_test_listrow, null);
            holder = new ViewHolder();
            holder.txtMessage = (TextView) convertView.findViewById(R.id.textViewDoATestListRow);
            holder.imgPlay = (ImageView)convertView.findViewById(R.id.imageViewDoATestListRow);
            holder.proPlay = (ProgressBar)convertView.findViewById(R.id.progressBarDoATestListRow);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.txtMessage.setText(message.message);

        // Left messages get the orange bubble, the others the green one

        holder.txtMessage.setBackgroundResource(message.left ? R.drawable.speech_bubble_orange : R.drawable.speech_bubble_green);

        //Make visible if message has Text
        if(message.message.length() > 0){
            holder.txtMessage.setVisibility(View.VISIBLE);
        }
        else {
            //hide if no text
            holder.txtMessage.setVisibility(View.GONE);
        }
        //Prepare to Hide and show Play button
        if(message.left) {
            // A left bubble with a recording gets a play button when rows may play. The bar starts
            // INVISIBLE rather than GONE, so it keeps its space until progress arrives.
            if(PlayRowAllowed) {
                if(message.waveFileName.length() > 0){
                    holder.imgPlay.setVisibility(View.VISIBLE);
                    holder.proPlay.setVisibility(View.INVISIBLE);
                    // The text tag is set only on this path, but mOnTextClick is never attached.
                    holder.txtMessage.setTag(Integer.valueOf(position));
                }
                else{
                    //No play button for this bubble
                    holder.imgPlay.setVisibility(View.GONE);
                    holder.proPlay.setVisibility(View.GONE);
                }
            } else{
                holder.imgPlay.setVisibility(View.GONE);
                holder.proPlay.setVisibility(View.GONE);
            }

            // A playing bubble shows the stop icon whatever PlayRowAllowed is. The bar becomes
            // visible only once progressValue is above 0, so a bubble just set playing with
            // progress 0 shows no bar yet.
            if(message.isPlaying){
                holder.imgPlay.setImageResource(R.drawable.ic_stop);
                //View wave progress
                if(message.progressValue > 0){
                    holder.proPlay.setVisibility(View.VISIBLE);
                    holder.proPlay.setProgress(message.progressValue);
                }
            } else {
                holder.imgPlay.setImageResource(R.drawable.ic_play);
            }
        }
        else{
            // Right bubbles never show a play button or bar.
            holder.imgPlay.setVisibility(View.GONE);
            holder.proPlay.setVisibility(View.GONE);
            //Set color for text
            holder.txtMessage.setTextColor(Color.parseColor("#00688B"));

        }
        // The tag and listener are set on every bind, even when the image is hidden, so the click
        // handler always reads the current position.
        holder.imgPlay.setTag(Integer.valueOf(position));
        holder.imgPlay.setOnClickListener(mOnImageClick);

        // Gravity is written into the text view's existing layout params. The cast relies on the
        // row layout giving this view LinearLayout params.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.txtMessage.getLayoutParams();
        if(message.left) {
            // These text colours are set after the branches above, so they are the ones that show.
            holder.txtMessage.setTextColor(Color.WHITE);
            lp.gravity = Gravity.LEFT;
        } else{
            holder.txtMessage.setTextColor(Color.parseColor("#00688B"));
            lp.gravity = Gravity.RIGHT;

        }

        return convertView;
    }

    //=============== Listener============================================//
    public synchronized void addPlayRequestListener(PlayRequestListener ps) {
        // ArrayList allows duplicates, so a listener added twice is notified twice for each tap.
        _PlayRequestlisteners.add(ps);
    }

    public synchronized void removePlayRequestListener(PlayRequestListener ps) {
        _PlayRequestlisteners.remove(ps);
    }

    /**
     * Builds one event carrying the adapter, the bubble and its position, and passes it to the
     * listeners in the order they were added. The method shares its lock with add and remove, so
     * calls to those from another thread wait until the loop ends.
     */
    private synchronized void _fireRequest( BubbleMessage bm, int position) {
        PlayRequestEvent pe = new PlayRequestEvent(this, bm, position);
        Iterator<PlayRequestListener> listeners = _PlayRequestlisteners.iterator();
        while (listeners.hasNext()) {
            listeners.next().PlayRequestEventReceived(pe);
        }
    }
    //==================== end =============================================//
    private static class ViewHolder {
        TextView txtMessage;
        ImageView imgPlay;
        ProgressBar proPlay;
    }

}
