/*
 * Shows one cue card's name and text on a page, or the name with "Card is locked" when the card is
 * disabled. The card is handed in through setCueCard after newInstance. When the fragment is
 * recreated, only the name, text and Enabled flag come back from the saved state, rebuilt into a
 * new IECueCard.
 */
package com.welrelio.iespeakingV2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrelio.iespeaking2.GlobalVars;
import com.welrelio.iespeaking2.R;
import com.welrelio.modelv2.IECueCard;

public class Part2DetailsFragment extends Fragment {

	private IECueCard mCueCard;

	public void setCueCard(IECueCard c) {
		mCueCard = c;   		
	}

	public static Part2DetailsFragment newInstance() {
		return new Part2DetailsFragment();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing is stored when no card was set, and any error here is ignored so super still
		// saves the rest of the state.
		try {
			if (mCueCard != null) {
				outState.putString("CueCardName", mCueCard.CueCardName);
				outState.putString("CueCardText", mCueCard.mDecCueCardText);
				outState.putInt("CueCardEnabled",mCueCard.Enabled);
			}
		}
		catch(Exception  er) {} // not important
		super.onSaveInstanceState(outState);		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A null container means the view will not be attached, so no view is built.
		if (container == null) {
			return null;
		}

		LinearLayout rootView = (LinearLayout)inflater.inflate(R.layout.part2_details_fragment, container, false);

		TextView txtCardName = (TextView) rootView.findViewById(R.id.textViewPart2FragmentCardName);
		TextView txtCardText = (TextView) rootView.findViewById(R.id.textViewPart2FragmentCardText);

		// use smaller fonts for the detail fragment on small screens
		if (GlobalVars.gIsSmallScreen) {
			// Sizes are in sp, the unit setTextSize uses by default.
			txtCardName.setTextSize(18);
			txtCardText.setTextSize(14);
		}

		// Saved state takes priority over a card from setCueCard; without saved state, setCueCard
		// must already have been called, because mCueCard is read below.
		if (savedInstanceState != null) {

			mCueCard = new IECueCard();
			mCueCard.CueCardName = savedInstanceState.getString("CueCardName");
			mCueCard.mDecCueCardText  = savedInstanceState.getString("CueCardText");
			mCueCard.Enabled = savedInstanceState.getInt("CueCardEnabled");

			// Missing keys come back as null strings and 0 for Enabled, so the name and text fall
			// back to empty.
			if (mCueCard.CueCardName == null) mCueCard.CueCardName = "";
			if (mCueCard.mDecCueCardText == null) mCueCard.mDecCueCardText = "";
		}

		if (mCueCard.isCueCardEnabled()) {
			txtCardName.setText(mCueCard.CueCardName);
			txtCardText.setText(mCueCard.mDecCueCardText);

		}
		else {
			txtCardName.setText(mCueCard.CueCardName);
			txtCardText.setText("Card is locked");
		}

		return rootView ;
	}
}
