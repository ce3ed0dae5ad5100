// Stand-in for Forge's EventBus: listeners called in order; post reports whether a cancellable event was cancelled.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventBus<T> {
    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

    public static <T> EventBus<T> create(Class<T> type) {
        return new EventBus<>();
    }

    public void addListener(Consumer<T> listener) {
        listeners.add(listener);
    }

    public boolean post(T event) {
        for (Consumer<T> listener : listeners) {
            listener.accept(event);
        }
        return event instanceof Cancellable cancellable && cancellable.isCanceled();
    }

    /** An event whose listeners may cancel it. */
    public interface Cancellable {
        boolean isCanceled();

        void setCanceled(boolean canceled);
    }
}
