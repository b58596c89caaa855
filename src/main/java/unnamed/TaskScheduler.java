/*
 * Runs delayed tasks on one background thread. A task is an Object[] {Byte type, Long due time,
 * Object[] params} built by createTask; schedule stamps its due time, queues it and starts the
 * thread if needed. run cycles through the queue about every 50 ms and skips tasks not yet due.
 * Type 0 advances an animation frame in a layout cell and repaints its rectangle; type 1 drives
 * startup progress until the app goes idle. Callers can also look for a pending frame task or drop
 * the first type-1 task.
 */
package unnamed;

import java.util.Vector;

public final class TaskScheduler extends Thread {
	private Vector tasks;
	private App app;
	private Object lock;
	private static TaskScheduler instance;

	static {
		instance = new TaskScheduler();
	}

	private TaskScheduler() {
		this.tasks = null;
		this.app = null;
		this.lock = new Object();
		this.tasks = new Vector(5);
		this.app = App.getInstance();
	}

	public static TaskScheduler getInstance() {
		return instance;
	}

	public static final Object[] createTask(byte type, Object[] params) {
		// The due time starts at 0, so the task is already due unless schedule overwrites it.
		return new Object[] { new Byte(type), new Long(0L), params };
	}

	private final boolean enqueue(Object[] task) {
		// A null task is refused and no waiting thread is woken.
		if (task == null) {
			return false;
		} else {
			this.tasks.addElement(task);
			synchronized (this.lock) {
				this.lock.notify();
				return true;
			}
		}
	}

	public final boolean hasPendingFrame(LayoutBox box, int index) {
		Object[] task = null;
		synchronized (this.tasks) {
			int size = this.tasks.size();

			for (int i = 0; i < size; ++i) {
				task = (Object[]) this.tasks.elementAt(i);
				if (((Byte) task[0]).byteValue() == 0) {
					Object[] params = (Object[]) task[2];
					// A type-0 task matches only for the same box object and the same cell index,
					// so a second frame for one cell can be detected.
					if (params[1] == box && ((Integer) params[2]).intValue() == index) {
						return true;
					}
				}
			}
			return false;
		}
	}

	private void removeTask(Object[] task) {
		this.tasks.removeElement(task);
	}

	public final void removeTypeOneTask() {
		// The size is read again under the lock, as the scheduler thread may remove a task meanwhile.
		int size = this.tasks.size();
		if (size <= 0) {
			return;
		}
		synchronized (this.tasks) {
			for (int i = 0; i < this.tasks.size(); ++i) {
				if (((Byte) ((Object[]) this.tasks.elementAt(i))[0]).byteValue() == 1) {
					this.tasks.removeElementAt(i);
					break;
				}
			}
			return;
		}
	}

	public final void run() {
		// i is the round-robin position in the queue; it restarts at 0 after each wait.
		int i = 0;
		do {
			if (this.tasks.size() == 0) {
				try {
					synchronized (this.lock) {
						// checked again under the lock, which enqueue takes to notify after adding
						if (this.tasks.size() == 0) {
							this.lock.wait();
						}
						i = 0;
					}
				} catch (Exception e) {
				}
			}
			Drawing.sleep(50L);
			long currentTime = System.currentTimeMillis();

			// Removals can shrink the queue below i, so the scan restarts at the front.
			if (i >= this.tasks.size()) {
				i = 0;
			} else {
				Object[] task = null;
				try {
					task = (Object[]) this.tasks.elementAt(i);
					// A task that is not yet due is passed over, without the repaint that ends
					// other passes.
					if (((Long) task[1]).longValue() > currentTime && this.tasks.size() > 0) {
						try {
							i = (i + 1) % this.tasks.size();
						} catch (Exception e) {

						}
						continue;
					}
					switch (((Byte) task[0]).byteValue()) {
					case 0: {
						Object[] params = (Object[]) task[2];
						Message window = (Message) params[0];
						LayoutBox box = (LayoutBox) params[1];
						int index = ((Integer) params[2]).intValue();

						// A frame task is dropped without drawing when its window is no longer the
						// current page's active item or the cell no longer animates.
						if (App.getInstance().currentPage().getActiveItem() != window || !window.hasAnimation(box, index)) {
							this.removeTask(task);
							break;
						}
						int data = LayoutBox.readAttribute(Message.getSegment(box, index), Message.imageSchema, 0);
						window.nextFrame(data);
						// Frame tasks run once: each is removed as soon as its frame has advanced.
						this.removeTask(task);
						int[] fieldPos = window.rectOf(box, index);
						int w = LayoutBox.getWidthOf(window, box, index);
						int h = LayoutBox.getHeightOf(window, box, index);
						App.getInstance().repaint(fieldPos[0], fieldPos[1], w, h);
						++window.updateCount;
						App.getInstance().invalidate(2048);
						break;
					}
					case 1: {
						// While starting, the task reschedules itself 600 ms ahead and stays
						// queued. Once the app is idle it switches the app to mode 2 and leaves
						// the queue. In any other state it stays due and runs again on the next
						// pass.
						if (this.app.isStarting()) {
							this.app.advanceProgress();
							setExecuteTime(task, System.currentTimeMillis() + 600L);
						} else if (this.app.isIdle()) {
							this.app.setMode((byte) 2);
							this.tasks.removeElement(task);
						}
						break;
					}
					default:
						break;
					}

					if (this.tasks.size() != 0) {
						++i;
						i = i % this.tasks.size();
					}
				} catch (Exception e) {
					// a task that fails is dropped, not run again every pass
					this.tasks.removeElement(task);
				}
				App.getInstance().repaint();
			}
		} while (true);
	}

	private static void setExecuteTime(Object[] task, long executeTime) {
		task[1] = new Long(executeTime);
	}

	/**
	 * The thread is started lazily on first use; the task array must have the createTask layout
	 * because slot 1 is overwritten.
	 */
	public final synchronized boolean schedule(Object[] task, long duration) {
		if (instance == null) {
			instance = new TaskScheduler();
		}

		if (!instance.isAlive()) {
			instance.start();
		}

		// Example: a duration of 600 at time T makes the task due at T + 600, and run picks it up
		// on a 50 ms pass after that.
		long executeTime = System.currentTimeMillis() + duration;
		setExecuteTime(task, executeTime);
		return this.enqueue(task);
	}
}
