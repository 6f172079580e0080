/*
 * Callback contract for objects notified of PlayRequestEvent play requests.
 */
package com.welrelio.iespeakingV2;

public interface PlayRequestListener {
	void PlayRequestEventReceived(PlayRequestEvent event);
}
