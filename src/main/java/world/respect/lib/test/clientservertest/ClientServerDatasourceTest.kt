package world.respect.lib.test.clientservertest

import java.io.File

/**
 * Run a client server data source test. The server is stopped and all clients are closed
 * once the block completes, whether or not it throws.
 */
suspend fun clientServerDatasourceTest(
    baseDir: File,
    useDefaultPermissions: Boolean = true,
    block: suspend ClientServerDataSourceTestBuilder.() -> Unit
) {
    // Created before the try, so if construction throws, cleanup is skipped because there is no
    // builder to clean up.
    val clientServerTest = ClientServerDataSourceTestBuilder(
        baseDir = baseDir,
        useDefaultPermissions = useDefaultPermissions,
    )

    try {
        clientServerTest.block()
    }finally {
        clientServerTest.server.stop(100, 1000)
        clientServerTest.serverDataSource.close()
        clientServerTest.clients.forEach {
            it.close()
        }
    }
}
