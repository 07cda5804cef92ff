/**
 * Receives HttpRequester's status changes (GameCanvas.onStateEvent).
 */
public interface BattleListener {
	void onStateEvent(int state, int event);
}
