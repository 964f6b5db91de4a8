package com.mirorix.malus.core.net

/**
 * The exception message is the command's function name, and the underlying failure is kept as its
 * cause.
 */
class RpcException(command: RpcCommand, cause: Exception) :
    Exception(command.function, cause) {}
