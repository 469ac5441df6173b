/*
 * Holds a school URL together with its SchoolDbDataSourceContext, compared and copied by value.
 */
package world.respect.lib.test.clientservertest

import io.ktor.http.Url

data class EmbeddedDataSourceServerContext(
    val schoolUrl: Url,
    val datasourceContext: SchoolDbDataSourceContext
)
