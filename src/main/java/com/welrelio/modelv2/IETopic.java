/*
 * Plain data for one topic: ID, name, question and answer counts, and an Enabled value where any
 * nonzero counts as enabled.
 */
package com.welrelio.modelv2;

public class IETopic {
	static public final int TOPIC_DISABLED = 0;
	static public final int TOPIC_ENABLE = 1;
	public int TopicID = -1;
	public String Topic = "";
	public int NumQuestions = 0;
	public int NumDone = 0;
	public int Enabled = TOPIC_DISABLED;
	public int NumModelAnswers = 0;
	public int NumOnlineAnswers = 0;
	
	public boolean isTopicEnabled(){
		return (Enabled != TOPIC_DISABLED);
	}
}
