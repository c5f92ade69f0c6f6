// Стенд: Fabric API ClientLifecycleEvents (запуск клиента) — простая замена для запуска мода, не сам Fabric.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

public final class ClientLifecycleEvents {
    public static final Event<ClientStarted> CLIENT_STARTED = new Event<>(l -> client -> {
        for (ClientStarted e : l) e.onClientStarted(client);
    });

    private ClientLifecycleEvents() {}

    public interface ClientStarted {
        void onClientStarted(class_310 client);
    }
}
