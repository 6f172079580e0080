package com.welrelio.iespeakingV2;

import java.util.EventObject;

/**
 * Asks for playback of one bubble at list position Pos.
 */
public class PlayRequestEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public BubbleMessage question;
	public int Pos = -1;

	public PlayRequestEvent(Object source, BubbleMessage q, int pos) {
		super(source);
		question = q;
		Pos = pos;
	}

	/**
	 * testid is ignored and question stays null; listeners must handle a null question.
	 */
	public PlayRequestEvent(Object source, String testid, int pos) {
		super(source);
		Pos = pos;
	}

}
