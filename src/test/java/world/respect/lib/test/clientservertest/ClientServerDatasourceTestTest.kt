/*
 * Exercises both entry points end to end over real HTTP on a temp directory. One test has a route
 * read the seeded tables back through the same connection. The other checks that a throwing block
 * still closes registered clients and stops the server.
 */
package world.respect.lib.test.clientservertest

import io.ktor.server.response.respondText
import io.ktor.server.routing.get

import java.io.FileNotFoundException
import java.net.ConnectException
import java.net.URL

import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

import kotlinx.coroutines.runBlocking

/**
 * Runs both jobs as a caller does.
 */
class ClientServerDatasourceTestTest {

    /** A route reads the seeded grant. */
    @Test
    fun withEmbeddedDataSourceServer_servesSeededDatabase() = runBlocking<Unit> {
        withEmbeddedDataSourceServer(createTempDirectory().toFile(), routingConfig = { context ->
            get {
                val rs = context.datasourceContext.db.createStatement()
                    .executeQuery("SELECT username || permission FROM Person NATURAL JOIN PermissionGrant")
                // next() moves to the first row, and the natural join on role pairs admin with the
                // ADMIN grant, giving "adminALL".
                call.respondText(rs.apply { next() }.getString(1))
            }
        }) { context ->
            assertEquals("adminALL", URL("${context.schoolUrl}").readText())
        }
    }

    /** A throw reaches the caller after cleanup. */
    @Test
    fun clientServerDatasourceTest_cleansUpWhenBlockThrows() = runBlocking<Unit> {
        var closed = false
        lateinit var url: URL
        assertFailsWith<IllegalStateException> {
            clientServerDatasourceTest(createTempDirectory().toFile()) {
                url = URL("$schoolUrl")
                // No route is installed, so the server answers 404, which HttpURLConnection
                // reports as FileNotFoundException.
                assertFailsWith<FileNotFoundException> { url.readText() }
                clients += AutoCloseable { closed = true }
                throw IllegalStateException()
            }
        }
        assertTrue(closed)
        // A refused connection shows that the server was stopped after the throw.
        assertFailsWith<ConnectException> { url.readText() }
    }
}
