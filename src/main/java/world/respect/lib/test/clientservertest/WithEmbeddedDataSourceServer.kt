/*
 * Runs a test block against a school datasource reached over HTTP. It picks a free localhost port,
 * opens the datasource under that URL, seeds an admin and default grants, then serves the caller's
 * routes from an embedded Netty server that negotiates JSON. The server is stopped whether the
 * block returns or throws.
 */
package world.respect.lib.test.clientservertest

import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.Routing
import io.ktor.server.routing.routing

import java.io.File

import kotlinx.serialization.json.Json

import world.respect.lib.xapi.auth.GetAuthenticatedXapiAgentsUseCase
import world.respect.libutil.findFreePort

/**
 * Utility to create a test for repository-like classes in a client server environment.
 * Will start an embedded ktor server on an available port, then allow a block of code to run,
 * then shutdown the ktor server.
 */
suspend fun withEmbeddedDataSourceServer(
    dbDir: File,
    start: Boolean = true,
    json: Json = Json,
    getAuthenticatedXapiAgentsUseCase: GetAuthenticatedXapiAgentsUseCase? = null,
    routingConfig: Routing.(EmbeddedDataSourceServerContext) -> Unit,
    block: suspend (EmbeddedDataSourceServerContext) -> Unit
) {
    // One port is used for both the URL and the server, so links built from schoolUrl reach this
    // server.
    val port = findFreePort()
    val schoolUrl = Url("http://localhost:$port/")

    withSchoolDbDataSource(
        dbDir = dbDir,
        schoolUrl = schoolUrl,
        getAuthenticatedXapiAgentsUseCase = getAuthenticatedXapiAgentsUseCase,
    ) {
        // Seeding runs before the server is built, so requests from the block already see these
        // rows.
        insertAdminAndDefaultGrants(datasource, db)

        val testContext = EmbeddedDataSourceServerContext(
            schoolUrl = schoolUrl,
            datasourceContext = this,
        )

        val server = embeddedServer(Netty, port) {
            install(ContentNegotiation) {
                json(json, contentType = ContentType.Application.Json)
            }
            routing {
                routingConfig(testContext)
            }
        }

        // With start set to false, the block gets a server that was never started, but stop still
        // runs afterwards.
        if(start) {
            server.start(wait = false)
        }
        try {
            block(testContext)
        }finally {
            server.stop(100L)
        }
    }
}
