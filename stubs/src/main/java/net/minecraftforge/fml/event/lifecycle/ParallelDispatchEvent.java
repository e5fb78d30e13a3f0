/* Stand-in for Forge's ParallelDispatchEvent: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

/** A setup event whose listeners may queue work for the main thread. */
public abstract class ParallelDispatchEvent extends Event {
    private record Work(Runnable task, CompletableFuture<Void> done) {
    }

    private final List<Work> queued = new ArrayList<>();

    /** Queues the task; the host runs it with {@link #runEnqueuedWork()} after posting. */
    public synchronized CompletableFuture<Void> enqueueWork(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        queued.add(new Work(task, done));
        return done;
    }

    /** Host hook: runs the queued tasks in order; a task that fails fails its future, and the first failure is rethrown at the end. */
    public void runEnqueuedWork() {
        List<Work> work;
        synchronized (this) {
            work = new ArrayList<>(queued);
            queued.clear();
        }
        RuntimeException failure = null;
        for (Work item : work) {
            try {
                item.task.run();
                item.done.complete(null);
            } catch (RuntimeException e) {
                item.done.completeExceptionally(e);
                if (failure == null) failure = e;
            }
        }
        if (failure != null) throw failure;
    }
}
