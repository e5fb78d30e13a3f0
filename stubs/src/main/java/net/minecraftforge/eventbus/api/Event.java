/* Stand-in for Forge's Event: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.eventbus.api;

/** Base of every event posted on a bus. Cancelable subclasses override {@link #isCancelable()}. */
public class Event {
    private boolean canceled;

    public boolean isCancelable() {
        return false;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** @throws UnsupportedOperationException for an event that cannot be cancelled */
    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException("Attempted to cancel an event that is not cancelable: "
                    + getClass().getName());
        }
        canceled = cancel;
    }
}
