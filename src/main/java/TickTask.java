/*
 * Timer task that passes its fixed type to the owner's tick on each run: -1 for the intro task, 0
 * to 2 for the slots.
 */
import java.util.TimerTask;

public final class TickTask extends TimerTask {
	
	private BaseCanvas owner;
	private int type;
	
	public TickTask(BaseCanvas owner, int type) {
		this.owner = owner;
		this.type = type;
	}
	
	public int getTaskType() {
		return type;
	}

	public void run() {
		owner.tick(type);
	}
}
