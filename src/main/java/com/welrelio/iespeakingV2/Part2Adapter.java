/*
 * Feeds IECueCard rows to a ListView, each showing the card name, its description or "Card is
 * locked", a model-answer mark and a count of online answers. The adapter keeps the caller's list
 * object itself, so add and setDonePracticsing change that same list. Callers highlight one row
 * through setRowSelected and mark a card practised through setDonePracticsing, and both redraw;
 * add changes the list without redrawing.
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
import com.welrelio.modelv2.IECueCard;

import java.util.ArrayList;

public class Part2Adapter extends  BaseAdapter{
	private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<IECueCard> mCueCards;
    /**
     * -1 leaves every row unhighlighted.
     */
    private int RowSelected = -1;
    
    public Part2Adapter(Context context, ArrayList<IECueCard> cuecards) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mCueCards=cuecards;
    }
    
    public void setRowSelected(int row) {
    	RowSelected = row;
    	notifyDataSetChanged();
    }
    
    public void setDonePracticsing(int pos) {
    	// Sets DonePractising to 1 and puts the same card back at the same position; pos must be a
    	// valid index.
    	IECueCard c =  mCueCards.remove(pos);
    	c.DonePractising = 1;
    	mCueCards.add(pos,c);
    	notifyDataSetChanged();
    }
    
    public void add(IECueCard object){
	   // No redraw here, so the new row appears only at the list's next refresh.
	   mCueCards.add(object);
    }

    public void setData(ArrayList<IECueCard> cuecards){
	   mCueCards=cuecards;
       notifyDataSetChanged();
    }
    
    /**
     * Stops at the first locked card; an empty list gives true.
     */
    public boolean IsAllCueCardsEnabled(){
	   boolean result = true;
	   for (IECueCard c : mCueCards) {
		   if (!c.isCueCardEnabled()) {
			  result = false;
			  break;
		   }
	   }
	   return result;
	}

    @Override
    public int getCount() {
         return mCueCards.size();
    }

    @Override
    public IECueCard getItem(int position) {
         return mCueCards.get(position);
    }

    @Override
    public long getItemId(int position) {
         // Every row reports id 0, so ids cannot tell rows apart.
         return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
             ViewHolder holder;
             IECueCard cuecard = getItem(position);
             
             // Inflates and caches child views only for a new row; a recycled row keeps the last
             // card's colours, texts and visibilities, so every branch below resets them.
             if (convertView == null) {
            	    
                    convertView = mInflater.inflate(R.layout.part2_listview_row ,null);
                    holder = new ViewHolder();
                    holder.tvCardName = (TextView) convertView.findViewById(R.id.textViewPart2ListViewCardName);
                    holder.tvDescription = (TextView) convertView.findViewById(R.id.textViewPart2ListViewDesc);
                    holder.detailsImage = (ImageView) convertView.findViewById(R.id.imageViewPart2ListViewDetails);
                    holder.answerImage = (ImageView) convertView.findViewById(R.id.imageViewPart2ListViewA);
                    holder.tvNumOnlineAnswers = (TextView) convertView.findViewById(R.id.textViewPart2ListViewNumOnlineAnswers);
                    convertView.setTag(holder);
             } else {
                    holder = (ViewHolder) convertView.getTag();
             }

             
             holder.tvCardName.setText (cuecard.CueCardName);
             
             // ---------------------------------------
             // grey out and lock disabled cards
             //
             if (!cuecard.isCueCardEnabled()) {
            	 // Locked cards show the lock icon and fixed text in grey on white, and never get
            	 // the highlight.
            	 holder.detailsImage.setImageResource(R.drawable.locked_32_32);
            	 holder.detailsImage.setVisibility(View.VISIBLE);
            	 holder.tvCardName.setTextColor(Color.GRAY);
            	 holder.tvDescription.setTextColor(Color.GRAY);
            	 holder.tvDescription.setText("Card is locked");
            	 convertView.setBackgroundColor(Color.WHITE);
             }
             else
             {
            	 
            	 // Unlocked cards keep the icon hidden and show the card's own description in
            	 // black.
            	 holder.detailsImage.setVisibility(View.GONE);
            	 holder.tvDescription.setText(cuecard.getCueCardDescription());
            	 holder.tvDescription.setTextColor(Color.BLACK);
            	           	 
            	 if (cuecard.DonePractising == 1) {
            		 if (position==RowSelected) holder.detailsImage.setImageResource(R.drawable.checked_sel); 
            		 else holder.detailsImage.setImageResource(R.drawable.checked);
            	 }
            	 else {
            		 if (position==RowSelected) holder.detailsImage.setImageResource(R.drawable.next_32_32_sel);
            		 else holder.detailsImage.setImageResource(R.drawable.next_32_32);
            	 }
            	 holder.detailsImage.setVisibility(View.GONE);
            	 
            	 // The selected row gets a blue background and a red name; other unlocked rows get
            	 // white with a green name.
            	 if (position == RowSelected) {
                     convertView.setBackgroundColor(Color.parseColor("#1C86EE"));
                     holder.tvCardName.setTextColor(Color.RED);
                 }
                 else {
                	 convertView.setBackgroundColor(Color.WHITE);
                	 holder.tvCardName.setTextColor(Color.parseColor("#35801b"));
                 } 
             }
             
             // Set on every call because a recycled row would otherwise show the previous card's
             // mark.
             if (cuecard.HasModelAnswer){
                   holder.answerImage.setVisibility(View.VISIBLE);
             } else {
                   holder.answerImage.setVisibility(View.GONE);
             }
             
             holder.tvNumOnlineAnswers.setText(String.valueOf(cuecard.NumOnlineAnswers));
             // INVISIBLE keeps the count's space in the row when it is 0.
             if (cuecard.NumOnlineAnswers > 0) {
            	 holder.tvNumOnlineAnswers.setVisibility(View.VISIBLE);
             }
             else {
            	 holder.tvNumOnlineAnswers.setVisibility(View.INVISIBLE);
             }
             
             
             return convertView;
    }
           
     

     /**
      * Child views found once per inflated row and kept as the row's tag.
      */
     private static class ViewHolder {
    	 	TextView tvCardName;
    	 	TextView tvDescription;
            TextView tvNumOnlineAnswers;
            ImageView detailsImage;
            ImageView answerImage;
        }
}
