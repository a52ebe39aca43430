/*
 * Checks RetryInterceptor against a loopback HTTP server that answers each connection with the
 * next status code from a list. serve runs that server on its own thread and counts the requests
 * it reads. get sends one request through an OkHttp client with the interceptor and returns the
 * final status. Each case compares the status the caller sees with how many attempts reached the
 * server.
 */
package com.talrario.android.data

import com.talrario.android.data.api.RetryInterceptor
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RetryInterceptorTest {
    /** A loopback server answering with [codes] in turn, one per connection. */
    private fun serve(vararg codes: Int, block: (port: Int, hits: AtomicInteger) -> Unit) = ServerSocket(0).use { server ->
        val hits = AtomicInteger()
        val t = thread {
            for (code in codes) server.accept().use { s ->
                val reader = s.getInputStream().bufferedReader()
                // Skips the request headers up to the blank line that ends them, so the reply is
                // sent only after the whole request is read.
                while (reader.readLine().isNotEmpty()) Unit
                hits.incrementAndGet()
                // Connection: close stops OkHttp from reusing the socket, so each retry needs a
                // new accept and uses up one code.
                s.getOutputStream().write("HTTP/1.1 $code X\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            }
        }
        block(server.localPort, hits)
        // Waits at most a second, so a code the client never requests cannot hang the test.
        t.join(1000)
    }

    private fun get(port: Int) = OkHttpClient.Builder().addInterceptor(RetryInterceptor()).build()
        .newCall(Request.Builder().url("http://127.0.0.1:$port/").build()).execute().use { it.code }

    @Test
    fun serverErrorsAreRetriedTwiceAndClientErrorsNot() {
        serve(503, 502, 200) { port, hits ->
            assertEquals(200, get(port))
            assertEquals(3, hits.get())
        }
        serve(503, 503, 503) { port, hits ->
            assertEquals(503, get(port))
            assertEquals(3, hits.get())
        }
        serve(404) { port, hits ->
            assertEquals(404, get(port))
            assertEquals(1, hits.get())
        }
    }
}
