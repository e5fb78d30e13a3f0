/* Stand-in for Forge's NetworkEvent: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.network;

import java.util.EnumMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.LogicalSide;

/**
 * Network events. Work a handler queues with {@link Context#enqueueWork} waits for its side's
 * main thread: the host runs it with {@link #runQueuedWork}.
 */
public class NetworkEvent extends Event {
    private record Work(Runnable task, CompletableFuture<Void> done) {
    }

    private static final Map<LogicalSide, Queue<Work>> QUEUES = new EnumMap<>(LogicalSide.class);

    static {
        for (LogicalSide side : LogicalSide.values()) {
            QUEUES.put(side, new ConcurrentLinkedQueue<>());
        }
    }

    /** Host hook: runs the work queued for this side, in order; returns how many tasks ran. */
    public static int runQueuedWork(LogicalSide side) {
        Queue<Work> queue = QUEUES.get(side);
        int ran = 0;
        for (Work work = queue.poll(); work != null; work = queue.poll()) {
            run(work);
            ran++;
        }
        return ran;
    }

    private static void run(Work work) {
        try {
            work.task.run();
            work.done.complete(null);
        } catch (RuntimeException e) {
            work.done.completeExceptionally(e);
            throw e;
        }
    }

    /** What a message handler is given: the way the message came, and a way to reach the main thread. */
    public static class Context {
        private final NetworkDirection direction;
        private boolean packetHandled;

        public Context(NetworkDirection direction) {
            this.direction = direction;
        }

        public CompletableFuture<Void> enqueueWork(Runnable task) {
            Work work = new Work(task, new CompletableFuture<>());
            QUEUES.get(direction.getReceptionSide()).add(work);
            return work.done;
        }

        public void setPacketHandled(boolean handled) {
            packetHandled = handled;
        }
    }
}
