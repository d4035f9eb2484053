/*
 * Timer task that refreshes the given BlackjackScreen on each run.
 */
package unnamed;

import java.util.TimerTask;

public final class HudUpdateTask extends TimerTask {

	private BlackjackScreen hud;

	public HudUpdateTask(BlackjackScreen instance) {
		hud = instance;
	}

	public final void run() {
		hud.refresh();
	}
}
