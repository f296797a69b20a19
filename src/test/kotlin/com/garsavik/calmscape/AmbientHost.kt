package com.garsavik.calmscape

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.MediaFormat
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.session.MediaSessionService
import com.garsavik.calmscape.audio.AmbientService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Host setup for the tests and the launcher, not app code: what the platform gives the app on a
 * device. Robolectric has no Vorbis decoder, so one giving silence plays the placeholder loops,
 * and the app's AmbientService is created and bound for its MediaController. Destroy the returned
 * controller when done: Media3 keeps sessions in a process-wide registry.
 */
fun hostAmbientService(app: Application): ServiceController<AmbientService> {
    // ExoPlayer caches decoder names process-wide.
    MediaCodecUtil.clearDecoderInfoCache()
    val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MimeTypes.AUDIO_VORBIS) }
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.vorbis")
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build())
    ShadowMediaCodec.addDecoder("test.vorbis", ShadowMediaCodec.CodecConfig(16_384, 16_384) { input, output ->
        output.put(ByteArray(input.remaining() and 1.inv())); input.position(input.limit())
    })
    val name = ComponentName(app, AmbientService::class.java)
    val service = Robolectric.buildService(AmbientService::class.java).create()
    shadowOf(app).setComponentNameAndServiceForBindService(
        name, service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(name)))
    return service
}
