package com.dordeza.rplayer.library

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.view.View
import android.widget.TextView
import com.dordeza.rplayer.R
import com.dordeza.rplayer.StandIn
import com.dordeza.rplayer.activity.base.BaseActivity
import com.dordeza.rplayer.library.Screens.rows
import com.dordeza.rplayer.library.Screens.settle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() { StandIn.start() }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val videos = File(app.filesDir, "videos")
    /**
     * The clip's bytes are the file content, and each saved file must match them exactly.
     */
    private val bytes = Screens.clip.readBytes()

    /** The phone is on Wi-Fi with address 192.168.1.5 (nothing is sent there: the test talks to 127.0.0.1). */
    private fun onWifi() {
        // Both the active network's transport and the Wi-Fi connection info are set; the address
        // the screen shows matches the one set here.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        val info = ShadowWifiInfo.newInstance().also { shadowOf(it).setInetAddress(InetAddress.getByAddress(byteArrayOf(192.toByte(), 168.toByte(), 1, 5))) }
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
    }

    /**
     * Writes body with the given method and Content-Type, plus one optional extra header, and
     * returns the response text. The 5 s read timeout stops a test that would otherwise wait on a
     * server that never answers.
     */
    private fun send(method: String, type: String, body: ByteArray, header: Pair<String, String>? = null): String {
        val c = URL("http://127.0.0.1:6060/").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.doOutput = true
        c.readTimeout = 5000
        c.setRequestProperty("Content-Type", type)
        header?.let { c.setRequestProperty(it.first, it.second) }
        c.outputStream.use { it.write(body) }
        return c.inputStream.bufferedReader().readText()
    }

    @Test
    fun filesSentOverWifiLandInTheCurrentFolderAndShow() {
        onWifi()
        File(videos, "Trip").mkdirs()
        // Home row 5 opens the app's local videos; files sent while the "Trip" folder is open must
        // land in Trip.
        val home = Screens.homeTapped(5)
        val localController = Screens.started(home)
        val local = localController.get()
        StandIn.idleUntil { rows(local).size == 1 }
        Screens.click(local, "Trip")
        // Before any upload the folder is empty and shows "No local video".
        StandIn.idleUntil { Screens.texts(local.findViewById(R.id.contentView)).contains("No local video") }
        local.findViewById<View>(R.id.nav_btn4).performClick()
        val uploadController = Screens.started(local)
        val upload = uploadController.get()
        assertEquals("http://192.168.1.5:6060", upload.findViewById<TextView>(R.id.ipTextView).text.toString())

        val page = URL("http://127.0.0.1:6060/").readText()
        // A GET returns an upload form whose file field posts multipart data to "/".
        assertTrue(page.contains("<form method=\"post\" action=\"/\" enctype=\"multipart/form-data\">") && page.contains("type=\"file\""))
        assertEquals("Upload Success: put.mp4", send("PUT", "video/mp4", bytes, "X-Filename" to "put.mp4"))
        val boundary = "----form7"
        // 1,300,000 bytes is about 2.5 times 512 KB (524,288), so the file needs at least three
        // buffer fills; byte i holds i mod 251.
        val big = ByteArray(1_300_000) { (it % 251).toByte() } // larger than the server's 512 KB buffer
        fun part(name: String, data: ByteArray) =
            "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\nContent-Type: video/mp4\r\n\r\n".toByteArray() + data + "\r\n".toByteArray()
        val form = part("post.mp4", bytes) + part("big.mp4", big) + "--$boundary--\r\n".toByteArray()
        // The form carries two files and the reply names only the last, big.mp4; post.mp4 is saved
        // as well.
        assertEquals("Upload Success: big.mp4", send("POST", "multipart/form-data; boundary=$boundary", form))
        assertArrayEquals(bytes, File(videos, "Trip/put.mp4").readBytes())
        assertArrayEquals(bytes, File(videos, "Trip/post.mp4").readBytes())
        assertArrayEquals(big, File(videos, "Trip/big.mp4").readBytes())

        uploadController.pause().stop().destroy()
        // After the upload screen is destroyed, restarting the local screen re-reads the folder,
        // which then lists the three new files.
        localController.pause().stop().restart().resume()
        StandIn.idleUntil { rows(local).map { it.substringBefore(" |") }.toSet() == setOf("put", "post", "big") }
    }

    /** A slow connection: the form reaches the phone in three pieces, the last field being a note. */
    @Test
    fun aFormArrivingInPiecesKeepsEachFileWhole() {
        onWifi()
        videos.mkdirs()
        // Home row 5 and then nav_btn4 open the upload screen at the videos folder's root.
        val controller = Screens.started(Screens.fromHome(5).also { it.findViewById<View>(R.id.nav_btn4).performClick() })
        val boundary = "----slow"
        fun head(name: String) = "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\nContent-Type: video/mp4\r\n\r\n".toByteArray()
        val a = bytes.copyOfRange(0, 300)
        val b = bytes.copyOfRange(300, 600)
        // a and b are 300-byte slices of the clip. The first piece ends 10 bytes into a, and the
        // second ends with b's part headers. The third carries b, a plain "note" field and the
        // closing boundary.
        val pieces = listOf(
            head("a.mp4") + a.copyOfRange(0, 10), // the headers end near the end of a read
            a.copyOfRange(10, a.size) + "\r\n".toByteArray() + head("b.mp4"), // this read ends with the next headers
            b + "\r\n--$boundary\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nfrom my laptop\r\n--$boundary--\r\n".toByteArray())
        val c = URL("http://127.0.0.1:6060/").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        // With a fixed length each write goes out as sent, and the 500 ms sleeps give the server
        // time to read each piece before the next arrives.
        c.setFixedLengthStreamingMode(pieces.sumOf { it.size })
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        val out = c.outputStream
        for (piece in pieces) { out.write(piece); out.flush(); Thread.sleep(500) }
        // The reply names b.mp4, the last file; the note field is not saved as a file.
        assertEquals("Upload Success: b.mp4", c.inputStream.bufferedReader().readText())
        assertArrayEquals(a, File(videos, "a.mp4").readBytes())
        assertArrayEquals(b, File(videos, "b.mp4").readBytes())
        controller.pause().stop().destroy()
    }

    @Test
    fun leavingDuringAnUploadAsksFirst() {
        onWifi()
        videos.mkdirs()
        val controller = Screens.started(Screens.fromHome(5).also { it.findViewById<View>(R.id.nav_btn4).performClick() })
        val upload = controller.get()
        val c = URL("http://127.0.0.1:6060/").openConnection() as HttpURLConnection
        c.requestMethod = "PUT"
        c.doOutput = true
        // Only the first 1000 bytes are written here, so the transfer is still open when the
        // screen is left.
        c.setFixedLengthStreamingMode(bytes.size)
        c.setRequestProperty("Content-Type", "video/mp4")
        c.setRequestProperty("X-Filename", "big.mp4")
        val out = c.outputStream
        out.write(bytes, 0, 1000)
        out.flush()
        // Waiting for the file ensures that the server has begun this upload before the back tap.
        StandIn.idleUntil { File(videos, "big.mp4").exists() }

        upload.findViewById<View>(R.id.nav_back_btn).performClick()
        // Back during a transfer does not finish the screen; instead it shows a confirm prompt on
        // topLayer.
        assertFalse(upload.isFinishing)
        assertTrue(Screens.texts((upload as BaseActivity).topLayer).contains("The transfer is not completed, are you sure to exit?"))
        upload.topLayer.findViewById<View>(R.id.confirmBtn).performClick()
        // The prompt's closing animation and its callbacks must run before the screen finishes.
        settle()
        assertTrue(upload.isFinishing)
        // The rest of the body is sent after the screen has finished, and the server still answers
        // 200.
        out.write(bytes, 1000, bytes.size - 1000)
        assertEquals(200, c.responseCode)
        controller.pause().stop().destroy()
    }
}
