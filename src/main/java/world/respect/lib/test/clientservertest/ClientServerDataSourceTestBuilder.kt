/*
 * Builds a running test fixture: it picks a free port for schoolUrl, opens the school database
 * under baseDir, optionally seeds it, then starts a Netty server with JSON content negotiation
 * that returns at once. Properties initialise in declaration order, so the database exists before
 * the server binds that port.
 */
package world.respect.lib.test.clientservertest

import io.ktor.http.Url
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation

import java.io.File

import world.respect.libutil.findFreePort

/**
 * A started server over a school database in baseDir; routes go in server.application.routing.
 */
class ClientServerDataSourceTestBuilder(baseDir: File, useDefaultPermissions: Boolean) {

    /** Where the server answers. */
    val schoolUrl = Url("http://localhost:${findFreePort()}/")

    /** Seeded before the server starts, when useDefaultPermissions. */
    val serverDataSource = SchoolDbDataSourceContext(baseDir, schoolUrl).also {
        // Seeding happens before server is built, so no request can see an unseeded database.
        if(useDefaultPermissions) {
            insertAdminAndDefaultGrants(it.datasource, it.db)
        }
    }

    /** Closed once the test completes. */
    val clients = mutableListOf<AutoCloseable>()

    /** Started at once. */
    val server = embeddedServer(Netty, schoolUrl.port) { install(ContentNegotiation) { json() } }.start(wait = false)
}
