/*
 * Supplies the pager's pages from a question list: each page is a new question-details fragment
 * for the question at that position, and the page count follows the list size. Returning
 * POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so a list passed to
 * setQuestions appears only after that call.
 */
package com.welrelio.iespeakingV2;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.welrelio.modelv2.IEQuestion;

import java.util.ArrayList;

public class QuestionPagerAdapter extends FragmentStatePagerAdapter {

	ArrayList<IEQuestion> mQuestions = null;	
	
	public void setQuestions(ArrayList<IEQuestion> q) {
		mQuestions = q;
	}
	
	public QuestionPagerAdapter(FragmentManager fm,ArrayList<IEQuestion> questions) {
		super(fm);
		mQuestions = questions;
	}

	@Override
	public Fragment getItem(int position) {
		QuestionDetailsFragment fragment = QuestionDetailsFragment.newInstance();
		IEQuestion question = mQuestions.get(position);
		// Writes the page position into the question object held in the list itself, so each
		// question keeps the index of the page that last built it.
		question.QuestionIndex = position;
		fragment.setQuestion(question);
		return fragment;
	}

	@Override
	public int getCount() {
		return mQuestions.size();
	}
	
    @Override  
    public int getItemPosition(Object object)   
    {  
        return POSITION_NONE;  
    }  
}
