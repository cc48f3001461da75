// Stand-in for CraftBukkit's scheduler (org.bukkit.craftbukkit.scheduler.CraftScheduler): tasks, sync and async
// alike, run on the server's tick, in the order they were scheduled.
package org.bukkit.craftbukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {
	private final List<Task> tasks = new ArrayList<>();
	private int nextId = 1;
	private long currentTick;

	private class Task implements BukkitTask {
		private final int id;
		private final Plugin plugin;
		private final Runnable runnable;
		private final long period;
		private long nextRun;
		private boolean cancelled;

		Task(Plugin plugin, Runnable runnable, long delay, long period) {
			this.id = nextId++;
			this.plugin = plugin;
			this.runnable = runnable;
			this.period = period;
			this.nextRun = currentTick + Math.max(1, delay);
		}

		@Override
		public int getTaskId() { return id; }

		@Override
		public boolean isCancelled() { return cancelled; }

		@Override
		public void cancel() { cancelTask(id); }
	}

	private synchronized BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
		// CraftBukkit throws IllegalPluginAccessException for a disabled plugin and rejects a null
		// task, which is not checked here.
		if (plugin == null || !plugin.isEnabled()) throw new IllegalArgumentException("Plugin attempted to register task while disabled");
		Task task = new Task(plugin, runnable, delay, period);
		tasks.add(task);
		return task;
	}

	@Override
	public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1); }

	@Override
	public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1); }

	@Override
	public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1); }

	@Override
	public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1); }

	@Override
	public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, period); }

	@Override
	public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, period); }

	@Override
	public synchronized void cancelTask(int taskId) {
		for (Task task : tasks)
			if (task.id == taskId) task.cancelled = true;
		tasks.removeIf(t -> t.cancelled);
	}

	public synchronized void cancelTasks(Plugin plugin) {
		for (Task task : tasks)
			if (task.plugin == plugin) task.cancelled = true;
		tasks.removeIf(t -> t.cancelled);
	}

	/** One server tick: every task due runs once; a task scheduled now runs on a later tick. */
	public void tick() {
		List<Task> due = new ArrayList<>();
		synchronized (this) {
			currentTick++;
			for (Task task : tasks)
				if (task.nextRun <= currentTick) due.add(task);
		}
		for (Task task : due) {
			if (task.cancelled) continue;
			try {
				task.runnable.run();
			} catch (Throwable t) {
				System.out.println("[WARNING] Task #" + task.id + " for " + task.plugin.getName() + " generated an exception");
				t.printStackTrace(System.out);
			}
			synchronized (this) {
				// A period of 0 runs the task once here, while CraftBukkit treats 0 as 1 and
				// repeats the task every tick.
				if (task.period > 0) task.nextRun = currentTick + task.period;
				else task.cancelled = true;
				tasks.removeIf(t -> t.cancelled);
			}
		}
	}

	public synchronized long getCurrentTick() { return currentTick; }
}
