/*
 * Builds an ExoPlayer whose decoded audio passes through an equalizer processor and then a
 * spectrum processor before output, streaming over OkHttp with a browser-style user agent and a
 * fixed Referer header. One flag decides both audio-focus handling and pausing when output becomes
 * noisy, and focus can switch that later. pcm turns off audio offload so the processors stay in
 * the path. close releases the player before closing the spectrum processor.
 */
package io.github.gartarix.tingyu.playback;

import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;

final class NativeAudioDeck {
    static final AudioAttributes ATTRIBUTES = new AudioAttributes.Builder()
        .setUsage(androidx.media3.common.C.USAGE_MEDIA)
        .setContentType(androidx.media3.common.C.AUDIO_CONTENT_TYPE_MUSIC)
        .build();

    final PcmEqualizerProcessor processing = new PcmEqualizerProcessor();
    final PlaybackSpectrumProcessor spectrum;
    final ExoPlayer player;

    NativeAudioDeck(Context context, boolean focus, Consumer<int[]> listener) {
        // spectrum is assigned before the renderers factory is created, so buildAudioSink can
        // reference both processors.
        spectrum = new PlaybackSpectrumProcessor(listener);
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(context) {
            @Override protected AudioSink buildAudioSink(Context c,
                    boolean float32, boolean silence) {
                // Order matters: the equalizer runs first, so the spectrum reflects equalized
                // audio.
                return new DefaultAudioSink.Builder(c).setEnableFloatOutput(false)
                    .setAudioProcessors(new AudioProcessor[]{
                        processing, spectrum }).build();
            }
        };
        OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
        player = new ExoPlayer.Builder(context, renderers)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(
                new DefaultDataSource.Factory(context, new OkHttpDataSource.Factory(client)
                    .setUserAgent("Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36")
                    .setDefaultRequestProperties(Collections.singletonMap("Referer", "https://y.qq.com/")))))
            .setAudioAttributes(ATTRIBUTES, focus).setHandleAudioBecomingNoisy(focus)
            .setWakeMode(androidx.media3.common.C.WAKE_MODE_LOCAL)
            .build();
    }

    /**
     * Wraps a player built elsewhere. This constructor attaches neither processor to it, and the
     * spectrum gets a listener that drops every value.
     */
    NativeAudioDeck(ExoPlayer player) {
        this.player = player;
        spectrum = new PlaybackSpectrumProcessor(values -> {});
    }

    void focus(boolean own) {
        player.setAudioAttributes(ATTRIBUTES, own);
        player.setHandleAudioBecomingNoisy(own);
    }

    /**
     * Offloaded playback hands encoded audio to the hardware and bypasses the processors, so
     * disabling it keeps PCM flowing through the equalizer and the spectrum.
     */
    void pcm() {
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
            .setAudioOffloadPreferences(new TrackSelectionParameters.AudioOffloadPreferences.Builder()
                .setAudioOffloadMode(TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED)
                .build())
            .build());
    }

    void close() { player.release(); spectrum.close(); }
}
