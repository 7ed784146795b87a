/*
 * Checks that artwork already in the app cache is served through a content URI. The test writes
 * bytes where the provider looks them up, then reads the type and contents back through the
 * ContentResolver. It then asks for a file URL, which must fail with FileNotFoundException.
 */
package io.github.gartarix.tingyu.playback

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SharedArtworkProviderTest {
    @Test
    fun pageImageUriServesTheCachedArtworkFileAndRefusesOtherUrls() {
        val context = RuntimeEnvironment.getApplication()
        val url = "https://img.example.org/cover/1.jpg"
        val bytes = byteArrayOf(1, 2, 3, 4)
        // The name must be the SHA-1 of the URL's artwork identity plus .img, under
        // cacheDir/native-artwork, or the provider would not find this copy.
        File(context.cacheDir, "native-artwork").apply { mkdirs() }
            .resolve(NativeLyricsRepository.sha1(ResourceCachePolicy.artworkIdentity(url)) + ".img").writeBytes(bytes)
        val resolver = context.contentResolver
        val uri = SharedArtworkAccess.contentUri(context, url)
        assertEquals("image/jpeg", resolver.getType(uri))
        // The bytes come back unchanged, so they are read from the cached file.
        assertArrayEquals(bytes, resolver.openInputStream(uri)!!.use { it.readBytes() })
        // A non-http source is never fetched.
        assertThrows(FileNotFoundException::class.java) {
            resolver.openInputStream(SharedArtworkAccess.contentUri(context, "file:///etc/hosts"))
        }
    }
}
