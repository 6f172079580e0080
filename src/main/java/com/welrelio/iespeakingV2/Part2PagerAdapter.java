/*
 * Pages through cue cards with one Part2DetailsFragment per position, handing each fragment its
 * card and writing that position into the card's CueCardIndex; the page count follows the list
 * size.
 */
package com.welrelio.iespeakingV2;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.welrelio.modelv2.IECueCard;

import java.util.ArrayList;

public class Part2PagerAdapter extends FragmentPagerAdapter {

	ArrayList<IECueCard> mCards;
	
	public Part2PagerAdapter(FragmentManager fm, ArrayList<IECueCard> cards) {
		super(fm);
		mCards = cards;
	}

	@Override
	public Fragment getItem(int position) {
        Part2DetailsFragment f = Part2DetailsFragment.newInstance();
        IECueCard c = mCards.get(position);
        c.CueCardIndex = position;
        f.setCueCard(c);

		return f ;
	}

	@Override
	public int getCount() {
		return mCards.size();
	}

}
