// Stand-in for Forge's event base class: an event that can be cancelled.
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        canceled = cancel;
    }
}
