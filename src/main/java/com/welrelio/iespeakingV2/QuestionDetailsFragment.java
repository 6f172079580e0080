/*
 * Shows one question's number and text on a page. The question is handed in through setQuestion
 * after newInstance; on recreation only the text and index come back from the saved state, rebuilt
 * into a new IEQuestion.
 */
package com.welrelio.iespeakingV2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrelio.iespeaking2.R;
import com.welrelio.modelv2.IEQuestion;

public class QuestionDetailsFragment extends Fragment {
	
	private IEQuestion mQuestion;

	public void setQuestion(IEQuestion q) {
		mQuestion = q;   		
	}
	
	public static QuestionDetailsFragment newInstance() {
		return new QuestionDetailsFragment();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			if (mQuestion != null) {
			  outState.putString("QuestionText", mQuestion.DecryptedQuestionText); 
			  outState.putInt("QuestionIndex", mQuestion.QuestionIndex);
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
		
		LinearLayout  convertView = (LinearLayout)inflater.inflate(R.layout.practice_details_fragment, container, false);
		
		TextView txtQTitle = (TextView) convertView.findViewById(R.id.textViewPracticeDetailsFragmentQuestionNo);
		TextView txtQ = (TextView) convertView.findViewById(R.id.textViewPracticeDetailsFragmentQuestion);
		
		// Saved state takes priority; without it, setQuestion must have been called, because
		// mQuestion is read below. Missing text falls back to empty, and a missing index reads as
		// 0.
		if (savedInstanceState != null) {
			mQuestion = new IEQuestion();
			mQuestion.QuestionIndex = savedInstanceState.getInt("QuestionIndex");
			mQuestion.DecryptedQuestionText = savedInstanceState.getString("QuestionText");
			
			if (mQuestion.DecryptedQuestionText == null) mQuestion.DecryptedQuestionText = "";
		}
		
		// QuestionIndex counts from zero: index 0 shows "Question 1".
		txtQTitle.setText("Question " + String.valueOf(mQuestion.QuestionIndex+1));
		txtQ.setText(mQuestion.DecryptedQuestionText);
		
		return convertView ;
	}
	
}
