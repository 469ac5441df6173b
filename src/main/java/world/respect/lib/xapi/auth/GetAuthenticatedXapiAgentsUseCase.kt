package world.respect.lib.xapi.auth

/**
 * Finds the xAPI agents of a request; the caller hands in its own.
 */
interface GetAuthenticatedXapiAgentsUseCase
