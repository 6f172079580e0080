package com.welrelio.iespeakingV2;

import java.util.EventObject;

/**
 * Asks for playback of one bubble at list position Pos.
 */
public class PlayRequestEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public BubbleMessage bubble;
	public int Pos = -1;

	public PlayRequestEvent(Object source, BubbleMessage bubble, int pos) {
		super(source);
		this.bubble = bubble;
		Pos = pos;
	}

	/**
	 * testid is ignored and bubble stays null; listeners must handle a null bubble.
	 */
	public PlayRequestEvent(Object source, String testid, int pos) {
		super(source);
		Pos = pos;
	}

}
