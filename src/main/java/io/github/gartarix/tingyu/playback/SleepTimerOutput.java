/*
 * Holds the one port the timer talks to and forwards readiness, playing, barrier and pause calls
 * to it, answering false when no port is attached. ownerRevision changes on each attach and each
 * effective detach; requestRevision changes on each pause and each invalidate.
 */
package io.github.gartarix.tingyu.playback;

import java.util.function.Consumer;

/** 定时器只依赖这个观察/执行契约，Media3 与兼容通道由同一端口吸收差异。 */
public final class SleepTimerOutput {
    public interface Port {
        boolean ready();
        boolean playing();
        void barrier(boolean enabled);
        void pause(long ticket, Consumer<Boolean> result);
    }

    private Port port;
    private long ownerRevision;
    private long requestRevision;

    public void attach(Port value) { port = value; ownerRevision++; }
    public void detach(Port value) { if (port == value) { port = null; ownerRevision++; } }
    public boolean ready() { return port != null && port.ready(); }
    public boolean playing() { return port != null && port.playing(); }
    public void barrier(boolean enabled) { if (port != null) port.barrier(enabled); }
    public void invalidate() { requestRevision++; }

    public void pause(long ticket, Consumer<Boolean> result) {
        Port current = port;
        long output = ownerRevision;
        long request = ++requestRevision;
        if (current == null) { result.accept(false); return; }
        current.pause(ticket, paused -> {
            // 只有“本次调用的同一端口、同一输出代与同一请求代”全部仍有效时才回写。
            if (output == ownerRevision && request == requestRevision && port == current) result.accept(Boolean.TRUE.equals(paused));
        });
    }
}
