package world.respect.libutil

import java.net.ServerSocket

/**
 * A port that the system gives as free.
 */
fun findFreePort(): Int = ServerSocket(0).use { it.localPort }
