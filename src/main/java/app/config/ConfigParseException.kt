package app.config

/** A tunnel config that cannot be read; the message gives the line and the reason. */
class ConfigParseException(message: String) : Exception(message)
